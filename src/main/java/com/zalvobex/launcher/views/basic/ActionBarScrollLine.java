/*
 * View that draws one horizontal line in the selected navigation colour, as thick as a dimension
 * resource. The line runs from lineOffset to lineOffset + lineLength. It starts at 0 and 80 px
 * until setScrollPosition moves it.
 */
package com.zalvobex.launcher.views.basic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pep.platform.R;

public class ActionBarScrollLine extends View {
    /**
     * 顶层导航栏的滚动线
     * 自定义draw
     */
    private Paint paint;
    private float lineOffset = 0.0f;
    private float lineLength = 80.0F;
    private int lineHeight = 4;

    public ActionBarScrollLine(Context context) {
        super(context);
        initPaint();
    }

    public ActionBarScrollLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ActionBarScrollLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        lineHeight = getResources().getDimensionPixelSize(R.dimen.main_page_top_scroll_line_h);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(lineHeight);
        int lineColor = getResources().getColor(R.color.home_navg_press_font_color);
        paint.setColor(lineColor);
        // The style is switched to STROKE after the earlier FILL, and the stroke width equals
        // lineHeight. That sets the drawn line's thickness.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineHeight);
    }

    /**
     * Offset 225 with length 90 draws from x 225 to x 315.
     */
    public void setScrollPosition(float offset, float lineLen) {
        lineOffset = offset;
        lineLength = lineLen;

        // postInvalidate schedules a redraw from any thread, not only the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn at half the line height, so the whole stroke width falls inside the view.
        canvas.drawLine(lineOffset, lineHeight / 2.0F, lineOffset + lineLength, lineHeight / 2.0F, paint);
    }

}
