/*
 * Draws a translucent dark circle over the image, as large as fits the view, with the current zoom
 * label in white at its centre. setNum only picks which label onDraw will paint.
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

/**
 * Round zoom button that shows the zoom level in its centre: 1 is drawn as "1.0x", 2 as "1.5x".
 */
public class ZoomView extends AppCompatImageView {
    private Paint circlePaint;
    private Paint textPaint;
    private String text;

    public ZoomView(Context context) {
        super(context);
        initPaints();
    }

    public ZoomView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(0x66000000);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        textPaint.setTextSize(CommonUtils.spToPx(12, metrics));
        // Sets the label before any draw, so onDraw never paints a null text.
        setNum(1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Drawn after super.onDraw, so the circle sits over the image. The radius is the smaller
        // half-side, so the circle fits the shorter edge.
        canvas.drawCircle(cx, cy, Math.min(cx, cy), circlePaint);
        // ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // and centres the glyphs. With ascent -11 and descent 3, the baseline sits 4 px below cy.
        canvas.drawText(text, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }

    /**
     * Like NumView, this does not invalidate the view, so the new level shows on the next draw.
     */
    public void setNum(int num) {
        // Any value other than 2, including 0 or 3, gives the 1.0x label.
        text = num == 2 ? "1.5x" : "1.0x";
    }
}
