/*
 * Picks the camera's preview size, picture size and focus mode from the values the opened camera
 * reports, holds them, and writes them back together with a display orientation that matches the
 * current screen rotation. initDefaults must run on an open camera before applyParameters, and
 * saveCameraId must be called first so that applyParameters looks up that camera's mounting. Until
 * then every choice is null, and the camera keeps its own defaults. getFocusMode and
 * isAutoFocusSupported let callers decide whether they must request focus themselves.
 */
package com.pelrofen.salesforcecard.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.WindowManager;

import java.util.List;

/**
 * The camera id and the parameters CameraController applies: preview and picture size, focus mode
 * and the display orientation of the portrait screen.
 */
public class CameraSettings {
    // Every preview frame goes through edge detection, so larger previews are not used.
    private static final int MAX_PREVIEW_AREA = 1920 * 1080;

    private final Context context;
    /**
     * Defaults to 0 until saveCameraId runs. applyParameters passes it to Camera.getCameraInfo to
     * learn the sensor's facing and mounting angle.
     */
    private int cameraId;
    /**
     * Null before initDefaults, or when the camera lists no preview size within MAX_PREVIEW_AREA.
     * applyParameters then leaves the camera's own preview size in place.
     */
    private Camera.Size previewSize;
    private Camera.Size pictureSize;
    private String focusMode;

    public CameraSettings(Context context) {
        this.context = context;
    }

    public void saveCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public int getCameraId() {
        return cameraId;
    }

    /**
     * Picks the largest preview up to 1080p and the largest picture no bigger than it, so the
     * photo has the preview's size wherever the camera offers that. Continuous focus is preferred;
     * plain auto focus is driven by the fragment's own focus loop.
     */
    public void initDefaults(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        previewSize = findLargestSize(parameters.getSupportedPreviewSizes(), MAX_PREVIEW_AREA);
        if (previewSize != null) {
            // The preview's area caps the picture's area; for example, a 1920x1080 preview allows
            // pictures up to 2,073,600 pixels. When previewSize is null this step is skipped, and
            // pictureSize keeps whatever an earlier call chose.
            pictureSize = findLargestSize(parameters.getSupportedPictureSizes(), previewSize.width * previewSize.height);
        }
        // The order of the wanted values is the order of preference. focusMode is null when the
        // camera supports neither mode.
        focusMode = findSupportedValue(parameters.getSupportedFocusModes(),
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                Camera.Parameters.FOCUS_MODE_AUTO);
    }

    public void applyParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }
        if (focusMode != null) {
            parameters.setFocusMode(focusMode);
        }
        // The parameters are set before the orientation, which is computed separately from
        // CameraInfo rather than from the parameters.
        camera.setParameters(parameters);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // getRotation returns a Surface.ROTATION_* index from 0 to 3, so degrees is 0, 90, 180 or
        // 270.
        int degrees = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: for a sensor mounted at 270 with the display at 0, the result is (360
            // - 270 % 360) % 360 = 90.
            camera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
        } else {
            // Back camera: a sensor mounted at 90 gives 90 with the display at 0, and (90 - 90 +
            // 360) % 360 = 0 with the display at 90.
            camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
        }
    }

    public String getFocusMode() {
        return focusMode;
    }

    /**
     * True when the chosen mode is plain auto focus, which only focuses when asked to.
     */
    public boolean isAutoFocusSupported() {
        // Also false when focusMode is null, that is, before initDefaults or when no wanted mode
        // was supported.
        return Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode);
    }

    /**
     * Returns the first wanted value the camera supports, or null when it supports none of them.
     */
    public static String findSupportedValue(List<String> supported, String... wanted) {
        if (supported != null) {
            for (String value : wanted) {
                if (supported.contains(value)) {
                    return value;
                }
            }
        }
        return null;
    }

    private static Camera.Size findLargestSize(List<Camera.Size> sizes, int maxArea) {
        Camera.Size largest = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                int area = size.width * size.height;
                // Only a strictly larger area replaces the current choice, so of two sizes with
                // equal area the first listed one wins; sizes over maxArea are never taken.
                if (area <= maxArea && (largest == null || area > largest.width * largest.height)) {
                    largest = size;
                }
            }
        }
        return largest;
    }
}
