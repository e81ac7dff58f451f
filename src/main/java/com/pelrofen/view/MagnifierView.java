/*
 * Draws an enlarged circular view of the image around a touch point. setImage supplies the bitmap,
 * the rectangle it fills in the edit view, the source radius and the ring width. Each update
 * stores the clamped point and the image-to-view matrix and redraws, and dismiss hides the loupe.
 * onDraw combines that matrix with a shift to the point and a zoom, clips it to a circle, then
 * strokes a white ring and centres the icon on top.
 */
package com.pelrofen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round loupe: the circle of smallRadius around the touched point of the edit view's image, enlarged to fill this
 * view, with a ring of width bound and the locate icon at its centre.
 */
public class MagnifierView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF mShownRect = new RectF();
    private Bitmap mImage;
    private Bitmap mLocateIcon;
    private final Path mCircle = new Path();
    private final Matrix mLoupeMatrix = new Matrix();
    private float mSmallRadius;
    private float mBound;
    private final Matrix mImageMatrix = new Matrix();
    private float mX;
    private float mY;
    private boolean mShowing;

    public MagnifierView(Context context) {
        super(context);
    }

    public MagnifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** image is drawn by the edit view into shownRect (view coordinates). */
    public void setImage(Bitmap image, RectF shownRect, float smallRadius, float bound, Bitmap locateIcon) {
        mImage = image;
        mShownRect.set(shownRect);
        mSmallRadius = smallRadius;
        mBound = bound;
        mLocateIcon = locateIcon;
    }

    /** (x, y) in the edit view; imageMatrix maps the image (rotation included) into it. */
    public void update(float x, float y, int rotation, Matrix imageMatrix) {
        // Clamping keeps the loupe centred on a point of the shown image even when the finger
        // slides past its edge.
        mX = Math.max(mShownRect.left, Math.min(mShownRect.right, x));
        mY = Math.max(mShownRect.top, Math.min(mShownRect.bottom, y));
        mImageMatrix.set(imageMatrix);
        mShowing = true;
        invalidate();
    }

    public void dismiss() {
        mShowing = false;
        invalidate();
    }

    /** The loupe is drawn straight onto the screen, so there is no background bitmap to free. */
    public void recycleBGBitmap() {
    }

    /** Frees the locate icon this view was given to own and lets go of the image. */
    public void recycleAllBitmap() {
        if (mLocateIcon != null) {
            // The icon is recycled because this view owns it. The image is only dropped, not
            // recycled.
            mLocateIcon.recycle();
            mLocateIcon = null;
        }
        mImage = null;
        mShowing = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before the first update, after dismiss or recycleAllBitmap, or when a
        // zero radius would make the zoom infinite.
        if (!mShowing || mImage == null || mImage.isRecycled() || getWidth() <= 0 || mSmallRadius <= 0) {
            return;
        }
        // The inner radius leaves room for the ring. In a 300x300 view with bound 6, cx = cy = 150
        // and radius = 144.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy) - mBound;
        // With smallRadius 48 the zoom is 3, so the 48-pixel circle around the point fills the
        // 144-pixel loupe.
        float zoom = radius / mSmallRadius;
        mCircle.reset();
        mCircle.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mCircle);
        canvas.drawColor(Color.DKGRAY);
        // The order matters: image to edit view, then the point to the origin, then the zoom, then
        // the origin to the loupe centre. Zooming before the first translate would scale about the
        // view's corner instead.
        mLoupeMatrix.set(mImageMatrix);
        mLoupeMatrix.postTranslate(-mX, -mY);
        mLoupeMatrix.postScale(zoom, zoom);
        mLoupeMatrix.postTranslate(cx, cy);
        canvas.drawBitmap(mImage, mLoupeMatrix, mPaint);
        canvas.restore();
        mPaint.setStyle(Paint.Style.STROKE);
        // A stroke of width bound drawn at radius + bound / 2 covers radius to radius + bound. The
        // ring therefore sits just outside the clipped image and ends at the view's shorter
        // half-side.
        mPaint.setStrokeWidth(mBound);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius + mBound / 2, mPaint);
        // The paint is shared with the bitmap draws, so fill is restored after the ring stroke.
        mPaint.setStyle(Paint.Style.FILL);
        if (mLocateIcon != null && !mLocateIcon.isRecycled()) {
            canvas.drawBitmap(mLocateIcon, cx - mLocateIcon.getWidth() / 2f, cy - mLocateIcon.getHeight() / 2f, mPaint);
        }
    }
}
