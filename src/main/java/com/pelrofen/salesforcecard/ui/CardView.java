/*
 * Shows an image file fitted into the view, with translucent boxes over the card's field regions,
 * and can zoom to one region. setPath stores the path and drops the old bitmap, and onDraw then
 * decodes the file, downsampled to the view size, and draws it centred with a box for each
 * CardItem field. setRect records one region's bounding box and requests a redraw. The next onDraw
 * computes a scale and offset that centre that box and starts animateTo, whose frames rewrite
 * offsetX, offsetY and scale, so every later draw uses the zoomed transform.
 */
package com.pelrofen.salesforcecard.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;

import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.util.CommonUtils;
import com.pelrofen.salesforcecard.util.LogUtil;

public class CardView extends View {

    private String path;
    private Bitmap bitmap;
    private CardItem cardItem;
    private Paint paint;
    private Paint rectPaint;

    /**
     * Downsampling factor of the decoded bitmap; region coordinates are in full-image pixels and
     * are divided by this to match the bitmap.
     */
    private int sampleSize = 1;
    private float scale = 1;
    private float offsetX;
    private float offsetY;

    /**
     * Bounding box of the region from setRect, already divided by sampleSize. maxX or maxY at or
     * below zero selects the fit-to-view branch of onDraw, and no method here resets them once
     * set.
     */
    private float minX;
    private float minY;
    private float maxX;
    private float maxY;
    private int[] rect;

    /**
     * Set by setRect and cleared on the first following draw, so the zoom animation starts once
     * per region.
     */
    private boolean needsAnimation;


    public CardView(Context context) {
        super(context);
        initPaints();
    }

    public CardView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Decoding waits for the draw because the view size is needed to choose the sample size;
        // if it returns no bitmap, the next draw tries again.
        if (bitmap == null && !TextUtils.isEmpty(path)) {
            loadBitmap(w, h);
        }
        if (bitmap == null) {
            return;
        }

        if (maxX <= 0 || maxY <= 0) {
            int count = canvas.save();
            int bw = bitmap.getWidth();
            int bh = bitmap.getHeight();
            float scalex = 1.0f * w / bw;
            float scaley = 1.0f * h / bh;
            float scale = scalex > scaley ? scaley : scalex;
            // Offsets are in bitmap units because translate is applied after scale. A 1000x800
            // view showing a 500x500 bitmap gives scale 1.6, offsetX 62.5 and offsetY 0.
            offsetX = (w - bw * scale) / 2 / scale;
            offsetY = (h - bh * scale) / 2 / scale;

            canvas.scale(scale, scale);
            canvas.translate(offsetX, offsetY);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            if (cardItem != null) {
                drawRects(canvas, cardItem.fullNamePos);//姓名区域
                drawRects(canvas, cardItem.workPhonePos);//电话区域
                drawRects(canvas, cardItem.companyPos);//公司区域
                drawRects(canvas, cardItem.departmentPos);//部门区域
                drawRects(canvas, cardItem.titlePos);//职位区域
                drawRects(canvas, cardItem.addressPos);//地址区域
                drawRects(canvas, cardItem.faxPos);//传真
                drawRects(canvas, cardItem.emailPos);//邮箱地址
                drawRects(canvas, cardItem.websitePos);//网址链接
                drawRects(canvas, cardItem.phonePos);//手机号码区域
            }
            canvas.restoreToCount(count);
            // Kept, with the offsets, as the starting scale for the zoom animation.
            this.scale = scale;
        } else {
            float w1 = maxX - minX;
            float h1 = maxY - minY;
            float scalex = 1.0f * w / w1;
            float scaley = 1.0f * h / h1;
            float s2;
            if (scalex > scaley) {
                s2 = scaley;
            } else {
                s2 = scalex;
            }
            // The scale fits the region inside the view, capped at 2, and x2 and y2 then centre
            // it. For example, a region from (100,50) to (300,150) in a 1000x800 view gives s2 2,
            // x2 50 and y2 100.
            if (s2 > 2) {
                s2 = 2;
            }
            float x2 = (w - w1 * s2) / 2 / s2 - minX;
            float y2 = (h - h1 * s2) / 2 / s2 - minY;
            int count = canvas.save();
            // Uses the current, possibly mid-animation transform rather than the target, and draws
            // only the selected region's box.
            canvas.scale(scale, scale);
            canvas.translate(offsetX, offsetY);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            drawRects(canvas, rect);
            canvas.restoreToCount(count);

            if (needsAnimation) {
                // Cleared before animating, because each animation frame calls invalidate and
                // would otherwise restart the animation.
                needsAnimation = false;
                animateTo(offsetX, x2, offsetY, y2, scale, s2);
            }
        }
    }

    private void drawRects(Canvas canvas, int[] rect) {
        if (rect == null) {
            return;
        }
        // Each eight ints are one quadrilateral, and an incomplete tail is ignored. The filled box
        // drawn for it is the axis-aligned rectangle around all four corners.
        for (int i = 0; i < rect.length / 8; i++) {
            float rectMinX = Integer.MAX_VALUE;
            float rectMinY = Integer.MAX_VALUE;
            float rectMaxX = -Integer.MAX_VALUE;
            float rectMaxY = -Integer.MAX_VALUE;
            for (int j = 0; j < 8 - 1; j+=2) {
                int x = rect[8 * i + j];
                int y = rect[8 * i + j + 1];
                if (rectMinX > x) {
                    rectMinX = x;
                }
                if (rectMinY > y) {
                    rectMinY = y;
                }
                if (rectMaxX < x) {
                    rectMaxX = x;
                }
                if (rectMaxY < y) {
                    rectMaxY = y;
                }
            }
            canvas.drawRect(rectMinX / sampleSize, rectMinY / sampleSize, rectMaxX / sampleSize, rectMaxY / sampleSize, rectPaint);
        }
    }

    public void recycleBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    private void loadBitmap(int width, int height) {
        if (!CommonUtils.isPathValid(path)) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass reads only the dimensions, which are needed to choose the sample size.
        BitmapFactory.decodeFile(path, options);//此时返回的bitmap为null

        //这里开始获取原图的宽和高
        int bitmapWidth = options.outWidth;
        int bitmapHeight = options.outHeight;
        LogUtil.logDebug("bitmapWidth=" + bitmapWidth + " bitmapHeight=" + bitmapHeight);

        // Returns without a bitmap if the file cannot be measured or the view is not laid out yet.
        if (bitmapWidth <= 0 || bitmapHeight <= 0 || width <= 0 || height <= 0) {
            return;
        }

        float widthScale = width * 1.0f / bitmapWidth;
        float heightScale = height * 1.0f / bitmapHeight;
        // The smaller ratio fits the whole image. A 4000x3000 image in a 1000x800 view fits at
        // 0.25, and the truncated inverse below gives a sample size of 4.
        float scale = widthScale > heightScale ? heightScale : widthScale;

        // options.inSampleSize意味着按照给定的比例进行缩放
        int insampleSize = (int) (1 / scale);
        // An image smaller than the view fits at a scale above 1, so the inverse truncates to 0
        // and is raised to 1.
        if (insampleSize == 0) {
            insampleSize = 1;
        }
        options.inSampleSize = insampleSize;
        sampleSize = insampleSize;
        LogUtil.logDebug("inSampleSize = " + insampleSize);
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(path, options);
    }

    private void initPaints() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPaint.setColor(Color.BLUE);
        rectPaint.setAlpha(60);
    }

    /**
     * A bitmap set here is drawn without decoding; sampleSize keeps its current value, and
     * setSampleSize can be used to match it.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setCardItem(CardItem cardItem) {
        this.cardItem = cardItem;
    }

    public void setPath(String path) {
        this.path = path;
        recycleBitmap();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float s) {
        scale = s;
    }

    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    /**
     * Only the first eight ints form the box, so the array needs at least eight entries; a null
     * array keeps the previous region. The box is divided by sampleSize as it stands at call time,
     * so it matches the bitmap only once loadBitmap has run for the current path.
     */
    public void setRect(int[] rect) {
        if (rect == null) {
            return;
        }
        this.rect = rect;
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = -Integer.MAX_VALUE;
        maxY = -Integer.MAX_VALUE;
        for (int i = 0; i < 8 - 1; i+=2) {
            int x = rect[i];
            int y = rect[i + 1];
            if (minX > x) {
                minX = x;
            }
            if (minY > y) {
                minY = y;
            }
            if (maxX < x) {
                maxX = x;
            }
            if (maxY < y) {
                maxY = y;
            }
        }
        minX /= sampleSize;
        minY /= sampleSize;
        maxX /= sampleSize;
        maxY /= sampleSize;
        needsAnimation = true;
        invalidate();
    }

    private void animateTo(final float startX, final float endX, final float startY, final float endY, final float scaleS, final float scaleE){
        final ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(1000);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame moves from start to end by the decelerated fraction; at 0.5, an
                // offset going from 0 to 50 is at 25.
                float value = (float) animation.getAnimatedValue();
                float x = startX + value * (endX - startX);
                float y = startY + value * (endY - startY);
                float s = scaleS + value * (scaleE - scaleS);
                offsetX = x;
                offsetY = y;
                scale = s;
                invalidate();
            }
        });
        animator.start();

    }
}
