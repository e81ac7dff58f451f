/*
 * Overlay that dims the whole view with the mask colour at alpha 120. It leaves a clear hole,
 * padded on each side, around an anchor view; the hole is a rectangle or an oval. The mask is
 * drawn once into a bitmap and reused on each draw. A layout pass or a new anchor marks it dirty,
 * and the next dispatchDraw then rebuilds it at the current measured size.
 */
package com.pelrofen.salesforcecard.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import com.pelrofen.salesforcecard.util.ViewBoundsUtil;

public class OverlayView extends View {
    private final float padding;
    private final int shape;
    private final int maskColor;

    private View anchorView;

    private boolean dirty = true;
    private Bitmap cutoutBitmap;

    OverlayView(Context context, View anchorView,
                int shape, float padding, int maskColor) {
        super(context);
        this.anchorView = anchorView;
        this.padding = padding;
        this.shape = shape;
        this.maskColor = maskColor;
    }

    private void rebuildMask() {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        // Before measurement there is nothing to draw into. dirty stays true, so the next draw
        // tries again.
        if(width <= 0 || height <= 0){
            return;
        }
        // Frees the previous mask's pixels before a new bitmap replaces it.
        if(cutoutBitmap != null && !cutoutBitmap.isRecycled()){
            cutoutBitmap.recycle();
        }
        cutoutBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cutoutBitmap);
        final RectF rectF = new RectF(0, 0, width, height);
        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(maskColor);
        maskPaint.setAntiAlias(true);
        maskPaint.setAlpha(120);
        canvas.drawRect(rectF, maskPaint);

        // Punch a transparent hole around the anchor view, in this view's coordinates
        maskPaint.setColor(Color.TRANSPARENT);
        // SRC_OUT with a fully transparent source gives zero alpha wherever the shape is drawn,
        // which clears the dim layer inside the hole.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        RectF targetRect = ViewBoundsUtil.getViewRect(anchorView);
        RectF overlayRect = ViewBoundsUtil.getViewRect(this);
        // Both rects come from the same helper, so the difference converts the anchor's position
        // into this view's coordinates. For example, anchor left 300 and overlay left 100 give dx
        // 200.
        final float dx = targetRect.left - overlayRect.left;
        final float dy = targetRect.top - overlayRect.top;
        RectF drawRect = new RectF(
                dx - padding,
                dy - padding,
                dx + anchorView.getMeasuredWidth() + padding,
                dy + anchorView.getMeasuredHeight() + padding);
        // Shape 1 cuts a rectangle. Any other value cuts an oval inside the same padded bounds.
        if (shape == 1) {
            canvas.drawRect(drawRect, maskPaint);
        } else {
            canvas.drawOval(drawRect, maskPaint);
        }
        dirty = false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if(dirty || cutoutBitmap == null || cutoutBitmap.isRecycled()){
            rebuildMask();
        }
        if(cutoutBitmap != null && !cutoutBitmap.isRecycled()) {
            canvas.drawBitmap(cutoutBitmap, 0, 0, null);
        }
    }

    public View getAnchorView() {
        return anchorView;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        dirty = true;
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
        dirty = true;
        invalidate();
    }

    @Override
    public boolean isInEditMode(){
        return true;
    }
}
