/* Stands in for the native card engine (libBCREngine.so): image decoding, card-edge detection, perspective cut, rotate and scale. */
#include <math.h>
#include <string.h>
#include <strings.h>
#include "bcrengine.h"

#define MAX_SIDE 512
#define MAX_QUADS 16

typedef struct { float pt[8]; double area; } Quad;

/* any depth, alpha blended over white, to 32 bpp RGB; takes pix */
static PIX *to_rgb(PIX *pix)
{
    PIX *p, *rgb;
    if (!pix)
        return NULL;
    p = pixRemoveAlpha(pix);
    rgb = pixConvertTo32(p);
    pixDestroy(&p);
    pixDestroy(&pix);
    return rgb;
}

PIX *bcr_read_file(const char *path)
{
    return to_rgb(pixRead(path));
}

static PIX *read_bytes(JNIEnv *env, jbyteArray data)
{
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    PIX *pix = pixReadMem((const l_uint8 *)b, n);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return to_rgb(pix);
}

/* PNG when the path ends in .png, JPEG of the given quality otherwise */
static int bcr_write(const char *path, PIX *pix, int quality)
{
    const char *dot = strrchr(path, '.');
    if (dot && strcasecmp(dot, ".png") == 0)
        return pixWrite(path, pix, IFF_PNG) ? -1 : 0;
    return pixWriteJpeg(path, pix, quality, 0) ? -1 : 0;
}

/* 8 bpp luminance, at most MAX_SIDE on its long side; *scale = small size / input size */
static PIX *small_gray(PIX *rgb, float *scale)
{
    int w = pixGetWidth(rgb), h = pixGetHeight(rgb), m = w > h ? w : h;
    PIX *g = pixConvertRGBToLuminance(rgb), *s;
    *scale = m > MAX_SIDE ? (float)MAX_SIDE / m : 1.0f;
    if (*scale >= 1.0f)
        return g;
    s = pixScaleAreaMap(g, *scale, *scale);
    pixDestroy(&g);
    return s;
}

/* the Y plane of an NV21 frame, sampled every k-th pixel */
static PIX *small_gray_nv21(const jbyte *y, int w, int h, float *scale)
{
    int m = w > h ? w : h, k = (m + MAX_SIDE - 1) / MAX_SIDE, sw = w / k, sh = h / k, i, j;
    PIX *g = pixCreate(sw, sh, 8);
    for (i = 0; i < sh; i++) {
        l_uint32 *line = pixGetData(g) + i * pixGetWpl(g);
        for (j = 0; j < sw; j++)
            SET_DATA_BYTE(line, j, (l_uint8)y[(size_t)i * k * w + (size_t)j * k]);
    }
    *scale = 1.0f / k;
    return g;
}

/* Otsu threshold, with the mean grey of the dark and the light class */
static int otsu(PIX *g, double *lo, double *hi)
{
    int w = pixGetWidth(g), h = pixGetHeight(g), wpl = pixGetWpl(g), i, j, t = 0;
    double hist[256] = {0}, n = (double)w * h, sum = 0, w0 = 0, s0 = 0, best = -1;
    for (i = 0; i < h; i++) {
        l_uint32 *line = pixGetData(g) + i * wpl;
        for (j = 0; j < w; j++)
            hist[GET_DATA_BYTE(line, j)]++;
    }
    for (i = 0; i < 256; i++)
        sum += i * hist[i];
    for (i = 0; i < 255; i++) {
        double m0, m1, v;
        w0 += hist[i];
        s0 += i * hist[i];
        if (w0 == 0 || w0 == n)
            continue;
        m0 = s0 / w0;
        m1 = (sum - s0) / (n - w0);
        v = w0 * (n - w0) * (m1 - m0) * (m1 - m0);
        if (v > best) {
            best = v;
            t = i;
            *lo = m0;
            *hi = m1;
        }
    }
    return t;
}

/* corners of one component: the extremes of x+y and x-y give TL, TR, BR, BL */
static void component_quad(PIX *c, int bx, int by, Quad *q)
{
    int w = pixGetWidth(c), h = pixGetHeight(c), wpl = pixGetWpl(c), x, y, i;
    int smin = 1 << 30, smax = -(1 << 30), dmin = 1 << 30, dmax = -(1 << 30);
    for (y = 0; y < h; y++) {
        l_uint32 *line = pixGetData(c) + y * wpl;
        for (x = 0; x < w; x++) {
            int X = x + bx, Y = y + by;
            if (!GET_DATA_BIT(line, x))
                continue;
            if (X + Y < smin) { smin = X + Y; q->pt[0] = X; q->pt[1] = Y; }
            if (X - Y > dmax) { dmax = X - Y; q->pt[2] = X + 1; q->pt[3] = Y; }
            if (X + Y > smax) { smax = X + Y; q->pt[4] = X + 1; q->pt[5] = Y + 1; }
            if (X - Y < dmin) { dmin = X - Y; q->pt[6] = X; q->pt[7] = Y + 1; }
        }
    }
    q->area = 0;
    for (i = 0; i < 4; i++) {
        int k = (i + 1) % 4;
        q->area += q->pt[2 * i] * q->pt[2 * k + 1] - q->pt[2 * k] * q->pt[2 * i + 1];
    }
    q->area = fabs(q->area) / 2;
}

/* light cards on a darker ground: Otsu threshold, opening, connected components, and each
   large, well-filled component's quad; biggest first, corners in input pixels */
static int find_cards(PIX *g, float scale, int in_w, int in_h, jint *out, int max)
{
    double lo = 0, hi = 0;
    int t = otsu(g, &lo, &hi), w = pixGetWidth(g), h = pixGetHeight(g), n = 0, i, j;
    PIX *b;
    PIXA *pixa = NULL;
    BOXA *boxa;
    Quad q[MAX_QUADS], tmp;
    if (hi - lo < 40)
        return 0;
    b = pixThresholdToBinary(g, t + 1);
    pixInvert(b, b);
    pixOpenBrick(b, b, 5, 5);
    boxa = pixConnComp(b, &pixa, 8);
    for (i = 0; i < pixaGetCount(pixa) && n < MAX_QUADS; i++) {
        l_int32 bx, by, bw, bh, cnt;
        PIX *c = pixaGetPix(pixa, i, L_CLONE);
        boxaGetBoxGeometry(boxa, i, &bx, &by, &bw, &bh);
        pixCountPixels(c, &cnt, NULL);
        if (cnt >= 0.02 * w * h) {
            component_quad(c, bx, by, &q[n]);
            if (cnt >= 0.6 * q[n].area)
                n++;
        }
        pixDestroy(&c);
    }
    for (i = 1; i < n; i++)
        for (j = i; j > 0 && q[j].area > q[j - 1].area; j--) {
            tmp = q[j]; q[j] = q[j - 1]; q[j - 1] = tmp;
        }
    if (n > max)
        n = max;
    for (i = 0; i < n; i++)
        for (j = 0; j < 8; j++) {
            int v = (int)(q[i].pt[j] / scale + 0.5f), limit = (j % 2 ? in_h : in_w) - 1;
            out[8 * i + j] = v < limit ? v : limit;
        }
    boxaDestroy(&boxa);
    pixaDestroy(&pixa);
    pixDestroy(&b);
    return n;
}

JNIEXPORT jint JNICALL Java_com_pelrofen_nativelib_BCREngine_DetectCardEdgeArray(JNIEnv *env, jclass cls,
        jbyteArray data, jint w, jint h, jintArray result, jint format)
{
    jint out[80];
    float scale;
    int n, max = (*env)->GetArrayLength(env, result) / 8;
    PIX *g;
    if (max > 10)
        max = 10;
    if (format == 0) {
        jbyte *y;
        if ((*env)->GetArrayLength(env, data) < w * h)
            return OCR_ERROR_BADINPUTDATA;
        y = (*env)->GetByteArrayElements(env, data, NULL);
        g = small_gray_nv21(y, w, h, &scale);
        (*env)->ReleaseByteArrayElements(env, data, y, JNI_ABORT);
    } else {
        PIX *rgb = read_bytes(env, data);
        if (!rgb)
            return OCR_ERROR_BADINPUTDATA;
        g = small_gray(rgb, &scale);
        w = pixGetWidth(rgb);
        h = pixGetHeight(rgb);
        pixDestroy(&rgb);
    }
    n = find_cards(g, scale, w, h, out, max);
    pixDestroy(&g);
    (*env)->SetIntArrayRegion(env, result, 0, n * 8, out);
    return n;
}

/* the four corners reordered TL, TR, BR, BL */
static void order_corners(const float *c, float *o)
{
    int i, k[4] = {0, 0, 0, 0};
    for (i = 1; i < 4; i++) {
        float s = c[2 * i] + c[2 * i + 1], d = c[2 * i] - c[2 * i + 1];
        if (s < c[2 * k[0]] + c[2 * k[0] + 1]) k[0] = i;
        if (d > c[2 * k[1]] - c[2 * k[1] + 1]) k[1] = i;
        if (s > c[2 * k[2]] + c[2 * k[2] + 1]) k[2] = i;
        if (d < c[2 * k[3]] - c[2 * k[3] + 1]) k[3] = i;
    }
    for (i = 0; i < 4; i++) {
        o[2 * i] = c[2 * k[i]];
        o[2 * i + 1] = c[2 * k[i] + 1];
    }
}

/* perspective cut of the quad c (TL, TR, BR, BL) to an upright rectangle */
static PIX *warp(PIX *src, const float *c)
{
    double wt = hypot(c[2] - c[0], c[3] - c[1]), wb = hypot(c[4] - c[6], c[5] - c[7]);
    double hl = hypot(c[6] - c[0], c[7] - c[1]), hr = hypot(c[4] - c[2], c[5] - c[3]);
    int W = (int)(fmax(wt, wb) + 0.5), H = (int)(fmax(hl, hr) + 0.5), i, x, y;
    int sw = pixGetWidth(src), sh = pixGetHeight(src), wpls = pixGetWpl(src), wpld;
    PTA *pd, *ps;
    PIX *dst;
    l_float32 *vc = NULL;
    if (W < 2 || H < 2)
        return NULL;
    pd = ptaCreate(4);
    ps = ptaCreate(4);
    ptaAddPt(pd, 0, 0); ptaAddPt(pd, W - 1, 0); ptaAddPt(pd, W - 1, H - 1); ptaAddPt(pd, 0, H - 1);
    for (i = 0; i < 4; i++)
        ptaAddPt(ps, c[2 * i], c[2 * i + 1]);
    getProjectiveXformCoeffs(pd, ps, &vc);
    dst = pixCreate(W, H, 32);
    wpld = pixGetWpl(dst);
    for (y = 0; y < H; y++)
        for (x = 0; x < W; x++) {
            float den = vc[6] * x + vc[7] * y + 1;
            linearInterpolatePixelColor(pixGetData(src), wpls, sw, sh, (vc[0] * x + vc[1] * y + vc[2]) / den,
                    (vc[3] * x + vc[4] * y + vc[5]) / den, 0xffffff00, pixGetData(dst) + y * wpld + x);
        }
    LEPT_FREE(vc);
    ptaDestroy(&pd);
    ptaDestroy(&ps);
    return dst;
}

JNIEXPORT jint JNICALL Java_com_pelrofen_nativelib_BCREngine_ImageProcessDataWithBorder(JNIEnv *env, jclass cls,
        jbyteArray data, jstring savePath, jintArray border)
{
    PIX *src = read_bytes(env, data), *dst;
    jint b[8];
    float c[8], o[8];
    const char *path;
    int i, ret = -6;
    if (!src)
        return OCR_ERROR_BADINPUTDATA;
    (*env)->GetIntArrayRegion(env, border, 0, 8, b);
    for (i = 0; i < 8; i++)
        c[i] = b[i];
    order_corners(c, o);
    dst = warp(src, o);
    path = (*env)->GetStringUTFChars(env, savePath, NULL);
    if (dst)
        ret = bcr_write(path, dst, 95);
    (*env)->ReleaseStringUTFChars(env, savePath, path);
    pixDestroy(&dst);
    pixDestroy(&src);
    return ret;
}

/* the card image re-encoded as it is, so positions found on it stay valid */
JNIEXPORT jint JNICALL Java_com_pelrofen_nativelib_BCREngine_ImageProcess(JNIEnv *env, jclass cls,
        jstring dataPath, jstring savePath)
{
    const char *in = (*env)->GetStringUTFChars(env, dataPath, NULL);
    const char *out = (*env)->GetStringUTFChars(env, savePath, NULL);
    PIX *pix = bcr_read_file(in);
    int ret = pix ? bcr_write(out, pix, 95) : OCR_ERROR_BADINPUTDATA;
    pixDestroy(&pix);
    (*env)->ReleaseStringUTFChars(env, dataPath, in);
    (*env)->ReleaseStringUTFChars(env, savePath, out);
    return ret;
}

/* rotates clockwise by rotate degrees (a multiple of 90; 360 = none), scales, writes at quality */
JNIEXPORT jint JNICALL Java_com_pelrofen_nativelib_BCREngine_ScaleImage(JNIEnv *env, jclass cls,
        jstring inputPath, jint rotate, jfloat scale, jint quality, jstring outPath)
{
    const char *in = (*env)->GetStringUTFChars(env, inputPath, NULL);
    const char *out = (*env)->GetStringUTFChars(env, outPath, NULL);
    PIX *pix = bcr_read_file(in), *r;
    int ret = OCR_ERROR_BADINPUTDATA, quads = ((rotate + 45) / 90 % 4 + 4) % 4;
    if (pix) {
        r = quads ? pixRotateOrth(pix, quads) : pixClone(pix);
        if (scale > 0 && fabsf(scale - 1) > 0.001f) {
            PIX *s = pixScale(r, scale, scale);
            pixDestroy(&r);
            r = s;
        }
        ret = bcr_write(out, r, quality);
        pixDestroy(&r);
        pixDestroy(&pix);
    }
    (*env)->ReleaseStringUTFChars(env, inputPath, in);
    (*env)->ReleaseStringUTFChars(env, outPath, out);
    return ret;
}

/* the file's image format (leptonica's IFF_* code), or -1 */
JNIEXPORT jint JNICALL Java_com_pelrofen_nativelib_BCREngine_DetectImagePathType(JNIEnv *env, jclass cls, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    l_int32 format = -1;
    if (findFileFormat(p, &format))
        format = -1;
    (*env)->ReleaseStringUTFChars(env, path, p);
    return format;
}
