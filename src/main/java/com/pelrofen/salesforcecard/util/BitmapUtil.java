/*
 * Reads an image's size from its header and picks a power-of-two subsample so the decoded bitmap
 * stays under the width and pixel limits. It then maps a region given in file pixels onto the
 * smaller bitmap. Corner sets are 8 ints as x,y pairs, which scaleBounds clamps inside the image.
 * rotateBitmap turns camera pictures by the sensor angle, and the recycling helpers free the
 * bitmaps these calls replace.
 */
package com.pelrofen.salesforcecard.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;

/**
 * Bitmap decoding, sizing and rotation helpers for the camera and crop screens.
 */
public class BitmapUtil {

    /**
     * {width, height} from the file's header alone, or null when it is not a readable image.
     */
    public static int[] getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read: no pixel memory is allocated and decodeFile returns no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * The 8 corner values as floats kept inside an image of size {w, h}; null corners give the whole
     * image (TL, TR, BR, BL). A null size gives null.
     */
    public static float[] scaleBounds(int[] size, int[] corners) {
        if (size == null) {
            return null;
        }
        if (corners == null || corners.length < 8) {
            // The default order TL, TR, BR, BL gives (0,0), (w,0), (w,h), (0,h).
            corners = new int[]{0, 0, size[0], 0, size[0], size[1], 0, size[1]};
        }
        float[] bounds = new float[8];
        for (int i = 0; i < 8; i++) {
            // Even indexes are x values and clamp to the width; odd ones are y values and clamp to
            // the height. With size {100, 50}, an x of 120 becomes 100 and a y of -5 becomes 0.
            bounds[i] = Math.max(0, Math.min(corners[i], size[i % 2]));
        }
        return bounds;
    }

    /**
     * Decodes the image subsampled by a power of two until it is at most maxWidth wide and maxPixels
     * in area, and rewrites region (x,y pairs in the file's pixels) in place to the decoded pixels.
     */
    public static Bitmap decodeTrimBitmap(String path, int maxWidth, int maxPixels, Bitmap.Config config, boolean mutable, int[] region) {
        int[] size = getImageSize(path);
        if (size == null) {
            return null;
        }
        int sample = 1;
        // Example: a 4000 x 3000 file with maxWidth 1500 and maxPixels 2,000,000 tries 1 and 2,
        // which are too wide. 4 gives 1000 x 750 = 750,000 pixels, so sample is 4. The long keeps
        // the product from overflowing int.
        while (size[0] / sample > maxWidth || (long) (size[0] / sample) * (size[1] / sample) > maxPixels) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = config;
        options.inMutable = mutable;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null && region != null) {
            // The scales come from the bitmap actually decoded, not from sample, so they match
            // whatever size the decoder produced. In the example above, an x of 2000 becomes 500.
            float scaleX = bitmap.getWidth() / (float) size[0];
            float scaleY = bitmap.getHeight() / (float) size[1];
            for (int i = 0; i < region.length; i++) {
                // The cast drops the fraction. region stays untouched when decoding fails.
                region[i] = (int) (region[i] * (i % 2 == 0 ? scaleX : scaleY));
            }
        }
        return bitmap;
    }

    public static Bitmap decodeBitmap(byte[] data) {
        // data must not be null. Bytes that cannot be decoded give null.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Turns a picture from camera cameraId upright by the camera's sensor orientation; the source is
     * recycled when a new bitmap is made. An unknown camera leaves the bitmap as it is.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            // The platform throws for a camera id it does not know.
            Camera.getCameraInfo(cameraId, info);
        } catch (RuntimeException e) {
            LogUtil.logError("rotateBitmap " + e);
            return bitmap;
        }
        // An orientation of 0, or any multiple of 360, returns the same object without a copy.
        if (info.orientation % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(info.orientation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may return the source itself when nothing changes, and recycling it then
        // would destroy the result.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    public static void recycleBitmap(Bitmap bitmap) {
        // Skips null and bitmaps already recycled, so calling it twice does nothing more.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
