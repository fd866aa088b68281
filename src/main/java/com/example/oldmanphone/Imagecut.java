/*
 * Lets the user pick a rectangle on an image and saves that part as a JPEG. onCreate wires the
 * buttons, then after a 500 ms delay loads a bitmap from the "uri" extra or else the "filename"
 * extra. It fits the ImageView to its width, keeping the aspect ratio, and places cropRect from
 * the "imagewidth"/"imageheight" dp extras. onTouch moves or resizes cropRect in view pixels, and
 * CropOverlay shades around it while recording viewWidth/viewHeight, the limits onTouch clamps to.
 * The OK button maps cropRect onto bitmap pixels, writes the cut to the cache directory and
 * finishes with result code 10. cropRect stays null until loading succeeds, which both handlers
 * check first.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.calculator.AppSettings;
import app.calculator.ContactHelper;
import app.io.SettingsStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Imagecut extends Activity implements View.OnTouchListener {

    /**
     * Created together with cropRect once the image loads and reused by every onDraw.
     */
    public Paint paint;
    /**
     * Crop frame in view pixels, the same coordinates as the touch events on cutLayout; null until
     * the image has loaded.
     */
    public Rect cropRect;
    /**
     * Display density, set on load; turns the dp sizes from the extras and the 20 dp handle size
     * into pixels.
     */
    public static float density;
    /**
     * The initial 10 is replaced on load; serves as the corner grab radius, the drawn corner-mark
     * length and a third of the minimum side while resizing.
     */
    public int handleSize = 10;// 选择框四个角尺寸
    /**
     * downX/downY hold the last touch point that was applied; each move adds only the delta since
     * that point, then replaces it.
     */
    public float downX, downY, touchX, touchY;
    public CropOverlay cropOverlay = null;
    /**
     * -1 means no drag, so events go to the scroll view; 1 moves the whole frame; 2 to 5 drag one
     * corner.
     */
    public int dragMode = -1;// 拖动模式
    /**
     * Moves smaller than this in both axes, measured from the last applied point, are ignored.
     */
    public int touchSlop = 5;
    /**
     * Initial frame size in dp, read from the extras.
     */
    public int boxWidth = 0;
    public int boxHeight = 0;
    /**
     * Written by CropOverlay.onDraw and read by onTouch as drag limits, so they are 0 until the
     * overlay has drawn once.
     */
    public int viewWidth, viewHeight;
    /**
     * Holds the bitmap size right after loading; each ACTION_DOWN overwrites it with the frame
     * size, which a whole-frame move keeps fixed.
     */
    public int cropWidth, cropHeight;
    public ScrollView scrollView;
    public RelativeLayout cutLayout;
    public ImageView imageView;
    /**
     * While true, a grab on any corner or inside the frame becomes a whole move, so corner
     * resizing cannot be reached.
     */
    public boolean moveOnly = true;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagecut);

        ImageButton returnButton = (ImageButton) findViewById(R.id.returnbtn);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        scrollView = (ScrollView) findViewById(R.id.scrollView1);
        cutLayout = (RelativeLayout) findViewById(R.id.cutlayout);
        // Touches on the layout go to onTouch, which passes them on to the scroll view whenever no
        // drag is active.
        cutLayout.setOnTouchListener(this);

        imageView = (ImageView) findViewById(R.id.imageview1);
        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

        Button btnOK = (Button) findViewById(R.id.button1);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 图像尚未加载完成
                if (cropRect == null)
                    return;
                Bitmap orgbitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                Bitmap bitmap;
                int x, y, w, h;
                // Integer scaling from view to bitmap pixels, multiplied before dividing; e.g. a
                // 2000 px bitmap in a 1000 px view with left 150 gives x = 300.
                x = cropRect.left * orgbitmap.getWidth() / imageView.getWidth();
                if (x < 0)
                    x = 0;
                // Width is the mapped right edge minus x, cut back so the slice ends inside the
                // bitmap; right 650 in the example gives 1300 - 300 = 1000.
                w = cropRect.right * orgbitmap.getWidth() / imageView.getWidth() - x;
                if (x + w > orgbitmap.getWidth())
                    w = orgbitmap.getWidth() - x;
                // Same mapping and clipping on the vertical axis, using the bitmap and view
                // heights.
                y = cropRect.top * orgbitmap.getHeight() / imageView.getHeight();
                if (y < 0)
                    y = 0;
                h = cropRect.bottom * orgbitmap.getHeight() / imageView.getHeight() - y;
                if (y + h > orgbitmap.getHeight())
                    h = orgbitmap.getHeight() - y;
                bitmap = Bitmap.createBitmap(orgbitmap, x, y, w, h);

                // The output name is fixed, so each save replaces the previous cut; the old file
                // is deleted before a fresh one is created.
                String filepath = AppSettings.cacheDir;
                filepath = filepath + "/imagecuttmp.jpg";
                File imgfile = new File(filepath);
                boolean bSaved = false;
                FileOutputStream stream;
                
                if (imgfile.exists())
                    imgfile.delete();
                try {
                    imgfile.createNewFile();
                    stream = new FileOutputStream(imgfile);
                    // The file is closed also when writing or flushing fails.
                    try (BufferedOutputStream bos = new BufferedOutputStream(stream)) {
                        // JPEG at quality 100; bSaved is taken from what compress returns.
                        bSaved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        bos.flush();
                    }
                    // orgbitmap is still shown until the activity is gone; onDestroy recycles it.
                    bitmap.recycle();
                } catch (IOException ex) {
                    // An IOException from creating or opening the file also counts as a failed
                    // save.
                    bSaved = false;
                }

                if (bSaved) {
                    Intent intent = new Intent();
                    // Result code 10 comes with an empty intent; the cropped image is only
                    // available at cacheDir/imagecuttmp.jpg. finish() is reached only when compress
                    // reported success.
                    setResult(10, intent);
                    finish();
                } else {
                    // A failed save says so; the screen stays for another try.
                    ContactHelper.showMessageBox(Imagecut.this, getString(R.string.MessageTitle),
                            getString(R.string.savefail), "", "", 1, "", 0);
                }

            }
        });

        // Without extras nothing loads, cropRect stays null and the progress bar remains visible.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Handler handler = new Handler();
            // The code below scales to and divides by imageView.getWidth(), which reads 0 until
            // layout has run; the work is posted 500 ms later on the UI thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        boxWidth = extras.getInt("imagewidth");
                        boxHeight = extras.getInt("imageheight");
                        Uri imageUri = (Uri) extras.get("uri");
                        String imgfname = extras.getString("filename");
                        Bitmap originalImage = null;
                        // The uri extra takes precedence over the file name; any error while
                        // opening or decoding the stream leaves originalImage null and the screen
                        // unloaded.
                        if (imageUri != null) {
                            try {
                                InputStream aInputStream;
                                aInputStream = getContentResolver().openInputStream(imageUri);
                                originalImage = BitmapFactory.decodeStream(aInputStream);
                                aInputStream.close();
                            } catch (Exception e) {

                            }
                        } else if (!imgfname.isEmpty()) {
                            Drawable img = SettingsStore.loadDrawable(Imagecut.this, imgfname);
                            if (img != null)
                                originalImage = ((BitmapDrawable) img).getBitmap();
                        }
                        if (originalImage != null) {
                            cropWidth = originalImage.getWidth();
                            cropHeight = originalImage.getHeight();
                            // Height that keeps the aspect ratio at the view's width; a 1200x1600
                            // bitmap in a 1080 px view gives 1600 * 1080 / 1200 = 1440.
                            int height = (int) (cropHeight * imageView.getWidth() / cropWidth);
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                            layoutParams.width = imageView.getWidth();
                            layoutParams.height = height;
                            imageView.setLayoutParams(layoutParams);
                            imageView.setImageBitmap(originalImage);

                            density = getResources().getDisplayMetrics().density;
                            // Corner grab radius is 20 dp. The corner drags in onTouch keep each
                            // side at least 3 * handleSize long, which is 180 px at density 3.
                            handleSize = (int) (density * 20);

                            paint = new Paint();
                            cropRect = new Rect();
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            // Centres the frame on the screen width, 100 px from the top; 200 dp
                            // at density 3 on a 1080 px screen gives 600 px, left 240, right 840.
                            cropRect.left = (displayMetrics.widthPixels - (int) (boxWidth * density)) / 2;
                            cropRect.right = cropRect.left + (int) (boxWidth * density);
                            cropRect.top = 100;
                            cropRect.bottom = cropRect.top + (int) (boxHeight * density);
                            cropOverlay = new CropOverlay(Imagecut.this);
                            cropOverlay.setMinimumWidth((int) (boxWidth * density));
                            cropOverlay.setMinimumHeight((int) (boxHeight * density));
                            cropOverlay.invalidate();
                            // Adding the overlay to cutLayout puts it over the image; the progress
                            // bar is hidden only on this successful path.
                            cutLayout.addView(cropOverlay);
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {

                    }
                }
            }, 500);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the displayed bitmap and the overlay so they are not held after the activity ends;
        // the picture is recycled here, once nothing draws it any more.
        Drawable shown = imageView.getDrawable();
        imageView.setImageBitmap(null);
        if (shown instanceof BitmapDrawable)
            ((BitmapDrawable) shown).getBitmap().recycle();
        cutLayout.removeAllViews();
        System.gc();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 选框尚未创建时只滚动
        if (cropRect == null) {
            scrollView.onTouchEvent(event);
            return true;
        }
        // On ACTION_DOWN, corners are tested before the interior, so a press near a corner resizes
        // rather than moves; a press outside leaves dragMode at -1.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = -1;
                downX = event.getX();
                downY = event.getY();
                if (Math.abs(downX - cropRect.left) < handleSize && Math.abs(downY - cropRect.top) < handleSize) {
                    dragMode = 2;//左上

                } else if (Math.abs(downX - cropRect.right) < handleSize && Math.abs(downY - cropRect.top) < handleSize) {
                    dragMode = 3;//右上

                } else if (Math.abs(downX - cropRect.left) < handleSize && Math.abs(downY - cropRect.bottom) < handleSize) {
                    dragMode = 4;//左下

                } else if (Math.abs(downX - cropRect.right) < handleSize && Math.abs(downY - cropRect.bottom) < handleSize) {
                    dragMode = 5;//右下

                } else if (downX > cropRect.left && downX < cropRect.right && downY > cropRect.top && downY < cropRect.bottom) {
                    dragMode = 1;//整体移动
                } else {
                    // 选框之外：交给滚动视图
                    break;
                }
                if (moveOnly)
                    dragMode = 1;//整体移动
                // Snapshots the frame size so a whole move can clamp one edge and rebuild the
                // other without changing the size.
                cropWidth = cropRect.right - cropRect.left;
                cropHeight = cropRect.bottom - cropRect.top;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragMode != -1) {
                    touchX = event.getX();
                    touchY = event.getY();
                    //排除单击
                    if (Math.abs(touchY - downY) < touchSlop && Math.abs(touchX - downX) < touchSlop) {
                        break;
                    }
                    switch (dragMode) {
                        case 1:
                            // Compound assignment truncates the float delta into the int field;
                            // top 100 plus 12.7 becomes 112.
                            cropRect.top += touchY - downY;
                            if (cropRect.top <= 0)
                                cropRect.top = 0;
                            cropRect.bottom = cropRect.top + cropHeight;
                            // Keeps the frame 8 px inside the drawn area, the thickness of the
                            // corner marks drawn past the bottom and right edges.
                            if (cropRect.bottom + 8 > viewHeight) {
                                cropRect.bottom = viewHeight - 8;
                                cropRect.top = cropRect.bottom - cropHeight;
                            }
                            cropRect.left += touchX - downX;
                            if (cropRect.left <= 0)
                                cropRect.left = 0;
                            cropRect.right = cropRect.left + cropWidth;
                            if (cropRect.right + 8 > viewWidth) {
                                cropRect.right = viewWidth - 8;
                                cropRect.left = cropRect.right - cropWidth;
                            }
                            break;
                        case 2:
                            // Each axis moves only if the new edge stays above 0 and more than 3 *
                            // handleSize from the opposite edge; otherwise that axis is left as is
                            // for this event rather than clamped. With handleSize 60 and right
                            // 840, left must stay below 660.
                            if (cropRect.left + touchX - downX > 0 && cropRect.left + touchX - downX < (cropRect.right - handleSize * 3))
                                cropRect.left += touchX - downX;
                            if (cropRect.top + touchY - downY > 0 && cropRect.top + touchY - downY < (cropRect.bottom - handleSize * 3))
                                cropRect.top += touchY - downY;
                            break;
                        case 3:
                            // The right and bottom corners follow the same rule, bounded by
                            // viewWidth - 8 and viewHeight - 8 instead of 0.
                            if (cropRect.right + touchX - downX < (viewWidth - 8) && cropRect.right + touchX - downX > (cropRect.left + handleSize * 3))
                                cropRect.right += touchX - downX;
                            if (cropRect.top + touchY - downY > 0 && cropRect.top + touchY - downY < (cropRect.bottom - handleSize * 3))
                                cropRect.top += touchY - downY;
                            break;
                        case 4:
                            if (cropRect.left + touchX - downX > 0 && cropRect.left + touchX - downX < (cropRect.right - handleSize * 3))
                                cropRect.left += touchX - downX;
                            if (cropRect.bottom + touchY - downY < (viewHeight - 8) && cropRect.bottom + touchY - downY > (cropRect.top + handleSize * 3))
                                cropRect.bottom += touchY - downY;
                            break;
                        case 5:
                            if (cropRect.right + touchX - downX < (viewWidth - 8) && cropRect.right + touchX - downX > (cropRect.left + handleSize * 3))
                                cropRect.right += touchX - downX;
                            if (cropRect.bottom + touchY - downY < (viewHeight - 8) && cropRect.bottom + touchY - downY > (cropRect.top + handleSize * 3))
                                cropRect.bottom += touchY - downY;
                            break;
                    }
                    // The applied point becomes the reference for the next delta.
                    downX = touchX;
                    downY = touchY;
                    cropOverlay.invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // dragMode is left as is here and is reset only by the next ACTION_DOWN.
                downX = 0;
                downY = 0;
                break;
        }
        // During a drag the events are kept from the scroll view, so it does not scroll while the
        // frame moves; every event is reported as consumed.
        if (dragMode == -1)
            scrollView.onTouchEvent(event);
        return true;
    }

    /**
     * 图像上覆盖一个半透明浮层，给出选框范围
     */
    public class CropOverlay extends View {

        public CropOverlay(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {
            Rect r = cropRect;
            // Recomputed on every draw as the smaller of the ImageView and canvas sizes; onTouch
            // relies on these values for clamping.
            viewWidth = imageView.getWidth();
            viewHeight = imageView.getHeight();
            if (viewWidth > canvas.getWidth())
                viewWidth = canvas.getWidth();
            if (viewHeight > canvas.getHeight())
                viewHeight = canvas.getHeight();
            //绘制半透明浮层
            paint.setColor(getResources().getColor(R.color.black_overlay));
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            // The four fills shade everything outside the frame; the +1 offsets start the bottom
            // and right shading one pixel past the frame edge.
            canvas.drawRect(0, 0, viewWidth, r.top, paint);
            canvas.drawRect(0, r.top, r.left, r.bottom + 1, paint);//左边条
            canvas.drawRect(r.right + 1, r.top, viewWidth, r.bottom + 1, paint);//右边条
            canvas.drawRect(0, r.bottom + 1, viewWidth, viewHeight, paint);
            //提示上边和左边
            canvas.drawRect(r.left, r.top, r.right, r.top + 8, paint);//边框上线
            canvas.drawRect(r.left, r.top, r.left + 8, r.bottom, paint);//边框左线
            //提示线角
            paint.setColor(0xff00ff00);
            // Corner marks handleSize long and 8 px thick; those on the right and bottom edges
            // extend outside the frame by 8 px.
            canvas.drawRect(r.left, r.top, r.left + handleSize, r.top + 8, paint);
            canvas.drawRect(r.left, r.top, r.left + 8, r.top + handleSize, paint);
            canvas.drawRect(r.right - handleSize, r.top, r.right, r.top + 8, paint);
            canvas.drawRect(r.right, r.top, r.right + 8, r.top + handleSize, paint);

            canvas.drawRect(r.left, r.bottom, r.left + handleSize, r.bottom + 8, paint);
            canvas.drawRect(r.left, r.bottom - handleSize, r.left + 8, r.bottom, paint);
            canvas.drawRect(r.right - handleSize, r.bottom, r.right + 8, r.bottom + 8, paint);
            canvas.drawRect(r.right, r.bottom - handleSize, r.right + 8, r.bottom + 8, paint);
        }
    }
}
