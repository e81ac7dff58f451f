/*
 * Shows a bitmap through the touch-zoom base view and overlays a four-corner crop quadrilateral
 * (HightlightRegion) that the user drags by corner or by border. Regions enter and leave as eight
 * floats, four x,y pairs in raw-image pixels: setRegion multiplies by a scale into
 * displayed-bitmap pixels and maps them through the image matrix into view coordinates, and
 * getRegion/getRegionF invert both steps. Touch handling edits the region in view coordinates and
 * asks ScannerEngine to snap dragged borders. The region object exists only after setDrapPoint, so
 * that call has to come before any region or touch work. On an orientation change the region is
 * saved in raw coordinates and replayed after the next changed layout.
 */
package com.pelrofen.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.pelrofen.scanner.ScannerEngine;

import java.util.Arrays;

@SuppressLint("NewApi")
public class ImageEditView extends ImageViewTouchBase implements MyDispatchListener
{
    private static final String TAG = "ImageEditView";
    /**
     * Callbacks for crop-corner editing: onPreMove fires on each ACTION_DOWN, onPostMove on UP and
     * CANCEL, onClickPoint while a corner is pressed or dragged, and onCornorChanged on UP after a
     * move actually changed the region.
     */
    public interface OnCornorChangeListener
    {
        void onCornorChanged();
        void onClickPoint(float x, float y);
        void onPreMove();
        void onPostMove();
    }
    /**
     * Drag modes picked on ACTION_DOWN from HightlightRegion.getHit: codes 1–4 select a corner
     * (POINT), 5–8 select a border (BORDER), anything else leaves NULL so moves are ignored.
     */
    private static final int MODE_MOVE_NULL = 0;
    private static final int MODE_MOVE_POINT = 1;
    private static final int MODE_MOVE_BORDER = 2;
    private static final int MODE_MOVE_REGION = 3;
    private HightlightRegion mCropRegion;
    /**
     * Raw-to-bitmap factor from the last setRegion, e.g. a 4000 px wide raw image shown as a 1000
     * px bitmap gives 0.25.
     */
    private float mScale;
    private int mMode = MODE_MOVE_NULL;
    private float oldx;
    private float oldy;
    private OnCornorChangeListener mCornorChangeListener;
    private boolean mRegonVisible = true;
    private Bitmap bitmap_enhanced;
    private int height = 0;
    private Paint mPaint;
    private int mAbsorbDist = 20;
    private boolean mIsAfterOrientationChanged = false;
    private int mCurrentOrientation;
    /**
     * Region in raw-image coordinates and its scale, captured in onConfigurationChanged so
     * onLayout can rebuild the view-space region after the image matrix changes.
     */
    private float[] mBeforeChangeRegion;
    private float mBeforeScale;

    public ImageEditView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initViewLayerType();
    }

    public ImageEditView(Context context)
    {
        super(context);

        initViewLayerType();
    }

    /**
     * Last region and scale given to a visible setRegion, replayed by setLastRegion whenever
     * layout changes.
     */
    private float mLastScale;
    private float[] mLastRegion;
    Rect mTempRect = new Rect();
    RectF mTempRectF = new RectF();
    private boolean mEnableMove = true;
    private boolean mEnableDrawPoints = true;
    private boolean mChildProcess = true;
    private int mLinePaintColor = 0xff19bc9c;

    /**
     * Set while a drag really moved the region; on ACTION_UP it triggers reordering and
     * onCornorChanged.
     */
    private boolean bUpdateHL = false;

    public void enableMovePoints(boolean able)
    {
        mEnableMove = able;
    }

    /**
     * Bitmap bounds mapped through the view matrix and truncated to ints, e.g. a 1000x750 bitmap
     * at 2x zoom with no translation gives (0,0,2000,1500); null when nothing is displayed.
     */
    Rect getDisplayedBitmapRect()
    {
        if (mBitmapDisplayed != null && mBitmapDisplayed.getBitmap() != null)
        {
            RectF rect = new RectF(0, 0, mBitmapDisplayed.getBitmap()
                    .getWidth(), mBitmapDisplayed.getBitmap().getHeight());
            getImageViewMatrix().mapRect(rect);
            return new Rect((int) rect.left, (int) rect.top, (int) rect.right,
                    (int) rect.bottom);
        }
        else
        {
            return null;
        }
    }

    @Override
    public boolean isDispatchEvent2Children()
    {
        // Reports the same flag that enableMovePoints sets.
        return mEnableMove;
    }

    public boolean isRegionAvailable()
    {
        // Depends on mCropRegion, which is only non-null after setDrapPoint.
        return mCropRegion.isAvailable();
    }

    public boolean isRegionVisible() {
        return mRegonVisible;
    }
    /**
     * Returns the region in raw-image pixels (or displayed-bitmap pixels when fullsize is true):
     * view points go through the inverted image matrix, then are reordered into a consistent
     * corner order, divided by mScale and truncated. With mScale 0.25 a bitmap x of 500.7 gives
     * 2002.8, stored as 2002.
     */
    public int[] getRegion(boolean fullsize)
    {
        float[] region = new float[8];
        if (mCropRegion != null)
        {
            region = mCropRegion.getDrawRegion();
        }
        Matrix m = new Matrix();
        getImageMatrix().invert(m);
        m.mapPoints(region);
        HightlightRegion.reorder(region);
        if (!fullsize)
        {
            for (int i = 0; i < 8; i++)
            {
                region[i] = region[i] / mScale;
            }
        }
        int[] r = new int[region.length];
        for (int i = 0; i < r.length; i++)
        {
            r[i] = (int) region[i];
        }
        return r;
    }

    /**
     * Same mapping as getRegion but keeps float precision and does not reorder, so corners come
     * back in the order the region holds them; rotate and the orientation handling use this to
     * avoid rounding drift.
     */
    public float[] getRegionF(boolean fullsize){
        float[] region = new float[8];
        if (mCropRegion != null)
        {
            region = mCropRegion.getDrawRegion();
        }
        Matrix m = new Matrix();
        getImageMatrix().invert(m);
        m.mapPoints(region);
        if (!fullsize)
        {
            for (int i = 0; i < 8; i++)
            {
                region[i] = region[i] / mScale;
            }
        }
        return region;
    }

    /**
     * Asks the native engine whether the current raw-pixel region can be dewarped for the given
     * mode within the image bounds set by setRawImageBounds.
     */
    public boolean isCanTrim(int mode) {
        int[] cropBounds = getRegion(false);
        return checkCropBounds(mode, mRawImageBounds, cropBounds);
    }

    private void initViewLayerType() {
        // Forces a software layer on API levels above Honeycomb, and records the starting
        // orientation so onConfigurationChanged can detect a real change.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mCurrentOrientation = getResources().getConfiguration().orientation;
    }

    /**
     * True only when isValidRect returns non-zero and the dewarp size call then returns a size
     * array. A missing native library or null bounds (rawImageBounds[0] on null throws) is logged
     * and reported as false instead of propagating.
     */
    private boolean checkCropBounds(int mode,
                                    int[] rawImageBounds,
                                    int[] cropBounds) {
        int[] size = null;
        try {
            int valid = ScannerEngine.isValidRect(cropBounds, rawImageBounds[0], rawImageBounds[1]);
            if (valid == 0) {
                Log.d(TAG, "valid == 0");
            } else {
                size = ScannerEngine.nativeDewarpImagePlaneForSize(mode, rawImageBounds[0],
                        rawImageBounds[1], cropBounds);
                Log.d(TAG, "cropBounds " + Arrays.toString(cropBounds));
                if (size != null) {
                    Log.d(TAG, "size " + Arrays.toString(size));
                }
            }
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "UnsatisfiedLinkError ", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException ", e);
        }

        return size != null;
    }

    public void loadDrawBitmap(Bitmap image)
    {
        // Wraps the bitmap with zero rotation and resets the base matrix, so any region already
        // set must be reapplied afterwards to follow the new matrix.
        RotateBitmap bitmap = new RotateBitmap(image, 0);
        setImageRotateBitmapResetBase(bitmap, true);
    }

    /**
     * Public form always marks the region visible and records it for replay on layout.
     */
    public void setRegion(float[] region, float scale)
    {
        setRegion(region, scale, true);
    }

    /**
     * Converts a raw-pixel region to view space: multiply by scale, then map through the image
     * matrix; e.g. raw (2000,1000) at scale 0.25 becomes bitmap (500,250) before matrix mapping.
     * The displayed bitmap rect is mapped the same way and handed to the region as its bounds,
     * which is 0x0 when no bitmap is shown. flag false hides the region and leaves mLastRegion
     * untouched.
     */
    private void setRegion(float[] region, float scale, boolean flag)
    {
    	Log.e(TAG, "setRegion: " + Arrays.toString(region));
        float[] regionReal = new float[8];
        for (int i = 0; i < regionReal.length; i++)
        {
            regionReal[i] = region[i] * scale;
        }
        Matrix m = new Matrix(getImageMatrix());
        m.mapPoints(regionReal);
        RectF rect = new RectF();
        int width = 0;
        int height = 0;
        if (mBitmapDisplayed.getBitmap() != null)
        {
            width = mBitmapDisplayed.getBitmap().getWidth();
            height = mBitmapDisplayed.getBitmap().getHeight();
        }
        rect.set(0, 0, width, height);
        m.mapRect(rect);
        if (mCropRegion != null)
        {
            mCropRegion.setup(rect, regionReal);
        }
        
        if(flag)
        {
            mRegonVisible = true;
        	mLastRegion = region;
            mLastScale = scale;
        }
        else
        {
            mRegonVisible = false;
        }
        invalidate();
        mScale = scale;
        // Absorb distance shrinks as scale grows, in raw pixels: scale 0.25 gives 80, scale 1
        // gives 20.
        mAbsorbDist = (int) (20 / (scale));
    }

    public void setRawImageBounds(int[] bounds)
    {
        mRawImageBounds = bounds;
    }

    /**
     * Replays the last visible region so it follows the new image matrix; does nothing while
     * hidden or before any setRegion.
     */
    private void setLastRegion()
    {
        if (!mRegonVisible ||
                mLastRegion == null) {
            return;
        }
        setRegion(mLastRegion, mLastScale);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only a real orientation flip is recorded; the region is saved in raw coordinates now
        // because the image matrix is still the old one.
        if (mCurrentOrientation != newConfig.orientation) {
            mCurrentOrientation = newConfig.orientation;
            mIsAfterOrientationChanged = true;
            mBeforeChangeRegion = getRegionF(false);
            mBeforeScale = mScale;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // Only a changed layout moves the image matrix, so only then is the region rebuilt; the
        // saved pre-rotation region wins when visible, otherwise the last region is replayed.
        if (changed) {
            if (mIsAfterOrientationChanged) {
                if (mRegonVisible && mBeforeChangeRegion != null) {
                    setRegion(mBeforeChangeRegion, mBeforeScale);
                } else {
                    setLastRegion();
                }

                mIsAfterOrientationChanged = false;
                Log.d(TAG, "onLayout after orientation changed");
            } else {
                setLastRegion();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // If the base drawing fails the crop overlay is skipped for this frame.
        try
        {
            super.onDraw(canvas);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception=", e);
            return;
        }
        canvas.save();
        if (mBitmapDisplayed != null && mBitmapDisplayed.getBitmap() != null)
        {
            // Clip to the bitmap bounds widened by getOffset so corner handles sitting on the
            // image edge are not cut off.
            float extendSpace = getOffset();
            mTempRectF.set(0 - extendSpace, 0 - extendSpace,
                    mBitmapDisplayed.getBitmap().getWidth() + extendSpace,
                    mBitmapDisplayed.getBitmap().getHeight() + extendSpace);
            getImageViewMatrix().mapRect(mTempRectF);
            canvas.clipRect(mTempRectF);
        }
        if (mCropRegion != null)
        {
            mCropRegion.setLinePaintColor(mLinePaintColor);
            mCropRegion.enableDrawPoints(mEnableDrawPoints);
            if (mBitmapDisplayed != null
                    && mBitmapDisplayed.getBitmap() != null)
            {
                mCropRegion.draw(canvas);
            }
        }
        canvas.restore();

        if(bitmap_enhanced == null)
        {
            return;
        }

        mTempRect.set(0, 0, getWidth(), height);
        canvas.save();
        canvas.clipRect(mTempRect);
        canvas.drawBitmap(bitmap_enhanced, getImageMatrix(), null);
        canvas.restore();
        if(mPaint != null)
        {
            canvas.drawLine(0, height + 1, getWidth(), height + 1, mPaint);
        }
    }

    private int[] tmpRawImageRegion = new int[8];
    private RectF mImgRectF = new RectF();
    private Matrix mMatrix = new Matrix();

    /**
     * Reads the region in raw coordinates before the base matrix is reset, then reapplies it at
     * the same mScale so it lands on the same image content; flag false hides it.
     */
    public void rotate(RotateBitmap rotateBitmap, boolean flag)
    {
        float[] region = getRegionF(false);
        setImageRotateBitmapResetBase(rotateBitmap, true);
        setRegion(region, mScale, flag);
    }

    private int mRawImageBounds[];

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {

        // With the region hidden, touches go to the base view unchanged; with moving disabled or
        // no region object, the event is left unconsumed.
        if (!mRegonVisible)
        {
            return super.onTouchEvent(event);
        }
        if (!mEnableMove)
        {
            return false;
        }
        if (mCropRegion == null)
        {
            return false;
        }
        float x = event.getX();
        float y = event.getY();

        // Inverse image matrix, used to map view coordinates back to displayed-bitmap pixels.
        mMatrix.reset();
        getImageMatrix().invert(mMatrix);

        float touchPoint[] = new float[2];
        int hit = 0;
        switch (event.getAction())
        {
            case MotionEvent.ACTION_UP:
            {
                // Reorders corners and notifies once per completed drag; the flag is cleared only
                // inside the listener branch.
                if(bUpdateHL) {
                    if(mCornorChangeListener != null)
                    {
                        mCornorChangeListener.onCornorChanged();
                        bUpdateHL = false;
                    }
                    mCropRegion.reorderRegion();
                    invalidate();
                }
                mMode = MODE_MOVE_NULL;
                if (mCornorChangeListener != null)
                {
                    mCornorChangeListener.onPostMove();
                }
                break;
            }

            case MotionEvent.ACTION_DOWN:
            {
                hit = mCropRegion.getHit(x, y);
                // Border hits take priority over corner hits in the code ranges; both record the
                // down position as the base for move deltas.
                if (hit >= 5 && hit <= 8)
                {
                    mMode = MODE_MOVE_BORDER;
                    oldx = x;
                    oldy = y;
                    mChildProcess = true;
                }
                else if (hit >= 1 && hit <= 4)
                {
                    mMode = MODE_MOVE_POINT;
                    oldx = x;
                    oldy = y;
                    Point point = mCropRegion.getPoint();
                    if (point != null)
                    {
                        touchPoint[0] = point.x;
                        touchPoint[1] = point.y;
                        mMatrix.mapPoints(touchPoint);
                        
                    }
                    mChildProcess = true;
                    if (mCornorChangeListener != null && point != null)
                    {
                        mCornorChangeListener.onClickPoint(point.x, point.y);
                    }
                }
                else
                {
                    mChildProcess = false;
                }

                if (mCornorChangeListener != null)
                {
                    mCornorChangeListener.onPreMove(); 
                }
                break;
            }

            // Cancel ends the drag and notifies onPostMove but neither reorders the region nor
            // fires onCornorChanged.
            case MotionEvent.ACTION_CANCEL:
            {
                mMode = MODE_MOVE_NULL;
                if (mCornorChangeListener != null)
                {
                    mCornorChangeListener.onPostMove();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                // Corner drag: the dirty rect before and after the move are unioned so both the
                // old and new outline are repainted.
                if (mMode == MODE_MOVE_POINT)
                {
                    touchPoint[0] = x;
                    touchPoint[1] = y;
                    mMatrix.mapPoints(touchPoint);
                    /**
                     * 处理点范围
                     */
                    Rect updateRegion = getDirtyRect();

                    mCropRegion.movePointBy(x - oldx, y - oldy);

                    Rect updateRegion2 = getDirtyRect();

                    updateRegion2.union(updateRegion);
                    invalidate(updateRegion2);
                    Point point = mCropRegion.getPoint();
                    if (point != null)
                    {
                        touchPoint[0] = point.x;
                        touchPoint[1] = point.y;
                        mMatrix.mapPoints(touchPoint);
                        // The change flag is set only for a non-zero delta with a selected point,
                        // so a tap without movement does not trigger onCornorChanged.
                        if (x - oldx != 0 || y - oldy != 0)
                        {
                            bUpdateHL = true;
                        }
                    }
                    oldx = x;
                    oldy = y;
                    if (mCornorChangeListener != null && point != null)
                    {
                        mCornorChangeListener.onClickPoint(point.x, point.y);
                    }
                }
                else if (mMode == MODE_MOVE_BORDER)
                {
                    // Border drag: the touch and the dragged border's points are mapped into
                    // bitmap pixels, then divided by mScale and rounded into raw pixels for the
                    // native snap.
                    touchPoint[0] = x;
                    touchPoint[1] = y;
                    mMatrix.mapPoints(touchPoint);
                    float[] dragBorderPonits = mCropRegion.getDragBorderPonits();
                    mMatrix.mapPoints(dragBorderPonits);

                    int[] borderPoints = new int[8];
                    for (int i = 0; i < borderPoints.length; i++)
                    {
                        borderPoints[i] = Math.round((dragBorderPonits[i] / mScale));
                    }
                    int[] newPoints = new int[8];
                    int[] rawTouchPoint = new int[] {
                            Math.round((touchPoint[0] / mScale)), Math.round((touchPoint[1] / mScale))
                    };

                    int width = 0;
                    int height = 0;
                    if (mBitmapDisplayed.getBitmap() != null)
                    {
                        width = mBitmapDisplayed.getBitmap().getWidth();
                        height = mBitmapDisplayed.getBitmap().getHeight();
                    }
                    // Touches beyond the bitmap plus PEAKSIZE on each side are ignored without
                    // updating oldx/oldy, so the next accepted move that falls back to offset
                    // moving includes the skipped distance.
                    mImgRectF.set(-HightlightRegion.PEAKSIZE, -HightlightRegion.PEAKSIZE,
                            width + HightlightRegion.PEAKSIZE, height + HightlightRegion.PEAKSIZE);
                    if (!mImgRectF.contains(touchPoint[0], touchPoint[1]))
                    {
                        break;
                    }
                    // A negative result means no snapped border was found, and the border is just
                    // shifted by the raw screen delta instead.
                    int minDistType = ScannerEngine.adjustBound(borderPoints, rawTouchPoint,
                            newPoints, 0);

                    // 确保拖动点在平面内
                    if (minDistType < 0)
                    {
                        Rect updateRegion = getDirtyRect();
                        mCropRegion.moveBorderByOffset(x - oldx, y - oldy);
                        Rect newRegion = getDirtyRect();
                        newRegion.union(updateRegion);
                        invalidate(newRegion);
                        oldx = x;
                        oldy = y;
                    }
                    else
                    {
                        for (int i = 0; i < tmpRawImageRegion.length; i++)
                        {
                            tmpRawImageRegion[i] = borderPoints[i];
                        }

                        // Snapped raw points are scaled back to bitmap pixels; any point outside
                        // the raw image (0..width/mScale, 0..height/mScale) is clamped per axis to
                        // 0 or the bitmap edge. E.g. width 1000, mScale 0.25: raw x 4100 exceeds
                        // 4000 and becomes bitmap x 1000.
                        float[] newTmpRawImageRegion = new float[8];
                        for (int i = 0; i < newTmpRawImageRegion.length; i++)
                        {
                            newTmpRawImageRegion[i] = newPoints[i] * mScale;
                        }

                        mImgRectF.set(0, 0, width / mScale, height / mScale);

                        for (int i = 0; i < 8; i += 2)
                        {
                            if (!mImgRectF.contains(newPoints[i], newPoints[i + 1]))
                            {
                                if (newPoints[i] < 0)
                                {
                                    newTmpRawImageRegion[i] = 0;
                                }
                                if (newPoints[i] > (width / mScale))
                                {
                                    newTmpRawImageRegion[i] = width;
                                }
                                if (newPoints[i + 1] < 0)
                                {
                                    newTmpRawImageRegion[i + 1] = 0;
                                }
                                if (newPoints[i + 1] > (height / mScale))
                                {
                                    newTmpRawImageRegion[i + 1] = height;
                                }
                            }
                        }

                        // Bitmap pixels to view coordinates before replacing the region outline.
                        Matrix m = new Matrix(getImageMatrix());
                        m.mapPoints(newTmpRawImageRegion);

                        Rect updateRegion = getDirtyRect();
                        mCropRegion.updateRegion(newTmpRawImageRegion);
                        Rect newRegion = getDirtyRect();
                        newRegion.union(updateRegion);
                        invalidate(newRegion);
                        bUpdateHL = true;
                        oldx = x;
                        oldy = y;
                    }
                }
                else if (mMode == MODE_MOVE_REGION)
                {
                    mCropRegion.move(x - oldx, y - oldy);
                    oldx = x;
                    oldy = y;
                    Log.e(TAG, "MODE_MOVE_REGION");
                }
                break;
            }
        }
        return true;
    }

    /**
     * 获取更新区域
     */
    private Rect getDirtyRect()
    {
        float[] points = mCropRegion.getDrawRegion();
        float left = points[0];
        for (int i = 0; i < points.length; i += 2)
        {
            if (points[i] < left)
            {
                left = points[i];
            }
        }

        float right = points[0];
        for (int i = 0; i < points.length; i += 2)
        {
            if (points[i] > right)
            {
                right = points[i];
            }
        }

        float top = points[1];
        for (int i = 1; i < points.length; i += 2)
        {
            if (points[i] < top)
            {
                top = points[i];
            }
        }

        float bottom = points[1];
        for (int i = 1; i < points.length; i += 2)
        {
            if (points[i] > bottom)
            {
                bottom = points[i];
            }
        }
        float offset = getOffset();
        return new Rect((int) (left - offset), (int) (top - offset), (int) (right + offset),
                (int) (bottom + offset));
    }

    public void setLinePaintColor(int paintColor)
    {
        mLinePaintColor = paintColor;
    }

    /**
     * Covers the whole raw image using last pixel indices, e.g. bounds 4000x3000 give corners
     * (0,0), (3999,0), (3999,2999), (0,2999) in that clockwise order from top-left. The value
     * argument is not read.
     */
    public void setFullRegion(float scale, String value)
    {
        float[] region = new float[8];
        if (mRawImageBounds != null)
        {
            region[0] = 0;
            region[1] = 0;
            region[2] = mRawImageBounds[0] - 1;
            region[3] = 0;
            region[4] = mRawImageBounds[0] - 1;
            region[5] = mRawImageBounds[1] - 1;
            region[6] = 0;
            region[7] = mRawImageBounds[1] - 1;
        }
        setRegion(region, scale, true);
    }

    public void showDrawPoints(boolean show)
    {
        mEnableDrawPoints = show;
        invalidate();

    }

    /**
     * 控制隐藏或者显示高亮Region
     */
    public void setRegionVisibility(boolean visible)
    {
        if (mCropRegion != null)
        {
            mCropRegion.setVisibility(visible);
            mCropRegion.setInvisible(!visible);
            mRegonVisible = visible;
            invalidate();
        }
    }

    public void setOnCornorChangeListener(OnCornorChangeListener onCornorChangeListener)
    {
        mCornorChangeListener = onCornorChangeListener;
    }

    /**
     * Creates a new region object with the given handle drawable, replacing any existing region
     * and its points; setRegion must follow to place it.
     */
    public void setDrapPoint(int drawableResId)
    {
        mCropRegion = new HightlightRegion(this, drawableResId);
    }

    @Override
    public void setImageBitmap(Bitmap enhancedBitmap)
    {
        super.setImageBitmap(enhancedBitmap);
    }
}
