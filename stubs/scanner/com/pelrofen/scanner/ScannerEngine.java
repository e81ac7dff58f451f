// Stand-in for the scanner SDK's native ScannerEngine: quad checks, edge snapping, perspective trim, enhancement and progress frames on android.graphics.
package com.pelrofen.scanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ScannerEngine {

    /** Engine progress: step 0 / 4 = start / end of an image stage, 3 = dewarp progress. Returning false stops the work. */
    public interface ScannerProcessListener {
        boolean onProcess(int currentStep, int percent);
    }

    private static final AtomicInteger nextContext = new AtomicInteger(1);
    private static final Map<Integer, ScannerProcessListener> listeners = new ConcurrentHashMap<>();

    public static int initThreadContext() {
        return nextContext.getAndIncrement();
    }

    public static void destroyThreadContext(int context) {
        listeners.remove(context);
    }

    public static void setProcessListener(int context, ScannerProcessListener listener) {
        if (listener == null) {
            listeners.remove(context);
        } else {
            listeners.put(context, listener);
        }
    }

    /** 1 when the quad is convex, lies in the width x height image (1 % + 2 px slack) and covers at least 1 % of it, else 0. */
    public static int isValidRect(int[] region, int width, int height) {
        if (region == null || region.length < 8 || width <= 0 || height <= 0) {
            return 0;
        }
        float slack = 2 + Math.max(width, height) / 100f;
        for (int i = 0; i < 8; i += 2) {
            if (region[i] < -slack || region[i] > width + slack || region[i + 1] < -slack || region[i + 1] > height + slack) {
                return 0;
            }
        }
        return isConvex(region) && Math.abs(area(region)) >= width * (double) height / 100 ? 1 : 0;
    }

    /** Output size {w, h} of the straightened quad (longer of each pair of opposite sides), or null when it cannot be dewarped. */
    public static int[] nativeDewarpImagePlaneForSize(int context, int width, int height, int[] region) {
        if (isValidRect(region, width, height) == 0) {
            return null;
        }
        double w = Math.max(dist(region, 0, 1), dist(region, 3, 2));
        double h = Math.max(dist(region, 0, 3), dist(region, 1, 2));
        return new int[] { (int) Math.max(1, Math.round(w)), (int) Math.max(1, Math.round(h)) };
    }

    /**
     * Moves the quad side nearest to the touch point in parallel through that point; its two corners slide along the
     * neighbouring sides. Returns the side index (0 top .. 3 left in TL, TR, BR, BL order), or -1 when it cannot.
     */
    public static int adjustBound(int[] border, int[] point, int[] newBorder, int flag) {
        int side = -1;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            double d = segmentDist(point[0], point[1], border, i, (i + 1) % 4);
            if (d < best) {
                best = d;
                side = i;
            }
        }
        int a = side, b = (side + 1) % 4;
        double dx = border[2 * b] - border[2 * a], dy = border[2 * b + 1] - border[2 * a + 1];
        double[] pa = intersect(point[0], point[1], dx, dy, border, (side + 3) % 4, a);
        double[] pb = intersect(point[0], point[1], dx, dy, border, b, (side + 2) % 4);
        if (pa == null || pb == null) {
            return -1;
        }
        int[] out = border.clone();
        out[2 * a] = (int) Math.round(pa[0]);
        out[2 * a + 1] = (int) Math.round(pa[1]);
        out[2 * b] = (int) Math.round(pb[0]);
        out[2 * b + 1] = (int) Math.round(pb[1]);
        if (!isConvex(out)) {
            return -1;
        }
        System.arraycopy(out, 0, newBorder, 0, 8);
        return side;
    }

    /**
     * Perspective cut of the quad in src, drawn into dst centred at the dewarped aspect (the rest white), in ten bands
     * reported to the context's listener. Returns 0, or -1 when the quad cannot be dewarped or the listener stops it.
     */
    public static int trimBitmap(int context, Bitmap src, int[] region, Bitmap dst, int scaleWidth, int scaleHeight) {
        int[] size = nativeDewarpImagePlaneForSize(context, src.getWidth(), src.getHeight(), region);
        if (size == null || dst == null || !dst.isMutable()) {
            return -1;
        }
        ScannerProcessListener listener = listeners.get(context);
        if (listener != null && !listener.onProcess(0, 0)) {
            return -1;
        }
        float scale = Math.min(dst.getWidth() / (float) size[0], dst.getHeight() / (float) size[1]);
        float w = size[0] * scale, h = size[1] * scale;
        float l = (dst.getWidth() - w) / 2, t = (dst.getHeight() - h) / 2;
        float[] from = new float[8];
        for (int i = 0; i < 8; i++) {
            from[i] = region[i];
        }
        Matrix m = new Matrix();
        m.setPolyToPoly(from, 0, new float[] { l, t, l + w, t, l + w, t + h, l, t + h }, 0, 4);
        Canvas canvas = new Canvas(dst);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        for (int band = 0; band < 10; band++) {
            canvas.save();
            canvas.clipRect(l, t + h * band / 10, l + w, t + h * (band + 1) / 10);
            canvas.drawBitmap(src, m, paint);
            canvas.restore();
            if (listener != null && !listener.onProcess(3, band * 10)) {
                return -1;
            }
        }
        if (listener != null) {
            listener.onProcess(4, 100);
        }
        return 0;
    }

    /** Progress frame: src with the outside of the quad dimmed and a scan line swept down the quad to percent / total. */
    public static void drawDewarpProgressImage(int context, Bitmap src, int[] region, Bitmap dst, int percent, int total) {
        Canvas canvas = new Canvas(dst);
        if (src != dst) {
            canvas.drawBitmap(src, 0, 0, null);
        }
        float f = total > 0 ? Math.min(1f, Math.max(0f, percent / (float) total)) : 1f;
        Path quad = new Path();
        quad.moveTo(region[0], region[1]);
        for (int i = 2; i < 8; i += 2) {
            quad.lineTo(region[i], region[i + 1]);
        }
        quad.close();
        Path outside = new Path(quad);
        outside.addRect(0, 0, dst.getWidth(), dst.getHeight(), Path.Direction.CW);
        outside.setFillType(Path.FillType.EVEN_ODD);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0x99000000);
        canvas.drawPath(outside, paint);
        float lx = region[0] + (region[6] - region[0]) * f, ly = region[1] + (region[7] - region[1]) * f;
        float rx = region[2] + (region[4] - region[2]) * f, ry = region[3] + (region[5] - region[3]) * f;
        Path done = new Path();
        done.moveTo(region[0], region[1]);
        done.lineTo(region[2], region[3]);
        done.lineTo(rx, ry);
        done.lineTo(lx, ly);
        done.close();
        paint.setColor(0x405F95F5);
        canvas.drawPath(done, paint);
        paint.setColor(0xFF5F95F5);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, dst.getWidth() / 200f));
        canvas.drawPath(quad, paint);
        canvas.drawLine(lx, ly, rx, ry, paint);
    }

    /** In place: 10 grayscale, 15 brighten, 16 black & white (Otsu), 17 enhance (levels stretched so the paper turns white). Other modes change nothing. */
    public static void enhanceImage(int context, Bitmap bitmap, int mode) {
        if ((mode != 10 && mode != 15 && mode != 16 && mode != 17) || bitmap == null || !bitmap.isMutable()) {
            return;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int[] hist = new int[256];
        for (int p : px) {
            hist[luma(p)]++;
        }
        int[] lut = new int[256];
        int lo = percentile(hist, px.length, 0.02), hi = Math.max(lo + 1, percentile(hist, px.length, 0.90));
        int threshold = otsu(hist, px.length);
        for (int v = 0; v < 256; v++) {
            lut[v] = mode == 15 ? clamp(v * 1.15 + 30) : mode == 17 ? clamp((v - lo) * 255.0 / (hi - lo)) : v;
        }
        for (int i = 0; i < px.length; i++) {
            int p = px[i], y = luma(p);
            if (mode == 10) {
                px[i] = (p & 0xFF000000) | y << 16 | y << 8 | y;
            } else if (mode == 16) {
                px[i] = y > threshold ? 0xFFFFFFFF : 0xFF000000;
            } else {
                px[i] = (p & 0xFF000000) | lut[(p >> 16) & 0xFF] << 16 | lut[(p >> 8) & 0xFF] << 8 | lut[p & 0xFF];
            }
        }
        bitmap.setPixels(px, 0, w, 0, 0, w, h);
    }

    static int luma(int p) {
        return (((p >> 16) & 0xFF) * 77 + ((p >> 8) & 0xFF) * 150 + (p & 0xFF) * 29) >> 8;
    }

    /** Otsu's threshold of a 256-bin histogram: values above it are the light class. */
    static int otsu(int[] hist, int total) {
        double sum = 0;
        for (int i = 0; i < 256; i++) {
            sum += i * (double) hist[i];
        }
        double sumB = 0, best = -1;
        int wB = 0, threshold = 0;
        for (int t = 0; t < 256; t++) {
            wB += hist[t];
            int wF = total - wB;
            if (wB == 0) {
                continue;
            }
            if (wF == 0) {
                break;
            }
            sumB += t * (double) hist[t];
            double diff = sumB / wB - (sum - sumB) / wF;
            double between = (double) wB * wF * diff * diff;
            if (between > best) {
                best = between;
                threshold = t;
            }
        }
        return threshold;
    }

    private static int percentile(int[] hist, int total, double fraction) {
        long count = 0;
        for (int v = 0; v < 256; v++) {
            count += hist[v];
            if (count >= total * fraction) {
                return v;
            }
        }
        return 255;
    }

    private static int clamp(double v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) v;
    }

    private static boolean isConvex(int[] r) {
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            int a = 2 * i, b = (a + 2) % 8, c = (a + 4) % 8;
            long cross = (long) (r[b] - r[a]) * (r[c + 1] - r[b + 1]) - (long) (r[b + 1] - r[a + 1]) * (r[c] - r[b]);
            if (cross == 0 || (sign != 0 && Long.signum(cross) != sign)) {
                return false;
            }
            sign = Long.signum(cross);
        }
        return true;
    }

    private static double area(int[] r) {
        double s = 0;
        for (int i = 0; i < 8; i += 2) {
            s += (double) r[i] * r[(i + 3) % 8] - (double) r[(i + 2) % 8] * r[i + 1];
        }
        return s / 2;
    }

    private static double dist(int[] r, int i, int j) {
        return Math.hypot(r[2 * i] - r[2 * j], r[2 * i + 1] - r[2 * j + 1]);
    }

    private static double segmentDist(double x, double y, int[] r, int i, int j) {
        double ax = r[2 * i], ay = r[2 * i + 1], dx = r[2 * j] - ax, dy = r[2 * j + 1] - ay;
        double len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy) / len));
        return Math.hypot(x - ax - t * dx, y - ay - t * dy);
    }

    /** Where the line through (x, y) along (dx, dy) meets the line through corners i and j; null when parallel. */
    private static double[] intersect(double x, double y, double dx, double dy, int[] r, int i, int j) {
        double ex = r[2 * j] - r[2 * i], ey = r[2 * j + 1] - r[2 * i + 1];
        double cross = dx * ey - dy * ex;
        if (Math.abs(cross) < 1e-6) {
            return null;
        }
        double t = ((r[2 * i] - x) * ey - (r[2 * i + 1] - y) * ex) / cross;
        return new double[] { x + t * dx, y + t * dy };
    }
}
