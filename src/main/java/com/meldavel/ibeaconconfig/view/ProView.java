/*
 * Shows one centred line of text: either a fixed text or a row of dots that grows step by step.
 * The dot loop starts 100 ms after the first changed layout and goes on every 80 ms whether or not
 * text is showing. setText switches to a given text, scan switches back to the dots, and free
 * stops the loop.
 */
package com.meldavel.ibeaconconfig.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.meldavel.ibeaconconfig.util.SizeUtil;

public class ProView extends View {
    private Paint mPaint;
    Rect targetRect = null;
    private boolean loadOnce;
    private boolean isShowText = false;
    private String scanText = " •  •  • ";
    private String showText = "00.00%";
    private Handler handler = new Handler();
    private int i = 0;
    /**
     * Each tick adds one to i and wraps 7 back to 1, so the row cycles from one to six dots; it
     * then posts itself again.
     */
    private Runnable scan = new Runnable() {
        @Override
        public void run() {
            i++;
            i = i < 7 ? i : 1;

            StringBuilder builder = new StringBuilder();
            for (int j = 0; j < i; j++) {
              builder.append(" • ");
            }

            scanText = builder.toString();
            invalidate();

            handler.postDelayed(this,80);
        }
    };

    public ProView(Context context) {
        super(context);
        init();
    }

    public ProView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(SizeUtil.dip2px(1.0f));
        mPaint.setTextSize(SizeUtil.dip2px(18.0f));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed && !loadOnce) {
            // onDraw reads targetRect, which is only created here.
            targetRect = new Rect(0, 0, getWidth(), getHeight());
            loadOnce = true;
            handler.postDelayed(scan,100);
        }
    }

    public void setText(String text){
        isShowText = true;
        showText = text;
        invalidate();
    }

    public void scan(){
        isShowText = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint.FontMetricsInt fontMetrics = mPaint.getFontMetricsInt();
        // Centres the text vertically: with a rect from 0 to 100, fontMetrics.top -20 and bottom
        // 5, the baseline is (100 + 0 - 5 + 20) / 2 = 57.
        int baseline = (targetRect.bottom + targetRect.top - fontMetrics.bottom - fontMetrics.top) / 2;
        mPaint.setTextAlign(Paint.Align.CENTER);
        if(isShowText){
            canvas.drawText(showText, targetRect.centerX(), baseline, mPaint);
        }else {
            mPaint.setStrokeWidth(SizeUtil.dip2px(2.0f));
           canvas.drawText(scanText, targetRect.centerX(), baseline, mPaint);
        }
    }

    /**
     * Removes every pending tick, which ends the dot loop, then drops the handler and paint
     * references.
     */
    public void free(){
        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
            handler=null;
        }

        if(mPaint!=null){
            mPaint = null;
        }
    }
}
