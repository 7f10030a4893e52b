/*
 * Scans a vehicle number with the camera and returns it to the calling activity. Once camera
 * permission is granted it opens the camera, picks a preview size and sizes the preview container
 * to match. It also copies the bundled Tesseract model into app storage. When the surface is
 * ready, RecognHandler builds a TessRecognizer on a single worker thread, and each success message
 * asks the camera for one preview frame. onPreviewFrame crops that frame to the ScanLocateView
 * window, turns it upright and hands it to the worker. A failed read asks for another frame; a
 * successful one ends the activity with the text under the "vin" extra.
 */
package com.evmenex.filick.vin_scanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScanActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback {
    /**
     * Set from the "debug" intent extra; when true, results and the cropped image are shown in the
     * debug views, and the activity stays open instead of returning a result.
     */
    private boolean debug = false;

    private int resHeight;//宽高比: width / height = resRatio
    private int resWidth;

    private int surfaceWidth;//SurfaceView的大小
    private int surfaceHeight;

    /**
     * Width over height of the chosen preview size, for example 1280 / 960 = 1.333. The preview is
     * shown rotated by 90 degrees, so the container is made surfaceWidth * resRatio tall.
     */
    private double resRatio;

    private Camera camera = null;
    /**
     * Set when the camera runs in auto focus mode, which focuses only when asked to.
     */
    private boolean autoFocus = false;
    private SurfaceView surface = null;
    private ScanLocateView scanLocateView = null;
    private SurfaceHolder surfaceHolder = null;
    private FrameLayout scanContainer = null;

    /**
     * App files directory. The model file sits under its tessdata folder, and this root is what
     * TessRecognizer is given.
     */
    private String dataRoot = null;

    private static final int MSG_INIT_FAIL = 0;
    private static final int MSG_INIT_SUCCESSD = 1;
    private static final int MSG_RECOG_FAIL = 2;
    private static final int MSG_RECOG_SUCCEED = 3;
    /**
     * Made on the main thread by the field initializer, so results posted from the worker are
     * handled on the main thread. It holds the activity only weakly, and handleMessage does
     * nothing once the activity is gone.
     */
    private static class RecognHandler extends Handler {
        private final WeakReference<ScanActivity> rActivity;
        private TessRecognizer tessRecognizer = null;
        private String dataRoot = null;
        /**
         * Last frame handed to recognize(), kept so the debug views can show it next to the text.
         */
        private Bitmap bitmap = null;
        /**
         * Cleared after a successful read, so a later surfaceChanged no longer builds a recognizer
         * again.
         */
        private boolean inProcess = true;

        RecognHandler(ScanActivity activity) {
            rActivity = new WeakReference<>(activity);
            pool = Executors.newSingleThreadExecutor();
        }

        /**
         * Single-thread executor, so tasks run in submission order: the recognizer is built before
         * any recognize task can read tessRecognizer.
         */
        ExecutorService pool = null;

        @Override
        public void handleMessage(Message msg) {
            ScanActivity activity = rActivity.get();
            String text;

            if (activity != null) {
                switch (msg.what) {
                    // Asks for exactly one frame, in auto focus mode through onAutoFocus once the
                    // lens has focused. Each frame leads to one recognize task, and only a failed
                    // read asks for the next one, so at most one frame is being processed at any
                    // time.
                    case MSG_INIT_SUCCESSD:
                        if (activity.camera != null) {
                            try {
                                if (activity.autoFocus) {
                                    activity.camera.autoFocus(activity);
                                } else {
                                    activity.camera.setOneShotPreviewCallback(activity);
                                }
                            }catch (Exception e){

                            }
                        }
                        break;
                    case MSG_INIT_FAIL:
                        Toast.makeText(
                                activity,
                                activity.getResources().getString(R.string.scan_init_fail),
                                Toast.LENGTH_SHORT
                        ).show();
                        activity.finish();
                        break;
                    case MSG_RECOG_SUCCEED:
                        // msg.obj carries the recognized text posted by the recognize task.
                        text = (String) msg.obj;
                        if (activity.camera != null) {
                            // Freezes the preview on the frame that was read, which is what the
                            // debug mode leaves on screen.
                            activity.camera.stopPreview();
                        }
                        inProcess = false;
                        if (activity.debug) {
                            ((TextView) activity.findViewById(R.id.debug_label_result)).setText(text);
                            ((ImageView) activity.findViewById(R.id.debug_image_view)).setImageBitmap(bitmap);
                        } else {
                            Intent intent = new Intent();
                            // The caller reads the result from the "vin" extra together with
                            // RESULT_OK.
                            intent.putExtra("vin", text);
                            activity.setResult(
                                    Activity.RESULT_OK, intent
                            );
                            activity.finish();
                        }
                        break;
                    case MSG_RECOG_FAIL:
                        if (activity.debug) {
                            text = (String) msg.obj;
                            ((TextView) activity.findViewById(R.id.debug_label_result)).setText(text);
                            ((ImageView) activity.findViewById(R.id.debug_image_view)).setImageBitmap(bitmap);
                        }
                        if (activity.camera != null) {
                            try {
                                if (activity.autoFocus) {
                                    activity.camera.autoFocus(activity);
                                } else {
                                    activity.camera.setOneShotPreviewCallback(activity);
                                }
                            }catch (Exception e){

                            }
                        }
                        break;
                    default:
                }
            }
        }

        /**
         * Runs on each surfaceChanged until a read succeeds. If stop() has shut the pool down
         * after the surface went away, a new pool is made, and a fresh TessRecognizer is built
         * each time. A constructor exception becomes MSG_INIT_FAIL, which closes the activity.
         */
        void start() {
            if (inProcess) {
                if (pool.isShutdown()){
                    pool = Executors.newSingleThreadExecutor();
                }
                if (!pool.isShutdown()) {
                    pool.execute(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                tessRecognizer = new TessRecognizer(rActivity.get().dataRoot);
                                Message msg = obtainMessage(MSG_INIT_SUCCESSD);
                                sendMessage(msg);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Message msg = obtainMessage(MSG_INIT_FAIL);
                                sendMessage(msg);
                            }
                        }
                    }));
                }
            }
        }

        /**
         * Stores the frame in the bitmap field, which the task reads when it runs. Once the pool
         * is shut down, frames are dropped without a message, so no further frame is requested.
         */
        void recognize(Bitmap bitmap) {
            this.bitmap = bitmap;
            if (!pool.isShutdown()) {
                pool.execute(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TessRecognizer.Response response = tessRecognizer.getText(RecognHandler.this.bitmap);
                        if (response.success) {
                            Message msg = obtainMessage(MSG_RECOG_SUCCEED, response.text);
                            sendMessage(msg);
                        } else {
                            Message msg = obtainMessage(MSG_RECOG_FAIL, response.text);
                            sendMessage(msg);
                        }
                    }
                }));
            }
        }

        /**
         * shutdown lets a running task finish but accepts no new ones. Clearing the queue drops
         * pending result messages, so no frame request or finish follows a destroyed surface.
         */
        void stop() {
            pool.shutdown();
            removeCallbacksAndMessages(null);
        }

    }

    private final RecognHandler recogHandler = new RecognHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // The "title" extra overrides the default screen title when present.
        debug = intent.getBooleanExtra("debug", false);
        String title = intent.getStringExtra("title");
        if (title == null) {
            title = getResources().getString(R.string.scan_lable);
        }
        setTitle(title);

        dataRoot = this.getFilesDir().getAbsolutePath();

        // The model is copied only when the file is missing. It is read fully into memory in
        // 256-byte chunks and then written out in one call.
        File tessData = new File(dataRoot + File.separator + "tessdata" + File.separator + "vin4.traineddata");
        if (!tessData.exists()) {
            File dir = tessData.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            InputStream inStream = this.getResources().openRawResource(R.raw.vin4);
            FileOutputStream fileOut = null;
            ByteArrayOutputStream outStream = null;
            try {
                fileOut = new FileOutputStream(tessData);
                byte[] buffer = new byte[256];
                int len;
                outStream = new ByteArrayOutputStream();
                while ((len = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
                byte[] data = outStream.toByteArray();
                fileOut.write(data);
                fileOut.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // A part-written model would be taken as whole at the next start.
                tessData.delete();
            } finally {
                try {
                    outStream.close();
                } catch (Exception ignore) {
                }
                try {
                    inStream.close();
                } catch (Exception ignore) {
                }
                try {
                    fileOut.close();
                } catch (Exception ignore) {
                }
            }
        }

        // Devices without a camera feature close at once; otherwise the camera is opened only in
        // onRequestPermissionsResult.
        if (!checkCameraHardware()) {
            Toast.makeText(
                    this,
                    getResources().getString(R.string.no_camera),
                    Toast.LENGTH_SHORT
            ).show();
            finish();
        } else {
            // Request code 0 is the one onRequestPermissionsResult checks before opening the
            // camera.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            // An empty result array, for example from a cancelled request, counts as denied, and
            // the activity closes through the camera == null branch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    camera = Camera.open();
                } catch (Exception e) {
                    camera = null;
                    e.printStackTrace();
                }
            } else {
                camera = null;
            }
        }
        if (camera == null) {
            Toast.makeText(
                    this,
                    getResources().getString(R.string.camera_cannot_open),
                    Toast.LENGTH_SHORT
            ).show();
            finish();
        } else {
            scanContainer = (FrameLayout) findViewById(R.id.scan_container);
            surface = (SurfaceView) findViewById(R.id.surface_view);
            scanLocateView = (ScanLocateView) findViewById(R.id.scan_view);
            surfaceHolder = surface.getHolder();
            surfaceHolder.addCallback(this);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The preview fills the screen width; its height is derived from the preview aspect
            // below.
            surfaceWidth = dm.widthPixels;

            // hest tracks the largest preview size by area, and opt the largest one close to 4:3.
            // With sizes 1920x1080, 1280x960 and 640x480, hest is 1920x1080 and opt is 1280x960.
            // Because 1280 >= 720, 1280x960 is used. With only 640x480 at 4:3, the 1920x1080 size
            // would be used instead.
            List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
            int opt = -1, hest = -1;
            for (int i = 0; i < sizes.size(); i++) {
                Camera.Size size = sizes.get(i);
                // The product is taken in int before widening to long, and the comparisons below
                // also compare int areas.
                long res = size.width * size.height;
                if (hest >= 0) {
                    if (res > sizes.get(hest).width * sizes.get(hest).height) {
                        hest = i;
                    }
                } else {
                    hest = i;
                }
                if (Utililty.approxEqual(4.0 / 3, (1.0 * size.width / size.height))) {
                    if (opt >= 0) {
                        if (res <= sizes.get(opt).width * sizes.get(opt).height) {
                            continue;
                        }
                    }
                    opt = i;
                }
            }
            if (opt >= 0 && sizes.get(opt).width >= 720) {
                hest = opt;
            }

            resHeight = sizes.get(hest).height;
            resWidth = sizes.get(hest).width;
            resRatio = resWidth * 1.0 / resHeight;
            // Example: surfaceWidth 1080 with 1280x960 gives 1080 * 1.333 = 1440.
            surfaceHeight = (int) (surfaceWidth * resRatio);
            try {
                initCamera();
            } catch (IOException e) {
                Toast.makeText(
                        this,
                        getResources().getString(R.string.camera_init_fail),
                        Toast.LENGTH_SHORT
                ).show();
                finish();
            }
            // The cast assumes the container sits in a LinearLayout; its height is set to the
            // preview height so the picture is not stretched.
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) scanContainer.getLayoutParams();
            p.height = surfaceHeight;
            scanContainer.setLayoutParams(p);
            scanContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        // 获取被点击菜单的ID
        int id = item.getItemId();
        // The action bar up arrow behaves like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
        } else {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Lets other apps have the camera while this screen is away; onRestart takes it back.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onRestart() {
        // onStop released the camera, so a new instance is opened and configured here.
        super.onRestart();
        // surfaceHolder is set once the camera was first opened; the surface coming back then
        // restarts the preview and the recognition in surfaceChanged.
        if (surfaceHolder != null) {
            try {
                camera = Camera.open();
                initCamera();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(
                        this,
                        getResources().getString(R.string.camera_cannot_open),
                        Toast.LENGTH_SHORT
                ).show();
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Runs on every surface change. It reattaches the display, restarts the preview and
        // submits another recognizer build while no read has succeeded.
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            recogHandler.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Recognition is stopped before the preview, so no new frame request is issued after this
        // point. The camera is already released when the surface goes after onStop.
        recogHandler.stop();
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * Checks only that a camera exists; whether it can be opened is tested by Camera.open later.
     */
    private boolean checkCameraHardware() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Needs resWidth, resHeight, surfaceWidth and surfaceHeight set first, which both callers
     * ensure. Without a camera it closes the activity instead.
     */
    private void initCamera() throws IOException {
        Camera.Parameters parameters;
        if (camera == null) {
            finish();
        } else {
            parameters = camera.getParameters(); //获得相机参数
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setPreviewSize(resWidth, resHeight); //设置预览照片的大小
            // This rotation applies only to pictures taken with takePicture; preview frames are
            // rotated in onPreviewFrame.
            parameters.setRotation(90);
            // Continuous video focus is preferred. Plain auto focus sets autoFocus, so every frame
            // request first goes through camera.autoFocus and onAutoFocus.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                autoFocus = true;
            }
            if (parameters.isZoomSupported()) {
                // Zooms to about a third of the range, for example a max zoom of 30 gives (30 + 1)
                // / 3 = 10.
                parameters.setZoom((parameters.getMaxZoom() + 1) / 3);
            }
            // Focus area coordinates run from -1000 to 1000. The box is centered and its height
            // follows the scan window's aspect. Example: surfaceWidth 1080 and surfaceHeight 1440
            // give bottom = 1080 * 888 / 7 / 1440 = 95, so the area is (-888, -95, 888, 95) with
            // weight 1000.
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> area = new ArrayList<>();
                int right = 888;
                int left = -right;
                int bottom = surfaceWidth * right / ScanLocateView.RATIO / surfaceHeight;
                int top = -bottom;
                Rect rect = new Rect(left, top, right, bottom);
                area.add(new Camera.Area(rect, 1000));
                parameters.setFocusAreas(area);
            }
            camera.setDisplayOrientation(90); //竖屏画面
            camera.setParameters(parameters); //保存设置
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (success) {
            camera.setOneShotPreviewCallback(this);
        } else {
            camera.autoFocus(this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        // NV21 uses 12 bits per pixel, so a 1280x960 buffer of 1843200 bytes gives 1228800 pixels
        // and scale 1. Any other buffer length rescales both sides to match it.
        int pixels = data.length * 8 / ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        double scale = Math.sqrt(pixels * 1.0 / previewSize.width / previewSize.height);
        int w = (int) Math.round(previewSize.width * scale), h = (int) Math.round(previewSize.height * scale);
        YuvImage yuvimage = new YuvImage(data, camera.getParameters().getPreviewFormat(), w, h, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        yuvimage.compressToJpeg(new Rect(0, 0, w, h), 100, baos);
        byte[] rawImage = baos.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
        // Sensor frames are landscape while the view is portrait, so frame width maps to view
        // height. Example: a 1080x1440 view has a 960x137 window. For a 1280x960 frame the crop
        // width is 1280 * 137 / 1440 = 121 and the crop height is 960 * 960 / 1080 = 853, placed
        // at x = 579, y = 53.
        bitmap = Bitmap.createBitmap(bitmap,
                (bitmap.getWidth() - bitmap.getWidth() * scanLocateView.windowHeight / scanLocateView.height) / 2,
                (bitmap.getHeight() - bitmap.getHeight() * scanLocateView.windowWidth / scanLocateView.width) / 2,
                bitmap.getWidth() * scanLocateView.windowHeight / scanLocateView.height,
                bitmap.getHeight() * scanLocateView.windowWidth / scanLocateView.width
        );

        Matrix matrix = new Matrix();
        // Turns the cropped strip upright, so the example above becomes 853 wide and 121 tall like
        // the on-screen window.
        matrix.postRotate(90);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

        // Frames in any other pixel config are re-encoded as JPEG and decoded as ARGB_8888 before
        // recognition.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            ByteArrayOutputStream dataByte = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, dataByte);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeByteArray(dataByte.toByteArray(), 0, dataByte.size(), opts);
        }

        recogHandler.recognize(bitmap);
    }
}
