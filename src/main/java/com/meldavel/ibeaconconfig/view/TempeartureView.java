/*
 * Draws a vertical thermometer: a Celsius scale from -40 to 50 on the left of a central tube, the
 * same range in Fahrenheit on the right, the tube outline with a bulb, and a filled column whose
 * top marks the current reading. init builds the label lists once at construction. onLayout
 * records the size and derives the margins from the width. onDraw must draw the scales before the
 * column, because drawCScale computes cMargin, the pixels per Celsius degree that drawHGValue
 * uses. updateValue stores a new reading and requests a redraw.
 */
package com.meldavel.ibeaconconfig.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * 显示温度计
 */
public class TempeartureView extends View {

    /**
     * Filled in onLayout; before the first layout, every coordinate is computed against a zero
     * size.
     */
    private int[] widthHeight = {0,0};//width:0,height:1
    /**
     * The Celsius bounds drive init, both scales and the column position, so changing them
     * reshapes the whole drawing.
     */
    int minValue = -40;
    int maxValue = 50;
    private ArrayList<Float> cValues = new ArrayList<>(),fValues = new ArrayList<>();
    /**
     * Stays 0 until drawCScale runs, which is why onDraw draws the scales before the column.
     */
    float cMargin = 0;
    private int sLineLen = 30;
    private int mLineLen = 50;
    private int lLineLen = 70;
    float topMargin = 80;
    float bottomMargin = 80;
    /**
     * Half the tube's width and the gap between the tube and the scales; onLayout resets it to 30.
     */
    float xMargin = sLineLen;
    private float currentTemperature = 25f;

    public TempeartureView(Context context) {
        super(context);
        init();
    }

    public TempeartureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public TempeartureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Only stores the value and repaints: invalidate must run on the UI thread. A value outside
     * -40..50 is drawn without clamping.
     */
    public void updateValue(float value){
        this.currentTemperature = value;
        invalidate();
    }


    private void init(){
        //把摄氏温度和华氏温度都预先添加进集合中，在画板上绘制即可
        for (float i = maxValue;i>=minValue;i-=10){
            cValues.add(i);
        }
        // 50 °C gives 122 °F and -40 °C gives -40 °F.
        float f = maxValue * 1.8f + 32;
        float fmin = minValue * 1.8f + 32;
        // i starts at 122 - 122 % 10 = 120 and steps down by 20 while f, also stepping by 20,
        // stays at or above -40. That yields nine labels, 120 … -40, one for each multiple of 20
        // that drawFScale labels.
        for (float i = f - f % 10;f>=fmin;i-=20){
            fValues.add(i);
            f -= 20;
        }

    }



    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        widthHeight[0] = getWidth();
        widthHeight[1] = getHeight();
        // The margins follow the width, not the height: a view 400 pixels wide gets 80 above and
        // 80 below the scale area.
        topMargin = bottomMargin  = widthHeight[0] * 0.2f;
        xMargin = 30;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawScale(canvas);
        drawHg(canvas);
        drawHGValue(canvas);
    }

    private void drawHGValue(Canvas canvas){
        Paint paint = new Paint();
        // The gradient spans the fixed x pixels 50 to 80 and clamps beyond them, so it ignores
        // where the tube actually sits.
        paint.setShader(new LinearGradient( 50, 0, 80, 0, Color.parseColor("#E8635A"),Color.parseColor("#E25D44"), Shader.TileMode.CLAMP));
        // The top is height - bottomMargin - (T + 40) * cMargin, which equals the Celsius tick
        // position topMargin + (50 - T) * cMargin. For 25 this puts the top 25 degrees below the
        // 50 tick. The bottom reaches the bulb centre.
        canvas.drawRect(new RectF(widthHeight[0]/2f -xMargin,widthHeight[1]-bottomMargin-(currentTemperature-minValue)*cMargin,widthHeight[0]/2f+xMargin,widthHeight[1] - bottomMargin/2f),paint);
    }



    private void drawScale(Canvas canvas){
        drawCScale(canvas);
        drawFScale(canvas);
    }

    private void drawHg(Canvas canvas){
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setShader(new LinearGradient( 50, 0, 80, 0, Color.parseColor("#E8635A"),Color.parseColor("#E25D44"), Shader.TileMode.CLAMP));
        // A corner radius of xMargin rounds the top into a half circle. The tube starts above the
        // scale, at 35 % of topMargin.
        canvas.drawRoundRect(new RectF(widthHeight[0]/2f -xMargin,topMargin*0.35f,widthHeight[0]/2f + xMargin,widthHeight[1]- bottomMargin/2f),xMargin,xMargin,paint);
        paint.setStyle(Paint.Style.FILL);
        // Fills the tube's lower end so that the column joins the bulb, which is drawn next with a
        // radius of 4/3 of xMargin.
        canvas.drawRect(new RectF(widthHeight[0]/2f -xMargin,widthHeight[1]- bottomMargin*0.9f,widthHeight[0]/2f + xMargin,widthHeight[1] -bottomMargin/2f),paint);
        canvas.drawCircle(widthHeight[0]/2,widthHeight[1] - bottomMargin/2f,xMargin *1.3333334f,paint);
    }

    private void drawFScale(Canvas canvas){
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        float scaleLayoutHeight = widthHeight[1] - topMargin - bottomMargin;
        int Fmax = (int) (maxValue * 1.8f + 32);
        int Fmin = (int) (minValue * 1.8f + 32);
        float hPerT = scaleLayoutHeight / (Fmax - Fmin);//刻度区的高度除以华氏温度差值,意思是1华氏度的高度
        float scaleStartValue = 0;//刻度的起始位置为0
        int j =0;
        // i walks the even values 122, 120 … -40, and scaleStartValue tracks 122 - i, so each tick
        // lands at topMargin + (122 - i) * hPerT.
        for (int i = Fmax;i>=minValue * 1.8f + 32;i-=2 ){
            // For even i, this holds exactly at multiples of 10, which get a medium tick;
            // multiples of 20 also get a long tick and the next fValues label.
            if (i % 10 == 0 || i % 5 == 0){
                //画刻度
                if (i % 10 == 0){
                    canvas.drawLine(widthHeight[0]/2 + xMargin,scaleStartValue * hPerT + topMargin,widthHeight[0]/2 +mLineLen + xMargin,scaleStartValue * hPerT + topMargin,paint);
                }
                //画刻度尺的文字
                if (i % 20 == 0){
                    canvas.drawLine(widthHeight[0]/2 + xMargin,scaleStartValue * hPerT + topMargin,widthHeight[0]/2 +lLineLen + xMargin,scaleStartValue * hPerT + topMargin,paint);
                    paint.setTextAlign(Paint.Align.LEFT);
                    paint.setTextSize(20);
                    // Adding 7 lowers the 20-pixel text so it sits near its tick line.
                    canvas.drawText(fValues.get(j)+"",widthHeight[0]/2 +lLineLen + xMargin + 10,scaleStartValue * hPerT + topMargin + 7, paint);
                    j++;
                }
            }else{
                canvas.drawLine(widthHeight[0]/2 + xMargin,scaleStartValue * hPerT + topMargin,widthHeight[0]/2 +sLineLen + xMargin,scaleStartValue * hPerT + topMargin,paint);
            }
            scaleStartValue +=2;
        }

        paint.setTextSize(40);
        paint.setColor(Color.parseColor("#E8635A"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText("℉",widthHeight[0]/2 +lLineLen + xMargin + 10,widthHeight[1] - bottomMargin /3,paint);

    }

    private void drawCScale(Canvas canvas){
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        float scaleLayoutHeight = widthHeight[1] - topMargin - bottomMargin ;
        // For example, a view 400 high with 80-pixel margins gives 240 / 90 ≈ 2.67 pixels per
        // degree.
        cMargin = scaleLayoutHeight / (maxValue - minValue * 1.0f);
        float scaleStartValue = 0;
        int i = maxValue;
        int j = 0;
        // Steps through 50, 48 … -40. Each multiple of 10 consumes the next cValues entry, ten in
        // all, drawn right-aligned to the left of its tick.
        while (i>=minValue){
            //首先画刻度
            if (i % 10 == 0){
                //每十度画一个长的刻度
                canvas.drawLine(widthHeight[0]/2 - lLineLen - xMargin,scaleStartValue * cMargin + topMargin,widthHeight[0]/2 - xMargin,scaleStartValue * cMargin + topMargin,paint);
                //write csize
                paint.setTextAlign(Paint.Align.RIGHT);
                paint.setTextSize(20);
                canvas.drawText(cValues.get(j)+"",widthHeight[0]/2 -lLineLen - xMargin - 10,scaleStartValue * cMargin + topMargin + 7, paint);
                j++;
            }else{
                //每两度画一个短的刻度
                canvas.drawLine(widthHeight[0]/2 -sLineLen - xMargin,scaleStartValue * cMargin + topMargin,widthHeight[0]/2 - xMargin,scaleStartValue * cMargin + topMargin,paint);
            }
            i-=2;
            scaleStartValue+=2;
        }

        paint.setTextSize(40);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#E8635A"));
        // The unit sign sits below the scale, mirroring the ℉ sign on the right.
        canvas.drawText("℃",widthHeight[0]/2 - lLineLen - xMargin - 10,widthHeight[1] - bottomMargin / 3,paint);

    }


}
