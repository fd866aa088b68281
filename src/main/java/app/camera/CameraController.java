package app.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.io.SettingsStore;

import com.example.oldmanphone.Magnifying;
import com.example.oldmanphone.R;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Owns one Camera at a time. cameraId and displayRotation are static, so every instance and the
 * picture callback share them.
 */
public final class CameraController {
    public static int displayRotation;
    public static final int sdkVersion;
    public static int cameraId;
    public final PreviewConfigurator previewConfigurator;
    public final FrameProcessor frameProcessor;
    public final FrameHolder frameBuffer;
    public final Context context;
    public final boolean hasPreviewCallback;
    public boolean previewing;
    public Camera camera;
    public TextView hintView;
    public static CameraController instance = null;
    public ImageView imageView;
    public boolean returnResult = false;
    public static ResultListener listener = null;

    static {
        int ver;
        try {
            // A non-numeric SDK string falls back to 10000, so it passes every "newer than" check.
            ver = Integer.parseInt(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            ver = 10000;
        }
        sdkVersion = ver;
        cameraId = 0;
    }

    public interface ResultListener {

    }

    public Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };

    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null) {
                // The back camera turns by displayRotation + 90. The front camera is mirrored, so
                // it uses 360 minus that: with displayRotation 0 that is 90 for the back camera
                // and 270 for the front.
                float rotation = displayRotation + 90;
                if (cameraId == 1) {
                    rotation = 360 - rotation;
                }
                Matrix mat = new Matrix();
                mat.setRotate(rotation,
                        (float) bitmap.getWidth() / 2,
                        (float) bitmap.getHeight() / 2);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), mat, true);

                String photoName = null;
                String photoPath = null;
                try {
                    if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0
                            || bitmap.getHeight() == 0) {

                    } else {
                        // The name uses this fixed zone, not the device zone.
                        Time t = new Time("GMT+8");
                        t.setToNow();
                        int year = t.year;
                        // Time.month counts from 0, so add 1.
                        int month = t.month + 1;
                        int date = t.monthDay;
                        int minute = t.minute;
                        int hour = t.hour;
                        int sec = t.second;
                        photoName = "magnifying"+String.valueOf(year)+String.valueOf(month)+String.valueOf(date)
                                +"_"+String.valueOf(hour)+String.valueOf(minute)+String.valueOf(sec)+".jpg";
                        if (Build.VERSION.SDK_INT < 29) {
                            photoPath = SettingsStore.saveBitmapLegacy(context, bitmap, photoName);
                        } else {
                            photoPath = SettingsStore.saveBitmap(context, bitmap, photoName);
                        }
                    }
                } catch (Exception e) {
                }

                if (photoPath != null) {
                    if (returnResult) {
                        // Hand the saved file back to the calling activity and close it
                        Magnifying.PhotoListener photoListener = (Magnifying.PhotoListener) listener;
                        Intent intent = new Intent();
                        intent.putExtra("filename", photoPath);
                        photoListener.activity.setResult(20000, intent);
                        photoListener.activity.finish();
                    } else {
                        hintView.setVisibility(View.VISIBLE);
                        final Handler handler = new Handler();
                        // Hides the hint again after 3 seconds.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hintView.setVisibility(View.GONE);
                            }
                        }, 3 * 1000);
                        imageView.setImageBitmap(bitmap);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setTag(photoPath);
                    }
                } else {
                    Toast.makeText(context, R.string.savefail, Toast.LENGTH_LONG).show();
                }
            }
            // Taking a picture stops the preview. Clear the flag first, or startPreview does
            // nothing.
            previewing = false;
            startPreview();
        }
    };

    /**
     * Runs the ReflectionHelper call before releasing. The resets let open() acquire a camera and
     * startPreview() start it again.
     */
    public void release() {
        if (camera != null) {
            if (ReflectionHelper.target != null) {
                ReflectionHelper.invoke(ReflectionHelper.method, ReflectionHelper.target, false);
            }
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    /**
     * Does nothing while a camera is already held. With a single camera, cameraId keeps its old
     * value.
     */
    public void open(SurfaceHolder surface, int requestedCameraId) throws IOException {

        if (camera == null) {
            if (Camera.getNumberOfCameras() > 1) {
                camera = (requestedCameraId == 0) ? Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK) : Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                cameraId = requestedCameraId;
            } else {
                camera = Camera.open();
            }
            camera.setPreviewDisplay(surface);

            Camera.Parameters parameters = camera.getParameters();
            parameters.getPreviewFormat();
            parameters.get("preview-format");
            WindowManager manager = (WindowManager) previewConfigurator.context.getSystemService(Context.WINDOW_SERVICE);
            previewConfigurator.screenResolution = new Point();
            manager.getDefaultDisplay().getSize(previewConfigurator.screenResolution);
            Point screenResolution = previewConfigurator.screenResolution;
            // Camera sizes are landscape, so compare against the screen turned sideways
            Point screenForPreview = new Point();
            screenForPreview.x = screenResolution.x;
            screenForPreview.y = screenResolution.y;
            if (screenResolution.x < screenResolution.y) {
                screenForPreview.x = screenResolution.y;
                screenForPreview.y = screenResolution.x;
            }

            String previewSizeValues = parameters.get("preview-size-values");
            if (previewSizeValues == null) {
                previewSizeValues = parameters.get("preview-size-value");
            }
            Point bestPreviewSize = null;
            if (previewSizeValues != null) {
                Log.d("b", "preview-size-values parameter: " + previewSizeValues);
                int bestDiff = Integer.MAX_VALUE;
                int bestX = 0;
                int bestY = 0;
                // Entries with no 'x' or with non-numeric sides are skipped. Score is the distance
                // summed over both sides: for a 1920x1080 screen, 1280x720 scores 640 + 360 =
                // 1000. An exact match stops the search.
                for (String value : PreviewConfigurator.SEPARATOR.split(previewSizeValues)) {
                    String previewSizeValue = value.trim();
                    int dimPosition = previewSizeValue.indexOf('x');
                    if (dimPosition < 0) {
                        Log.w("b", "Bad preview-size: " + previewSizeValue);
                        continue;
                    }
                    int newX;
                    int newY;
                    try {
                        newX = Integer.parseInt(previewSizeValue.substring(0, dimPosition));
                        newY = Integer.parseInt(previewSizeValue.substring(dimPosition + 1));
                    } catch (NumberFormatException e) {
                        Log.w("b", "Bad preview-size: " + previewSizeValue);
                        continue;
                    }
                    int diff = Math.abs(newX - screenForPreview.x) + Math.abs(newY - screenForPreview.y);
                    if (diff == 0) {
                        bestY = newY;
                        bestX = newX;
                        break;
                    }
                    if (diff < bestDiff) {
                        bestDiff = diff;
                        bestY = newY;
                        bestX = newX;
                    }
                }
                // A list with no valid entry leaves bestPreviewSize null.
                if (bestX > 0 && bestY > 0) {
                    bestPreviewSize = new Point(bestX, bestY);
                }
            }
            // Without a usable list, round the screen size down to a multiple of 8
            previewConfigurator.cameraResolution = bestPreviewSize == null
                    ? new Point(screenForPreview.x >> 3 << 3, screenForPreview.y >> 3 << 3)
                    : bestPreviewSize;

            List<Camera.Size> previewSizes = camera.getParameters().getSupportedPreviewSizes();
            Camera.Size previewSize = previewSizes.get(0);
            Point cameraResolution = previewConfigurator.cameraResolution;
            // Starts with the first supported size. Any exact match wins. Otherwise it takes the
            // tallest later size that fits within the target. The first entry is kept if nothing
            // later qualifies, even when it is larger than the target.
            if (previewSize.width != cameraResolution.x || previewSize.height != cameraResolution.y) {
                for (int index = 1; index < previewSizes.size(); index++) {
                    if (previewSizes.get(index).width == previewConfigurator.cameraResolution.x
                            && previewSizes.get(index).height == previewConfigurator.cameraResolution.y) {
                        previewSize = previewSizes.get(index);
                        break;
                    }
                    if (previewSizes.get(index).width <= previewConfigurator.cameraResolution.x
                            && previewSizes.get(index).height <= previewConfigurator.cameraResolution.y
                            && previewSizes.get(index).height >= previewSize.height) {
                        previewSize = previewSizes.get(index);
                    }
                }
            }
            // This writes into the same Point the configurator holds, so it now reports the size
            // actually chosen.
            cameraResolution = previewConfigurator.cameraResolution;
            cameraResolution.x = previewSize.width;
            cameraResolution.y = previewSize.height;
            try {
                Camera.Parameters previewParameters = camera.getParameters();
                previewParameters.setPreviewSize(previewConfigurator.cameraResolution.x, previewConfigurator.cameraResolution.y);
                camera.setParameters(previewParameters);
            } catch (RuntimeException e) {
            }

            // Pick a JPEG picture size of about twice the preview size
            try {
                Camera.Parameters pictureParameters = camera.getParameters();
                pictureParameters.setPictureFormat(ImageFormat.JPEG);
                List<Camera.Size> pictureSizes = pictureParameters.getSupportedPictureSizes();
                Camera.Size pictureSize = pictureSizes.get(0);
                // Same selection as for the preview, against double the size: 1280x720 targets
                // 2560x1440.
                if (pictureSize.width != previewConfigurator.cameraResolution.x * 2
                        || pictureSize.height != previewConfigurator.cameraResolution.y * 2) {
                    for (int index = 1; index < pictureSizes.size(); index++) {
                        if (pictureSizes.get(index).width == previewConfigurator.cameraResolution.x * 2
                                && pictureSizes.get(index).height == previewConfigurator.cameraResolution.y * 2) {
                            pictureSize = pictureSizes.get(index);
                            break;
                        }
                        if (pictureSizes.get(index).width <= previewConfigurator.cameraResolution.x * 2
                                && pictureSizes.get(index).height <= previewConfigurator.cameraResolution.y * 2
                                && pictureSizes.get(index).height >= pictureSize.height) {
                            pictureSize = pictureSizes.get(index);
                        }
                    }
                }
                pictureParameters.setPictureSize(pictureSize.width, pictureSize.height);
                camera.setParameters(pictureParameters);
            } catch (RuntimeException e) {
            }

            try {
                Camera.Parameters flashParameters = camera.getParameters();
                // Uses 1 only for that model on SDK 3, and 2 everywhere else.
                flashParameters.set("flash-value", Build.MODEL.contains("Behold II") && sdkVersion == 3 ? 1 : 2);
                flashParameters.set("flash-mode", "off");
                camera.setParameters(flashParameters);
            } catch (RuntimeException e) {
            }

            try {
                Camera.Parameters orientationParameters = camera.getParameters();
                try {
                    // Looked up by reflection so the call is skipped quietly where the method does
                    // not exist. getMethod throws rather than returning null.
                    Method method = camera.getClass().getMethod("setDisplayOrientation", int.class);
                    if (method != null) {
                        method.invoke(camera, 90);
                    }
                } catch (Exception e) {
                }
                camera.setParameters(orientationParameters);
            } catch (RuntimeException e) {
            }

            previewConfigurator.applySettings(camera, 1, false);

            Camera.Parameters focusParameters = camera.getParameters();
            List<String> focusModes = focusParameters.getSupportedFocusModes();
            // Preference order is continuous picture, continuous video, macro, then auto. Auto is
            // set even if it is not listed, and a rejection is swallowed below.
            if (focusModes.contains("continuous-picture")) {
                focusParameters.setFocusMode("continuous-picture");
            } else if (focusModes.contains("continuous-video")) {
                focusParameters.setFocusMode("continuous-video");
            } else if (focusModes.contains("macro")) {
                focusParameters.setFocusMode("macro");
            } else {
                focusParameters.setFocusMode("auto");
            }
            try {
                camera.setParameters(focusParameters);
                camera.cancelAutoFocus();
            } catch (RuntimeException e) {
            }
        }

    }

    public CameraController(Context context, ImageView imageView) {
        this.context = context;
        this.previewConfigurator = new PreviewConfigurator(context);
        // Unlike the static block, this parse has no fallback for a non-numeric SDK string.
        hasPreviewCallback = Integer.parseInt(Build.VERSION.SDK) > 3;
        String dir = context.getCacheDir().getAbsolutePath();
        frameProcessor = new FrameProcessor(previewConfigurator,
                hasPreviewCallback, dir, imageView);
        frameBuffer = new FrameHolder();
    }

    /**
     * The guard on previewing makes repeated calls harmless. Any frame callback is cleared before
     * the preview starts.
     */
    public void startPreview() {
        if (camera != null && !previewing) {
            camera.setPreviewCallback(null);

            camera.startPreview();
            previewing = true;
        }
    }

    /**
     * When callbacks are supported, installs frameProcessor with the current cameraId. It also
     * drops both handlers and resets messageId to 0.
     */
    public void stopPreview() {
        if (camera != null && previewing) {
            if (hasPreviewCallback) {
                frameProcessor.cameraId = cameraId;
                camera.setPreviewCallback(frameProcessor);
            }
            frameProcessor.handler = null;
            frameBuffer.handler = null;
            frameBuffer.messageId = 0;
            previewing = false;
        }
    }

}
