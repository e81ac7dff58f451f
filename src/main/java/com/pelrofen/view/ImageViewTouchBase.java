/*
 * Displays a rotated bitmap through a single matrix. The matrix applies the bitmap's own rotation,
 * then a uniform scale that fits it inside the view minus the offset margin, then a translation
 * that centres it. It is rebuilt whenever a new bitmap is set or layout changes the size, and
 * getImageViewMatrix hands out the live instance.
 */
package com.pelrofen.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a RotateBitmap fitted and centred in the view, inside a margin of getOffset() on each side. The crop screen
 * neither zooms nor pans, so the display matrix is that fit alone.
 */
public class ImageViewTouchBase extends ImageView {
    protected final RotateBitmap mBitmapDisplayed = new RotateBitmap(null, 0);
    private final Matrix mBaseMatrix = new Matrix();
    private float mOffset;

    public ImageViewTouchBase(Context context) {
        super(context);
        // The MATRIX scale type makes ImageView draw with the image matrix that resetBaseMatrix
        // sets.
        setScaleType(ScaleType.MATRIX);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public Matrix getImageViewMatrix() {
        return mBaseMatrix;
    }

    public float getOffset() {
        return mOffset;
    }

    public void setOffset(float offset) {
        mOffset = offset;
    }

    /** resetSupp: there is no user zoom here to reset. */
    public void setImageRotateBitmapResetBase(RotateBitmap bitmap, boolean resetSupp) {
        mBitmapDisplayed.setBitmap(bitmap.getBitmap());
        mBitmapDisplayed.setRotation(bitmap.getRotation());
        setImageBitmap(bitmap.getBitmap());
        // Set after the bitmap so that the fit uses the new bitmap's rotated size.
        resetBaseMatrix();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            resetBaseMatrix();
        }
    }

    /** Before the first layout the base stays as it is; onLayout fits the bitmap then. */
    private void resetBaseMatrix() {
        if (mBitmapDisplayed.getBitmap() != null && getWidth() > 0 && getHeight() > 0) {
            float w = mBitmapDisplayed.getWidth();
            float h = mBitmapDisplayed.getHeight();
            // Example: a 1000x800 view with offset 20 and a rotated size of 2000x1000 gives
            // min(960/2000, 760/1000) = 0.48. The image is drawn at 960x480 and placed at (20,
            // 160).
            float scale = Math.min((getWidth() - 2 * mOffset) / w, (getHeight() - 2 * mOffset) / h);
            mBaseMatrix.set(mBitmapDisplayed.getRotateMatrix());
            mBaseMatrix.postScale(scale, scale);
            // Centring uses the whole view size, so the offset margin only limits the scale.
            mBaseMatrix.postTranslate((getWidth() - w * scale) / 2f, (getHeight() - h * scale) / 2f);
        }
        setImageMatrix(mBaseMatrix);
    }
}
