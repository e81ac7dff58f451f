/*
 * Loads a capture into CropFragment's corner editor on the main thread, then queues border
 * detection. It reads the file's size, decodes it downsampled to fit the editor, records the
 * decoded-to-file width ratio in scaleRatio, gives the bitmap to the editor and magnifier, and
 * hands off to a worker through ImageLoadCallback.
 */
package com.pelrofen.salesforcecard.edit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.pelrofen.salesforcecard.util.LogUtil;

class ImageLoadTask implements Runnable {
    final CropFragment fragment;
    final String path;

    ImageLoadTask(CropFragment fragment, String imageFilePath) {
        this.fragment = fragment;
        path = imageFilePath;
    }

    @Override
    public void run() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int bitmapWidth = options.outWidth;
        int bitmapHeight = options.outHeight;
        LogUtil.logDebug("bitmapWidth=" + bitmapWidth + " bitmapHeight=" + bitmapHeight);
        if (bitmapWidth <= 0 || bitmapHeight <= 0) {
            LogUtil.logDebug("bitmapWidth=" + bitmapWidth + " bitmapHeight=" + bitmapHeight);
            return;
        }
        int viewWidth = fragment.imageEditView.getWidth();
        int viewHeight = fragment.imageEditView.getHeight();
        // Before layout the editor reports 0, so a 1080 x 1920 view is assumed.
        if (viewHeight == 0 || viewWidth == 0) {
            viewWidth = 1080;
            viewHeight = 1920;
        }
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        float wScale = viewWidth * 1F / bitmapWidth;
        float hScale = viewHeight * 1F / bitmapHeight;
        float fscale = wScale > hScale ? hScale : wScale;
        // Truncated inverse of the fit scale: a 2400 x 1800 file in a 1080 x 1920 view gives 0.45,
        // inSampleSize 2 and a 1200 px wide bitmap, so scaleRatio is 0.5; a file smaller than the
        // view gives 0, raised to 1.
        int inSampleSize = (int) (1 / fscale);
        if (inSampleSize == 0) {
            inSampleSize = 1;
        }
        options.inSampleSize = inSampleSize;
        LogUtil.logDebug("inSampleSize:" + inSampleSize);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // A file whose header reads but whose pixels do not decode goes like one without a size.
        if (bitmap == null) {
            return;
        }
        fragment.scaleRatio = (float) bitmap.getWidth() / bitmapWidth;
        int[] imgSize = new int[2];
        imgSize[0] = bitmapWidth;
        imgSize[1] = bitmapHeight;
        fragment.imageEditView.setRawImageBounds(imgSize);
        fragment.imageEditView.loadDrawBitmap(bitmap);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        fragment.sourceBitmap = bitmap;
        // Maps the bitmap's rectangle through the editor's matrix to give the magnifier its
        // on-screen area.
        fragment.imageEditView.getImageMatrix().mapRect(rect);
        fragment.setMagnifierImage(bitmap, rect);
        fragment.sourcePath = path;
        // detectBorder dismisses this dialog once it places the region.
        fragment.showLoadingDialog();
        fragment.taskRunner.runOnWorkerThread(new ImageLoadCallback(this));
    }

}
