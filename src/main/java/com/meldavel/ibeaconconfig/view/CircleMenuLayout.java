/*
 * Custom square ViewGroup that spaces menu items evenly on a circle, starting at the top and going
 * clockwise, with a clickable empty spot in the middle. setMenuItemIconsAndTexts builds the
 * children and adds the center view last. onMeasure gives every child a quarter of the square's
 * side. onLayout tells the items from the center view by reference and spreads only the items
 * round the circle.
 */
package com.meldavel.ibeaconconfig.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lays its items (an icon over a text each) out on a circle, the first at the top and the others
 * clockwise, with an empty center spot. Taps go to the OnMenuItemClickListener.
 */
public class CircleMenuLayout extends ViewGroup {

    public interface OnMenuItemClickListener {
        void itemClick(View view, int pos);

        void itemCenterClick(View view);
    }

    /**
     * May stay null; each click checks it, so taps made before a listener is set are ignored.
     */
    private OnMenuItemClickListener mListener;
    /**
     * Added as the last child; onLayout leaves it out of the item count and keeps it at the
     * center.
     */
    private View mCenterView;

    public CircleMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the items: item i shows icons[i] and texts[i].
     */
    public void setMenuItemIconsAndTexts(int[] icons, String[] texts) {
        // Clears the old items and the old center view, which is created anew below.
        removeAllViews();
        // The item count is the longer array's length, so 3 icons and 5 texts make 5 items, the
        // last two with no icon; a null array counts as empty.
        int count = Math.max(icons == null ? 0 : icons.length, texts == null ? 0 : texts.length);
        for (int i = 0; i < count; i++) {
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);

            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (icons != null && i < icons.length) {
                image.setImageResource(icons[i]);
            }
            // Height 0 with weight 1 lets the icon take whatever height the text leaves in the
            // item.
            item.addView(image, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

            TextView text = new TextView(getContext());
            text.setGravity(Gravity.CENTER);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            text.setMaxLines(2);
            text.setEllipsize(TextUtils.TruncateAt.END);
            if (texts != null && i < texts.length) {
                text.setText(texts[i]);
            }
            item.addView(text, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));

            final int pos = i;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.itemClick(v, pos);
                    }
                }
            });
            addView(item);
        }

        mCenterView = new View(getContext());
        mCenterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.itemCenterClick(v);
                }
            }
        });
        addView(mCenterView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A square: the smaller of the offered sides, or 80% of the screen's narrower side when
        // a side is not limited.
        int screen = Math.min(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
        int def = screen * 4 / 5;
        // resolveSize returns def when the side is unlimited, the smaller of def and the limit
        // under AT_MOST, and the given size under EXACTLY. On a 1080 x 1920 screen def is 864, so
        // wrap_content inside 1000 px gives 864.
        int size = Math.min(resolveSize(def, widthMeasureSpec), resolveSize(def, heightMeasureSpec));
        setMeasuredDimension(size, size);

        // Each child becomes an exact square a quarter of the side: 864 gives 216 px.
        int childSpec = MeasureSpec.makeMeasureSpec(size / 4, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childSpec, childSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int size = getMeasuredWidth();
        int center = size / 2;
        // Without a center view every child counts as an item. Only item children divide by
        // itemCount below, so it is never zero there.
        int itemCount = getChildCount() - (mCenterView != null ? 1 : 0);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            int x = center;
            int y = center;
            if (child != mCenterView) {
                // Item centers sit on a circle half an item inside the edge, from the top
                // clockwise.
                double radius = center - cw / 2.0;
                // With six items, i = 0 sits at -90 degrees (the top) and i = 1 at -30 degrees;
                // screen y grows downward, so rising angles run clockwise.
                double angle = Math.toRadians(-90 + 360.0 * i / itemCount);
                // With side 864 and item 216 the radius is 432 - 108 = 324, so item 0 centers at
                // (432, 108) and touches the top edge.
                x = (int) Math.round(center + radius * Math.cos(angle));
                y = (int) Math.round(center + radius * Math.sin(angle));
            }
            // Right and bottom are the left and top edges plus the measured size, so an odd size
            // keeps its full width, which x + cw / 2 would cut by one.
            child.layout(x - cw / 2, y - ch / 2, x - cw / 2 + cw, y - ch / 2 + ch);
        }
    }
}
