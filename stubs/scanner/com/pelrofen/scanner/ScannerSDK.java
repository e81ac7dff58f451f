// Stand-in for the scanner SDK's ScannerSDK: licence entry (always refused), image handles, border detection, trim, enhance and JPEG save.
package com.pelrofen.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ScannerSDK {

    /** The licence is refused with this code (key error). */
    public static final int INIT_KEY_ERROR = -1;
    private static final Map<Integer, Bitmap> images = new ConcurrentHashMap<>();
    private static final AtomicInteger nextImage = new AtomicInteger(1);

    /** The licence check. No key is valid for this stand-in, so every key is refused. */
    public int initSDK(Context context, String appKey) {
        return INIT_KEY_ERROR;
    }

    public int initThreadContext() {
        return ScannerEngine.initThreadContext();
    }

    public void destroyContext(int context) {
        ScannerEngine.destroyThreadContext(context);
    }

    /** Decodes the file at full size into a mutable bitmap; returns its handle, 0 on failure. */
    public int decodeImageS(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return 0;
        }
        int handle = nextImage.getAndIncrement();
        images.put(handle, bitmap);
        return handle;
    }

    /**
     * Corners TL, TR, BR, BL (x, y) in image pixels of the light card on a darker background: Otsu threshold of a
     * reduced copy, the largest light 4-connected area, its extreme points. Null when no area covers 2 % of the image.
     */
    public int[] detectBorder(int context, int image) {
        Bitmap bitmap = images.get(image);
        if (bitmap == null) {
            return null;
        }
        float s = Math.min(1f, 400f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        int w = Math.max(1, Math.round(bitmap.getWidth() * s)), h = Math.max(1, Math.round(bitmap.getHeight() * s));
        Bitmap small = s < 1f ? Bitmap.createScaledBitmap(bitmap, w, h, true) : bitmap;
        int n = w * h;
        int[] px = new int[n];
        small.getPixels(px, 0, w, 0, 0, w, h);
        if (small != bitmap) {
            small.recycle();
        }
        int[] hist = new int[256];
        for (int i = 0; i < n; i++) {
            px[i] = ScannerEngine.luma(px[i]);
            hist[px[i]]++;
        }
        int threshold = ScannerEngine.otsu(hist, n);
        int[] label = new int[n];
        int[] queue = new int[n];
        int best = 0, bestSize = 0, next = 0;
        for (int i = 0; i < n; i++) {
            if (px[i] <= threshold || label[i] != 0) {
                continue;
            }
            int head = 0, tail = 0;
            label[i] = ++next;
            queue[tail++] = i;
            while (head < tail) {
                int p = queue[head++], x = p % w;
                int[] around = { x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, p - w, p + w };
                for (int q : around) {
                    if (q >= 0 && q < n && label[q] == 0 && px[q] > threshold) {
                        label[q] = next;
                        queue[tail++] = q;
                    }
                }
            }
            if (tail > bestSize) {
                bestSize = tail;
                best = next;
            }
        }
        if (bestSize < n / 50) {
            return null;
        }
        // extremes: TL min(x+y), TR max(x-y), BR max(x+y), BL min(x-y)
        int[] corner = new int[4];
        int[] score = { Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE };
        for (int i = 0; i < n; i++) {
            if (label[i] != best) {
                continue;
            }
            int x = i % w, y = i / w;
            if (x + y < score[0]) { score[0] = x + y; corner[0] = i; }
            if (x - y > score[1]) { score[1] = x - y; corner[1] = i; }
            if (x + y > score[2]) { score[2] = x + y; corner[2] = i; }
            if (x - y < score[3]) { score[3] = x - y; corner[3] = i; }
        }
        int[] bounds = new int[8];
        for (int k = 0; k < 4; k++) {
            bounds[2 * k] = Math.min(bitmap.getWidth() - 1, Math.round((corner[k] % w + 0.5f) / s));
            bounds[2 * k + 1] = Math.min(bitmap.getHeight() - 1, Math.round((corner[k] / w + 0.5f) / s));
        }
        return bounds;
    }

    public void releaseImage(int image) {
        Bitmap bitmap = images.remove(image);
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /** Replaces the image by the perspective cut of the quad bounds (TL, TR, BR, BL); 0, or -1 when it cannot be cut. */
    public int trimImage(int context, int image, int[] bounds, int flag) {
        Bitmap src = images.get(image);
        int[] size = src == null ? null
                : ScannerEngine.nativeDewarpImagePlaneForSize(context, src.getWidth(), src.getHeight(), bounds);
        if (size == null) {
            return -1;
        }
        Bitmap dst = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        if (ScannerEngine.trimBitmap(context, src, bounds, dst, 1, 1) < 0) {
            dst.recycle();
            return -1;
        }
        images.put(image, dst);
        src.recycle();
        return 0;
    }

    public int enhanceImage(int context, int image, int mode) {
        Bitmap bitmap = images.get(image);
        if (bitmap == null) {
            return -1;
        }
        ScannerEngine.enhanceImage(context, bitmap, mode);
        return 0;
    }

    /** Writes the image as JPEG at the given quality; 0, or -1 on failure. */
    public int saveImage(int image, String path, int quality) {
        Bitmap bitmap = images.get(image);
        if (bitmap == null) {
            return -1;
        }
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out) ? 0 : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
