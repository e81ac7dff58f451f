/*
 * Holds a quadrilateral as eight floats (x, y for each corner) in view coordinates, together with
 * the bitmap rectangle that every move is clamped to. A touch handler calls getHit first, which
 * records the corner or side under the finger. movePointBy, moveBorderByOffset and getPoint then
 * act on that recorded hit, while move shifts all four corners. draw renders the closed path and,
 * when enabled, a handle drawable on each corner.
 */
package com.pelrofen.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Arrays;

/**
 * The crop quad in view coordinates (corners TL, TR, BR, BL), kept inside the shown bitmap: drawn as a frame with
 * a handle on each corner, hit-tested and moved by corner, by side or as a whole.
 */
public class HightlightRegion {
    /** How far (bitmap pixels) outside the image a side drag may still be followed. */
    public static final int PEAKSIZE = 20;

    private final Drawable mPointDrawable;
    private final float mTouchRadius;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    /**
     * Eight floats, x0,y0 through x3,y3. It stays null until setup or updateRegion runs, and the
     * drawing and hit methods check for that first.
     */
    private float[] mRegion;
    /** 1-4 the corner, 5-8 the side (top, right, bottom, left) last hit; 0 none. */
    private int mHit;
    private boolean mDrawPoints = true;
    private boolean mVisible = true;

    public HightlightRegion(View owner, int drawableResId) {
        mPointDrawable = owner.getResources().getDrawable(drawableResId, null);
        float density = owner.getResources().getDisplayMetrics().density;
        // 24 dp. A touch closer than this to a corner picks that corner, and the same distance is
        // the limit for picking a side.
        mTouchRadius = 24 * density;
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(2 * density);
    }

    public boolean isAvailable() {
        return mRegion != null;
    }

    public float[] getDrawRegion() {
        // Returns a copy, so callers cannot change the region behind movePoint's clamping. With no
        // region it returns eight zeros.
        return mRegion == null ? new float[8] : mRegion.clone();
    }

    /** Puts the four points in the order TL, TR, BR, BL (clockwise on screen from the one nearest the top left). */
    public static void reorder(float[] r) {
        // The centroid. Sorting the corners by their atan2 angle around it orders them by angle,
        // and with y pointing down on screen a rising angle runs clockwise. Example: the square
        // (0,0),(10,0),(10,10),(0,10) has angles -135°, -45°, 45° and 135°.
        final float cx = (r[0] + r[2] + r[4] + r[6]) / 4, cy = (r[1] + r[3] + r[5] + r[7]) / 4;
        final float[] c = r.clone();
        Integer[] idx = { 0, 1, 2, 3 };
        Arrays.sort(idx, (a, b) -> Double.compare(Math.atan2(c[2 * a + 1] - cy, c[2 * a] - cx),
                Math.atan2(c[2 * b + 1] - cy, c[2 * b] - cx)));
        int first = 0;
        for (int k = 1; k < 4; k++) {
            // Picks the corner with the smallest x + y, the one nearest the top left, as the start
            // of the order. In the square above the sums are 0, 10, 20 and 10, so (0,0) comes
            // first.
            if (c[2 * idx[k]] + c[2 * idx[k] + 1] < c[2 * idx[first]] + c[2 * idx[first] + 1]) {
                first = k;
            }
        }
        // Values are read from the copy c, because r is overwritten in place.
        for (int k = 0; k < 4; k++) {
            int j = idx[(first + k) % 4];
            r[2 * k] = c[2 * j];
            r[2 * k + 1] = c[2 * j + 1];
        }
    }

    public void setup(RectF bitmapRect, float[] region) {
        mBounds.set(bitmapRect);
        // Cloned so that later drags do not write into the caller's array.
        mRegion = region.clone();
    }

    public void setLinePaintColor(int color) {
        mLinePaint.setColor(color);
    }

    public void enableDrawPoints(boolean enable) {
        mDrawPoints = enable;
    }

    public void draw(Canvas canvas) {
        if (mRegion == null || !mVisible) {
            return;
        }
        Path path = new Path();
        path.moveTo(mRegion[0], mRegion[1]);
        for (int i = 2; i < 8; i += 2) {
            path.lineTo(mRegion[i], mRegion[i + 1]);
        }
        path.close();
        canvas.drawPath(path, mLinePaint);
        if (mDrawPoints && mPointDrawable != null) {
            // Uses half the drawable's width, or half the touch radius when the drawable has no
            // intrinsic size, so the handle is centred on the corner.
            int half = mPointDrawable.getIntrinsicWidth() > 0 ? mPointDrawable.getIntrinsicWidth() / 2 : (int) (mTouchRadius / 2);
            for (int i = 0; i < 8; i += 2) {
                int x = Math.round(mRegion[i]), y = Math.round(mRegion[i + 1]);
                mPointDrawable.setBounds(x - half, y - half, x + half, y + half);
                mPointDrawable.draw(canvas);
            }
        }
    }

    public void reorderRegion() {
        if (mRegion != null) {
            reorder(mRegion);
        }
    }

    /** 1-4 when (x, y) is within the touch radius of a corner, else 5-8 when near a side, else 0. */
    public int getHit(float x, float y) {
        mHit = 0;
        if (mRegion == null) {
            return 0;
        }
        // Among corners within the radius, the nearest one wins, because best shrinks to each
        // closer distance found.
        float best = mTouchRadius;
        for (int i = 0; i < 4; i++) {
            float d = (float) Math.hypot(x - mRegion[2 * i], y - mRegion[2 * i + 1]);
            if (d < best) {
                best = d;
                mHit = i + 1;
            }
        }
        // Sides are tested only when no corner matched. Side i runs from corner i to corner (i +
        // 1) % 4, so hit 5 is TL-TR and hit 8 is BL-TL.
        for (int i = 0; mHit == 0 && i < 4; i++) {
            float ax = mRegion[2 * i], ay = mRegion[2 * i + 1];
            float dx = mRegion[(2 * i + 2) % 8] - ax, dy = mRegion[(2 * i + 3) % 8] - ay;
            float len = dx * dx + dy * dy;
            // t is the projection of the touch onto the side, clamped to [0, 1] so the nearest
            // point stays on the segment; a zero-length side uses its start point. Example: for
            // the side (0,0)-(100,0) and a touch at (50,10), t = 0.5 and the distance is 10.
            float t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy) / len));
            // The first side within the radius wins, because the loop condition stops once mHit is
            // set.
            if (Math.hypot(x - ax - t * dx, y - ay - t * dy) < best) {
                mHit = i + 5;
            }
        }
        return mHit;
    }

    /** The corner being dragged, in view coordinates; null when no corner is hit. */
    public Point getPoint() {
        if (mHit < 1 || mHit > 4) {
            return null;
        }
        // Hit values 1 to 4 map to the array pair starting at 2 * (mHit - 1), so corner 3 (BR)
        // reads indices 4 and 5.
        return new Point(Math.round(mRegion[2 * mHit - 2]), Math.round(mRegion[2 * mHit - 1]));
    }

    public void movePointBy(float dx, float dy) {
        if (mHit >= 1 && mHit <= 4) {
            movePoint(mHit - 1, dx, dy);
        }
    }

    public float[] getDragBorderPonits() {
        return getDrawRegion();
    }

    public void moveBorderByOffset(float dx, float dy) {
        if (mHit >= 5 && mHit <= 8) {
            movePoint(mHit - 5, dx, dy);
            // Moves the two end corners of the side: hit 6 (right) moves corners 1 and 2, and hit
            // 8 (left) moves corners 3 and 0 through the modulo. Each end is clamped on its own,
            // so at a bitmap edge one end can stop while the other keeps moving.
            movePoint((mHit - 4) % 4, dx, dy);
        }
    }

    public void updateRegion(float[] region) {
        mRegion = region.clone();
    }

    public void move(float dx, float dy) {
        // Each corner is clamped separately, so moving the whole region against an edge squashes
        // the quad instead of stopping it.
        for (int i = 0; mRegion != null && i < 4; i++) {
            movePoint(i, dx, dy);
        }
    }

    public void setVisibility(boolean visible) {
        mVisible = visible;
    }

    public void setInvisible(boolean invisible) {
        mVisible = !invisible;
    }

    private void movePoint(int i, float dx, float dy) {
        // Clamps each coordinate into mBounds, the shown bitmap rectangle given to setup.
        mRegion[2 * i] = Math.max(mBounds.left, Math.min(mBounds.right, mRegion[2 * i] + dx));
        mRegion[2 * i + 1] = Math.max(mBounds.top, Math.min(mBounds.bottom, mRegion[2 * i + 1] + dy));
    }
}
