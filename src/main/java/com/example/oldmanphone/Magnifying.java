package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.calculator.ContactHelper;
import app.camera.CameraController;
import app.io.SettingsStore;

import view.ViewfinderView;

/**
 * The magnifier: the camera preview, zoomed in, under the frame of ViewfinderView.skinId. It
 * freezes and resumes the picture, takes photos and switches the light. With the extra
 * is_CAPTURE_CAMEIA (Selphoto) a photo is handed back as result 20000 with extra "filename".
 */
public class Magnifying extends Activity implements SurfaceHolder.Callback, View.OnClickListener {
    public CameraController cameraController;
    public SurfaceView previewView;
    public ViewfinderView viewfinderView;
    public ImageView photoView;
    public TextView hintView;
    public Button lightButton;
    public Button pauseButton;
    public boolean hasSurface = false;
    public boolean lightOn = false;

    /**
     * CameraController's listener: in capture mode it sets the result on this activity and
     * finishes it.
     */
    public static class PhotoListener implements CameraController.ResultListener {
        public Activity activity;

        public PhotoListener(Activity activity) {
            this.activity = activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_magnifying);
        // The skin chosen in Menushow
        String skin = SettingsStore.getSetting(4);
        if (!skin.equals("")) ViewfinderView.skinId = Integer.parseInt(skin);

        previewView = (SurfaceView) findViewById(R.id.preview_view);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        photoView = (ImageView) findViewById(R.id.photoview);
        hintView = (TextView) findViewById(R.id.hinttext);
        lightButton = (Button) findViewById(R.id.lightbtn);
        pauseButton = (Button) findViewById(R.id.pausebtn);
        lightButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        findViewById(R.id.photobtn).setOnClickListener(this);
        findViewById(R.id.returnbtn).setOnClickListener(this);
        findViewById(R.id.menubtn).setOnClickListener(this);
        findViewById(R.id.inquirybtn).setOnClickListener(this);

        cameraController = new CameraController(this, photoView);
        cameraController.imageView = photoView;
        cameraController.hintView = hintView;
        cameraController.returnResult = getIntent().getBooleanExtra("is_CAPTURE_CAMEIA", false);
        CameraController.listener = new PhotoListener(this);
        CameraController.instance = cameraController;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasSurface) initCamera(previewView.getHolder());
        else previewView.getHolder().addCallback(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        cameraController.release();
        lightOn = false;
        lightButton.setText(R.string.magnifying_light_on);
        pauseButton.setText(R.string.magnifying_freeze);
        if (!hasSurface) previewView.getHolder().removeCallback(this);
    }

    public final void initCamera(SurfaceHolder holder) {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Not again once a refusal has closed the screen
            if (!isFinishing()) requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            return;
        }
        // The desktop's torch holds camera 0; the magnifier has its own light. MainActivity finds
        // the released camera when it resyncs its torch icon (request 200).
        if (ContactHelper.activity instanceof MainActivity && ((MainActivity) ContactHelper.activity).camera != null) {
            ((MainActivity) ContactHelper.activity).camera.release();
        }
        try {
            cameraController.open(holder, CameraController.cameraId);
            cameraController.startPreview();
        } catch (Exception e) {
            cameraController.release();
            Toast.makeText(this, R.string.camera_no, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (hasSurface) initCamera(previewView.getHolder());
        } else {
            Toast.makeText(this, R.string.camera_no, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.returnbtn) {
            finish();
        } else if (id == R.id.lightbtn) {
            if (cameraController.camera == null) return;
            lightOn = !lightOn;
            cameraController.previewConfigurator.applySettings(cameraController.camera, 1, lightOn);
            lightButton.setText(lightOn ? R.string.magnifying_light_off : R.string.magnifying_light_on);
        } else if (id == R.id.pausebtn) {
            // Freezing arms the frame callback, which shows the next frame in photoView
            if (cameraController.previewing && photoView.getVisibility() != View.VISIBLE) {
                cameraController.stopPreview();
                pauseButton.setText(R.string.magnifying_resume);
            } else {
                photoView.setVisibility(View.GONE);
                cameraController.startPreview();
                pauseButton.setText(R.string.magnifying_freeze);
            }
        } else if (id == R.id.photobtn) {
            if (cameraController.camera == null) return;
            try {
                cameraController.camera.takePicture(cameraController.shutterCallback, null, cameraController.pictureCallback);
            } catch (RuntimeException e) {
                Toast.makeText(this, R.string.camera_no, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.menubtn) {
            startActivityForResult(new Intent(this, Menushow.class), 1);
        } else if (id == R.id.inquirybtn) {
            startActivity(new Intent(this, Inquiry.class));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Menushow returns 1 once a skin is chosen
        if (requestCode == 1 && resultCode == 1) viewfinderView.invalidate();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }
}
