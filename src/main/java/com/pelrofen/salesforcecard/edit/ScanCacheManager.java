/*
 * Keeps one process-wide switch and path for writing debug images of the crop pipeline. A caller
 * names the current step with setCurrentStep, and producers such as ThumbnailGenerator then ask
 * getStepFile where to save. When caching is off they get null and skip the dump.
 */
package com.pelrofen.salesforcecard.edit;

import android.content.Context;

import java.io.File;

/**
 * Debug dump of the crop screen's intermediate images, one file per named step under getCachePath(). Off by default.
 */
public class ScanCacheManager {
    /**
     * Built from the first Context passed to getInstance; later calls return the same object.
     */
    private static ScanCacheManager instance;
    private final String cachePath;
    private boolean cacheEnabled;
    /**
     * Used as the file name until setCurrentStep is called; the same step name overwrites the same
     * file.
     */
    private String currentStep = "step";

    private ScanCacheManager(Context context) {
        cachePath = new File(context.getExternalFilesDir(null), "scan_cache").getAbsolutePath();
    }

    public static synchronized ScanCacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScanCacheManager(context);
        }
        return instance;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public String getCachePath() {
        return cachePath;
    }

    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public void setCurrentStep(String step) {
        currentStep = step;
    }

    /** The file the current step's image is dumped to, or null while caching is off. */
    public String getStepFile() {
        if (!cacheEnabled) {
            return null;
        }
        // The directory is created on every call, so clearing it between dumps is harmless. For
        // step "step" the result is <cachePath>/step.jpg.
        new File(cachePath).mkdirs();
        return cachePath + File.separator + currentStep + ".jpg";
    }
}
