/*
 * Draws a humidity icon scaled to fit the view and centred, with the current value written over it
 * as a percentage. The view size is saved into wh on the first layout that changes it, and every
 * draw uses that saved size. updateValue stores a new value and asks for a redraw.
 */
package com.meldavel.ibeaconconfig.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.meldavel.ibeaconconfig.R;

public class HumidityView extends View {
    Bitmap bitmap = null;
    Bitmap src;
    private boolean loadOnce;
    private int[] wh = new int[2];
    Paint paint = null;

    private int value = 30;

    public HumidityView(Context context) {
        super(context);
        init();
    }

    public HumidityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HumidityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void updateValue(int value){
        this.value = value;
        invalidate();
    }

    void init(){
      paint = new Paint();
        paint.setAntiAlias(true);
        src = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_humidity, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only the first changed layout is recorded, so later size changes are not picked up.
        if (changed && !loadOnce) {
            this.wh[0] = this.getWidth();
            this.wh[1] = this.getHeight();
            loadOnce = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //先对原图进行缩放，这里不关注缩放算法。
        Matrix matrix = new Matrix();
        // getScale takes the smaller axis ratio so the whole icon fits, e.g. a 300x200 view with a
        // 100x100 icon gives min(3, 2) = 2 and a 200x200 bitmap.
        matrix.postScale(getScale(), getScale(), wh[0], wh[1] / 2);
        bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
        //绘制图文区域，
        canvas.drawBitmap(bitmap, (this.wh[0] - bitmap.getWidth()) / 2, (this.wh[1] - bitmap.getHeight()) / 2, paint);
        // Text size is a third of the scaled width, e.g. 200 / 3 = 66.
        paint.setTextSize(bitmap.getWidth() / 3);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAlpha(128);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#EDEDED"));
        // The text is centred horizontally and its baseline sits a quarter of the icon height
        // below the middle, e.g. 100 + 50 = 150.
        canvas.drawText(value + "%", this.wh[0] / 2, (this.wh[1]) / 2 + bitmap.getHeight() / 4, paint);

    }

    private float getScale() {
        // The 1.0f factor forces float division so the ratio is not truncated.
        return Math.min(wh[0] / (src.getWidth() * 1.0f), wh[1] / (src.getHeight() * 1.0f));
    }
}
