/*
 * Turns a raw NV21 preview frame into a JPEG and saves it as magnifying_frame.jpg in cacheDir. It
 * then decodes the JPEG again into a bitmap, rotates it upright and shows it. With clearCallback,
 * only the first frame after registration is handled; otherwise every frame replaces both the file
 * and the image. cameraId must be set before frames arrive, because it picks the rotation.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Freezes the preview: the next preview frame is written as a JPEG to the cache dir and shown,
 * turned upright, in the image view over the preview.
 */
public final class FrameProcessor implements Camera.PreviewCallback {
    public final PreviewConfigurator previewConfigurator;
    public final boolean clearCallback;
    public final String cacheDir;
    public final ImageView imageView;
    public int cameraId;
    public Handler handler;

    public FrameProcessor(PreviewConfigurator previewConfigurator, boolean clearCallback, String cacheDir, ImageView imageView) {
        this.previewConfigurator = previewConfigurator;
        this.clearCallback = clearCallback;
        this.cacheDir = cacheDir;
        this.imageView = imageView;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // One frame is all a freeze needs
        if (clearCallback) {
            // This runs first, so no further frames reach this callback once the current one is
            // taken.
            camera.setPreviewCallback(null);
        }
        Point size = previewConfigurator.cameraResolution;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            // The data is read as NV21 at previewConfigurator.cameraResolution. A size that does
            // not match the buffer makes YuvImage throw IllegalArgumentException, and the frame is
            // dropped with nothing shown.
            new YuvImage(data, ImageFormat.NV21, size.x, size.y, null)
                    .compressToJpeg(new Rect(0, 0, size.x, size.y), 90, jpeg);
            FileOutputStream out = new FileOutputStream(new File(cacheDir, "magnifying_frame.jpg"));
            jpeg.writeTo(out);
            out.close();
        } catch (IOException | IllegalArgumentException e) {
            return;
        }
        // The bitmap is decoded from the bytes still in memory, not read back from the saved file.
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        if (bitmap == null) {
            return;
        }
        // Turned like CameraController's photos: the front camera is mirrored
        float rotation = CameraController.displayRotation + 90;
        if (cameraId == 1) {
            rotation = 360 - rotation;
        }
        Matrix mat = new Matrix();
        mat.setRotate(rotation, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
        // The ImageView is touched directly, so frames must be delivered on the UI thread.
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
    }
}
