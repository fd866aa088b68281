/*
 * Holds the resolutions that other code fills in, and applies zoom and torch to an open camera in
 * a single getParameters/setParameters round.
 */
package app.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The screen and preview sizes CameraController picks, and the zoom and light it sets.
 */
public final class PreviewConfigurator {
    public static final Pattern SEPARATOR = Pattern.compile(",");
    public final Context context;
    public Point screenResolution;
    public Point cameraResolution;

    public PreviewConfigurator(Context context) {
        this.context = context;
    }

    /**
     * zoomLevel 1 is half of the camera's largest zoom, 2 the largest. The light uses the torch
     * mode where the camera has one.
     */
    public void applySettings(Camera camera, int zoomLevel, boolean torch) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported()) {
                // Integer maths with max zoom 60: level 1 gives 30, level 2 gives 60, and level 3
                // would give 90 and is clamped to 60. With max 5, level 1 gives 2; level 0 means
                // no zoom.
                parameters.setZoom(Math.min(parameters.getMaxZoom(), parameters.getMaxZoom() * zoomLevel / 2));
            }
            List<String> flashModes = parameters.getSupportedFlashModes();
            // Without torch support the flash mode is left unchanged, so the light simply stays
            // off.
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(torch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            }
            // A RuntimeException from the camera leaves the earlier parameters in place and is not
            // reported to the caller.
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
        }
    }
}
