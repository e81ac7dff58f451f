/*
 * Straightens the thumbnail image in place. It decodes the file at thumbPath, trims it to the
 * given quad in the engine context that was set beforehand, and saves the result over the same
 * path, plus a debug copy when ScanCacheManager caching is on. setImagePaths and setEngineContext
 * must be called before dewarp; sourcePath is only used for logging.
 */
package com.pelrofen.salesforcecard.edit;

import android.content.Context;

import com.pelrofen.salesforcecard.util.LogUtil;
import com.pelrofen.scanner.ScannerEngine;
import com.pelrofen.scanner.ScannerSDK;

/**
 * Dewarps the crop screen's thumbnail (the decoded source saved at thumbPath) in the shared engine context, so the
 * engine reports its progress to the listener that CropFragment sets on that context, and writes the straightened
 * thumbnail back.
 */
public class ThumbnailGenerator {
    private static ThumbnailGenerator instance;
    private final Context context;
    private ScannerSDK scannerSdk;
    private String sourcePath;
    private String thumbPath;
    private int engineContext;

    private ThumbnailGenerator(Context context) {
        this.context = context;
    }

    /** listener: unused, as CropFragment sets its own on the engine context around each dewarp. */
    public static synchronized ThumbnailGenerator getInstance(Context context,
            ScannerEngine.ScannerProcessListener listener, ScannerSDK scannerSdk) {
        if (instance == null) {
            instance = new ThumbnailGenerator(context);
        }
        // The SDK is replaced on every getInstance call, while the Context is kept from the first
        // call until release.
        instance.scannerSdk = scannerSdk;
        return instance;
    }

    public void setImagePaths(String sourcePath, String thumbPath) {
        this.sourcePath = sourcePath;
        this.thumbPath = thumbPath;
    }

    public void setEngineContext(int engineContext) {
        this.engineContext = engineContext;
    }

    /** region: the quad (TL, TR, BR, BL) in thumbnail pixels. */
    public void dewarp(int[] region) {
        // A zero handle means the file could not be decoded, and nothing is written.
        int image = scannerSdk.decodeImageS(thumbPath);
        if (image == 0) {
            LogUtil.logError("dewarp: cannot decode " + thumbPath);
            return;
        }
        // Only a zero result from trimImage leads to saving, so on any other result the thumbnail
        // file is left untouched.
        if (scannerSdk.trimImage(engineContext, image, region, 0) == 0) {
            scannerSdk.saveImage(image, thumbPath, 100);
            String dump = ScanCacheManager.getInstance(context).getStepFile();
            if (dump != null) {
                scannerSdk.saveImage(image, dump, 100);
            }
        }
        // The decoded image is released on both the trimmed and the untrimmed path.
        scannerSdk.releaseImage(image);
        LogUtil.logDebug("dewarp thumbnail of " + sourcePath + " -> " + thumbPath);
    }

    public static synchronized void release() {
        // Clearing the singleton makes the next getInstance build a fresh instance with its new
        // Context.
        instance = null;
    }
}
