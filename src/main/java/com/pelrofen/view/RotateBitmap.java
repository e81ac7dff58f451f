/*
 * Pairs a bitmap with a display rotation. It reports the size the bitmap takes once rotated and
 * builds the matrix that turns it into that box with its top-left corner at the origin.
 */
package com.pelrofen.view;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with the rotation (degrees, multiple of 90) it is shown at.
 */
public class RotateBitmap {
    private Bitmap mBitmap;
    private int mRotation;

    public RotateBitmap(Bitmap bitmap, int rotation) {
        mBitmap = bitmap;
        // Stored modulo 360, so 450 becomes 90; a negative angle stays negative, such as -90.
        mRotation = rotation % 360;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public int getRotation() {
        return mRotation;
    }

    public void setRotation(int rotation) {
        mRotation = rotation % 360;
    }

    private boolean isOrientationChanged() {
        // Odd quarter turns (90, 270, -90) swap width and height.
        return (mRotation / 90) % 2 != 0;
    }

    public int getWidth() {
        return isOrientationChanged() ? mBitmap.getHeight() : mBitmap.getWidth();
    }

    public int getHeight() {
        return isOrientationChanged() ? mBitmap.getWidth() : mBitmap.getHeight();
    }

    /** Turns the bitmap about its centre and moves it back to start at (0, 0). */
    public Matrix getRotateMatrix() {
        Matrix matrix = new Matrix();
        if (mBitmap != null && mRotation != 0) {
            // Example: a 400x300 bitmap at 90 degrees is centred on the origin, rotated, then
            // moved by (150, 200) so it fills a 300x400 box starting at (0, 0).
            matrix.preTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
            matrix.postRotate(mRotation);
            matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        }
        return matrix;
    }

    public void recycle() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
