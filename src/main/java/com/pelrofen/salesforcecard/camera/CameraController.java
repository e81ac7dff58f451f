/*
 * Wraps the legacy android.hardware.Camera API: it picks and opens a device, attaches it to a
 * preview surface, applies stored settings, and offers torch, zoom, focus, preview and capture
 * controls. Only setPreviewDisplay fills the camera field, so it must run before startPreview,
 * focus, torch, zoom or takePicture; until then those calls do nothing. CameraSettings holds the
 * shared state: it stores the opened id, gets defaults once per controller and is applied on each
 * setPreviewDisplay. The previewing flag keeps preview starts and stops from repeating, and
 * release frees the device so a later setPreviewDisplay can open it again.
 */
package com.pelrofen.salesforcecard.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.pelrofen.salesforcecard.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraController {

    private Camera camera;
    private CameraSettings settings;
    /**
     * Set once and never cleared, even by release, so initDefaults runs only for the first camera
     * this controller attaches.
     */
    private boolean configured;
    private boolean previewing;

    public CameraController(Context context) {
        settings = new CameraSettings(context);
    }

    /**
     * Opens the camera with the given id, or the back facing camera when the id is negative.
     *
     * @param cameraId The device id of the camera to open.
     */
    public Camera openCamera(int cameraId) {
        // Select a camera if no explicit camera requested
        int cameraCount = Camera.getNumberOfCameras();
        if (cameraCount == 0) {
            return null;
        }

        boolean explicitRequest = cameraId >= 0;
        if (!explicitRequest) {
            // No explicit request for another camera,
            // open the back facing (primary) camera
            cameraId = 0;
            // Scans ids upward and stops at the first back-facing one; if none faces back,
            // cameraId ends equal to cameraCount.
            while (cameraId < cameraCount) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    break;
                }
                cameraId++;
            }
        }

        Camera newCamera = null;
        // An explicit id out of range yields null. With no explicit id and no back-facing camera,
        // camera 0 is opened but its id is not saved to settings.
        if (cameraId < cameraCount) {
            newCamera = Camera.open(cameraId);
            settings.saveCameraId(cameraId);
        } else if (!explicitRequest) {
            newCamera = Camera.open(0);
        }

        return newCamera;
    }

    public Camera openCamera() {
        return openCamera(-1);
    }

    public int getCameraId() {
        return settings.getCameraId();
    }

    public boolean isOpened() {
        return camera != null;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public void setPreviewDisplay(SurfaceHolder holder)
            throws IOException {
        if (camera == null) {
            // Opens the camera lazily, so the first preview attachment also picks the device.
            camera = openCamera();
        }
        if (camera == null) {
            throw new IOException();
        }
        camera.setPreviewDisplay(holder);

        if (!configured) {
            configured = true;
            settings.initDefaults(camera);
        }

        Camera.Parameters parameters = camera.getParameters();
        // Snapshots the current parameters before applying settings, so a rejected setting can be
        // rolled back to a known state.
        String parametersFlattened = parameters == null ? null : parameters.flatten(); // Save these, temporarily
        try {
            settings.applyParameters(camera);
        } catch (RuntimeException re) {
            // Restore the saved parameters and apply the settings once more;
            // a second failure is ignored and the camera stays open.
            if (parametersFlattened != null) {
                parameters = camera.getParameters();
                parameters.unflatten(parametersFlattened);
                try {
                    camera.setParameters(parameters);
                    settings.applyParameters(camera);
                } catch (RuntimeException re2) {
                }
            }
        }
    }

    public void applyFocusMode() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFocusMode(settings.getFocusMode());
            camera.setParameters(parameters);
        }
    }

    public boolean isAutoFocusSupported() {
        return settings.isAutoFocusSupported();
    }

    public void setPreviewCallback(Camera.PreviewCallback callback) {
        if (camera != null) {
            camera.setPreviewCallback(callback);
        }
    }

    public void setTorch(boolean newSetting) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            String flashMode;
            if (newSetting) {
                // Both the torch and on modes are passed to findSupportedValue; a null result
                // leaves the flash mode unchanged, though the parameters are still written back.
                flashMode = CameraSettings.findSupportedValue(supportedFlashModes,
                        Camera.Parameters.FLASH_MODE_TORCH,
                        Camera.Parameters.FLASH_MODE_ON);
            } else {
                flashMode = CameraSettings.findSupportedValue(supportedFlashModes,
                        Camera.Parameters.FLASH_MODE_OFF);
            }
            if (flashMode != null) {
                if (flashMode.equals(parameters.getFlashMode())) {
                    LogUtil.logError("Flash mode already set to " + flashMode);
                } else {
                    LogUtil.logError("Setting flash mode to " + flashMode);
                    parameters.setFlashMode(flashMode);
                }
            }
            camera.setParameters(parameters);
        }
    }

    /**
     * @param ratio the wanted zoom factor, matched against the supported zoom ratios
     */
    public void setZoom(double ratio) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported()) {
                // A null index means the device's zoom table can't be trusted, so the zoom is left
                // as it is.
                Integer cur = findZoomIndex(parameters, ratio);
                if (cur == null) {
                    return;
                }

                LogUtil.logError("zoom = " + parameters.getZoom() + " cur = " + cur);

                if (parameters.getZoom() != cur) {
                    parameters.setZoom(cur);
                }
                camera.setParameters(parameters);
            }
        }
    }

    /**
     * Android zoom ratios are in hundredths, so the wanted ratio is scaled by 100 and the closest
     * entry is chosen. For example, ratio 1.5 gives 150; with ratios [100, 150, 200], index 1
     * wins.
     */
    private Integer findZoomIndex(Camera.Parameters parameters, double ratio) {
        List<Integer> zoomRatios = parameters.getZoomRatios();
        int maxZoom = parameters.getMaxZoom();

        // The table must hold exactly maxZoom + 1 entries, one per zoom index, or the index found
        // would not match setZoom.
        if (zoomRatios == null || zoomRatios.isEmpty() || zoomRatios.size() != maxZoom + 1) {
            return null;
        }

        int i = 0;
        double diff = Double.POSITIVE_INFINITY;
        double value = ratio * 100;
        for (int j = 0; j < zoomRatios.size(); j++) {
            double d = zoomRatios.get(j);
            double newDiff = Math.abs(d - value);
            // A strict comparison means the lower index wins when two ratios are equally close.
            if (newDiff < diff) {
                i = j;
                diff = newDiff;
            }
        }

        return i;
    }


    public void startPreview() {
        // The flag keeps startPreview from being called twice on the device; stopPreview mirrors
        // this.
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Any exception from the device is printed and swallowed, so callers never see focus failures.
     */
    public void autoFocus(Camera.AutoFocusCallback callback) {
        try {
            if (camera != null) {
                camera.autoFocus(callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void autoFocusArea(Camera.AutoFocusCallback callback, Rect focusRect) {
        try {
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                List<Camera.Area> areas = new ArrayList<>();

                // Weight 1000 is the top of the Android area-weight range; focusRect must use the
                // camera's -1000 to 1000 coordinates.
                Camera.Area area = new Camera.Area(focusRect, 1000);

                areas.add(area);
                parameters.setFocusAreas(areas);
                parameters.setMeteringAreas(areas);
                // When isAutoFocusSupported is false, the focus mode is forced to auto before the
                // area focus is started.
                if (!isAutoFocusSupported()) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
                camera.setParameters(parameters);
                camera.autoFocus(callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelAutoFocus() {
        try {
            if (camera != null) {
                camera.cancelAutoFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void takePicture(Camera.PictureCallback jpegCallback) {
        try {
            if (camera != null) {
                // Only a JPEG callback is passed; the raw-image callback is null, and the shutter
                // callback does nothing.
                camera.takePicture(new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {
                    }
                }, null, jpegCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        if (camera != null) {
            camera.release();
            // Clearing the field lets the next setPreviewDisplay open a fresh camera, and
            // resetting previewing lets startPreview run again.
            camera = null;
            previewing = false;
        }
    }

}
