/*
 * Strokes quadrilateral outlines over a canvas. setBorder copies in a flat list of corner
 * coordinates, and setSourceSize and setOrientation set the frame those coordinates are measured
 * in. onDraw rotates and scales the canvas, then draws four lines per shape. The setters only
 * store values and never call invalidate, so a change shows on the next draw.
 */
package com.pelrofen.salesforcecard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;

public class BorderView extends View{

    private int orientation;
    private int sourceWidth;
    private int sourceHeight;
    private Paint paint;
    private ArrayList<Integer> border = new ArrayList<>();

    public BorderView(Context context) {
        super(context);
        initPaint();
    }

    public BorderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setRegion(int[] border) {
    }

    public void setSourceSize(int w, int h) {
        sourceWidth = w;
        sourceHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBorder(canvas);
    }

    private void drawBorder(Canvas canvas) {
        // Nothing is drawn until setBorder has supplied values.
        if(border.size() <= 0) return;


        float cw = canvas.getWidth();
        float ch = canvas.getHeight();

        // Canvas width is divided by source height, and canvas height by source width; a 1000x2000
        // canvas over a 2000x1000 source gives 1.0 for both.
        float scaleW = cw / sourceHeight;
        float scaleH = ch / sourceWidth;

        float degrees = orientation;

        // Restoring to this count afterwards keeps the rotate and scale out of anything drawn
        // later on this canvas.
        int count = canvas.save();
        canvas.rotate(degrees, cw / 2, cw / 2);
        canvas.scale(scaleH, scaleW);
        try {
            // Each shape takes eight ints, its corners as x,y pairs; a 17-item list draws two
            // shapes and ignores the last value.
            for(int i = 0; i < border.size() / 8; i++) {
                Integer x1 = border.get(8 * i);
                Integer y1 = border.get(8 * i + 1);
                Integer x2 = border.get(8 * i + 2);
                Integer y2 = border.get(8 * i + 3);
                Integer x3 = border.get(8 * i + 4);
                Integer y3 = border.get(8 * i + 5);
                Integer x4 = border.get(8 * i + 6);
                Integer y4 = border.get(8 * i + 7);
                canvas.drawLine(x1, y1, x2, y2, paint);
                canvas.drawLine(x2, y2, x3, y3, paint);
                canvas.drawLine(x3, y3, x4, y4, paint);
                canvas.drawLine(x1, y1, x4, y4, paint);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        canvas.restoreToCount(count);
    }


    /**
     * Copies the values, so later changes to the caller's list do not affect this view.
     */
    public void setBorder(ArrayList<Integer> border) {
        this.border.clear();
        this.border.addAll(border);
    }

    public void setInvalid(boolean invalid) {
        if (invalid) {
            paint.setColor(Color.RED);
        } else {
            paint.setColor(Color.BLUE);
        }
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
