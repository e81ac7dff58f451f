/*
 * Image view that draws a red count badge over its top-right corner, on top of the image. setNum
 * stores the text and works out where to draw it. onDraw then moves the canvas origin to the badge
 * centre and draws the circle and the text there. No badge appears until setNum has been called.
 */
package com.pelrofen.salesforcecard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.pelrofen.salesforcecard.util.CommonUtils;

public class NumView extends AppCompatImageView {
    private Paint circlePaint;
    private Paint textPaint;
    private float radius;
    private String text;
    private float textX, textY;
    public NumView(Context context) {
        super(context);
        initPaints();
    }

    public NumView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void drawBadge(Canvas canvas) {
        if(text != null){
            canvas.save();
            // Puts the origin one radius in from the right and top edges, so the circle touches
            // both edges.
            canvas.translate(getWidth()-radius, radius);
            canvas.drawCircle(0, 0, radius, circlePaint);
            canvas.drawText(text, textX, textY, textPaint);
            canvas.restore();
        }
    }

    private void initPaints() {
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(0xFFF33821);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        textPaint.setTextSize(CommonUtils.spToPx(12, metrics));
        radius = CommonUtils.dpToPx(9, metrics);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBadge(canvas);
    }

    public void setNum(int num){
        this.text = String.valueOf(num);
        // Offsets are relative to the circle centre. The text is shifted left by half its width
        // and down by half of ascent plus descent, which centres the glyphs vertically.
        textX = -textPaint.measureText(text) / 2;
        textY = Math.abs(textPaint.ascent() + textPaint.descent()) / 2;
    }
}
