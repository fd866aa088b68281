/*
 * A bare pair of fields with no behaviour; all reading and writing happens in other classes.
 */
package app.camera;

import android.os.Handler;

/**
 * The handler and message a preview frame is reported to; CameraController.stopPreview clears
 * both.
 */
public final class FrameHolder {
    public Handler handler;
    public int messageId;
}
