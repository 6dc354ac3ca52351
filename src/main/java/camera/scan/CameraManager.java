/*
 * Owns the one Camera object and offers a shared instance that init creates. The calls run in this
 * order: init, then openDriver with a surface holder (open the camera, read sizes once, apply
 * parameters), then startPreview, then requestPreviewFrame and requestAutoFocus while previewing,
 * and finally stopPreview and closeDriver. Scan rectangles are built in screen pixels around the
 * activity's scan centre, cached, and scaled into preview coordinates for the decoder.
 * takePictureAndSave either saves a rotated photo on a worker thread and opens the result screen,
 * or in card mode scales and saves the picture. The previewing and focusReady flags decide whether
 * frame, focus and picture requests go ahead.
 */
package camera.scan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.widget.Toast;

import app.qr.util.ScannerUtils;

import com.syderix.qrscanner.ScannerApplication;
import com.syderix.qrscanner.activity.RecogResultActivity;
import com.syderix.qrscanner.common.camera.CameraActivity;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;

import java.io.IOException;
import java.util.List;

/**
 * This object wraps the Camera service object and expects to be the only one talking to it. The
 * implementation encapsulates the steps needed to take preview-sized images, which are used for
 * both preview and decoding.
 */
public class CameraManager implements Camera.ErrorCallback, Camera.ShutterCallback {

    public static final String TAG = CameraManager.class.getSimpleName();
    /**
     * Set only by init; getInstance returns null until init has run.
     */
    public static CameraManager instance = null;
    public CameraConfigurationManager configManager;
    public PreviewFrameCallback previewCallback;
    public FocusCallback autoFocusCallback;
    public Activity activity;
    /**
     * The exact value "takePicture" selects the save-and-recognise path in the picture callback;
     * any other non-null value takes the card path.
     */
    public String savedFileName = null;
    public Camera camera;
    /**
     * The four rectangles are computed on first request and then reused; screen-space ones come
     * from buildRect, and the preview-space ones are scaled copies.
     */
    public Rect framingRect;
    public Rect framingRectInPreview;
    public Rect barcodeRect;
    public Rect barcodeRectInPreview;
    /**
     * JPEG bytes of the last picture, held in a field so the worker thread can read them after the
     * callback returns.
     */
    public byte[] pictureData;
    /*
     * camera status
     */
    public boolean previewing; // whether preview
    /**
     * False while an autofocus request is outstanding; FocusCallback sets it back to true when
     * focusing ends.
     */
    public boolean focusReady;
    /**
     * Makes sure sizes are chosen only on the first openDriver, even if the camera is closed and
     * opened again.
     */
    public boolean initialized;
    public String flashMode = "off";
    /**
     * Parameters read back after configuration; setFlashMode edits and reapplies this copy.
     */
    public Camera.Parameters parameters;

    public CameraManager(Context context, Activity activity) {
        this.activity = activity;
        this.configManager = new CameraConfigurationManager(context);
        previewCallback = new PreviewFrameCallback(configManager);
        autoFocusCallback = new FocusCallback(this);
    }

    public static CameraManager getInstance() {
        return instance;
    }

    public static void init(Context context, Activity activity) {
        instance = new CameraManager(context, activity);
    }

    /**
     * previewing is left as it is, so stopPreview should come first or a later startPreview will
     * skip the camera.
     */
    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * A null conversion result is not cached, so the conversion is tried again on the next call
     * once the camera resolution is known.
     */
    public Rect getBarcodeRectInPreview() {
        if (barcodeRectInPreview == null) {
            Rect rect = getBarcodeRect();
            barcodeRectInPreview = convertToPreview(rect);
        }
        return barcodeRectInPreview;
    }

    public Rect getBarcodeRect() {
        if (barcodeRect == null) {
            // 80% of the screen width and 50% of its height, moved 70 pixels above the scan
            // centre.
            barcodeRect = buildRect(0.8f, 0.5f, 70);
        }

        return barcodeRect;
    }

    public String getFlashMode() {
        return this.flashMode;
    }

    public Rect getFramingRectInPreview() {
        if (framingRectInPreview == null) {
            Rect rect = getFramingRect();
            framingRectInPreview = convertToPreview(rect);
        }

        return framingRectInPreview;
    }

    public Rect getFramingRect() {
        if (framingRect == null) {
            // 75% of the screen width and 18.75% of its height, centred on the scan point.
            framingRect = buildRect(0.75f, 0.1875f, 0);
        }

        return framingRect;
    }

    /**
     * Scales screen x by cameraResolution.y / screen.x and screen y by cameraResolution.x /
     * screen.y, because camera width runs along the screen height. With a 720x1280 screen and a
     * 1920x1080 preview, left 72 becomes 72*1080/720 = 108 and top 320 becomes 320*1920/1280 =
     * 480. Multiplying before dividing keeps integer precision.
     */
    public Rect convertToPreview(Rect rect) {
        Point screenResolution = configManager.getScreenResolution();
        Point cameraResolution = configManager.getCameraResolution();
        if (cameraResolution == null) {
            return null;
        }

        Rect rectPreview = new Rect(rect);
        rectPreview.left = rectPreview.left * cameraResolution.y / screenResolution.x;
        rectPreview.right = rectPreview.right * cameraResolution.y / screenResolution.x;
        rectPreview.top = rectPreview.top * cameraResolution.x / screenResolution.y;
        rectPreview.bottom = rectPreview.bottom * cameraResolution.x / screenResolution.y;
        return rectPreview;
    }


    /**
     * Any mode other than OCR or barcode gets an empty 0x0 rectangle.
     */
    public Rect getRectForMode(int mode) {
        if (mode == R.id.ocr_mode) {
            return getFramingRectInPreview();
        } else if (mode == R.id.barcode_mode) {
            return getBarcodeRectInPreview();
        }
        return new Rect();
    }

    /**
     * Centres the rect on the point from getScanCenterX and getScanCenterY, shifted up by offset
     * pixels. The activity must be a CameraActivity. On a 720x1280 screen, proportions 0.8 and 0.5
     * give 576x640. Returns null before the screen size is read.
     */
    public Rect buildRect(float widthProportion, float heightProportion, int offset) {
        Point screenResolution = configManager.getScreenResolution();
        if (screenResolution == null) {
            return null;
        }

        int width = (int) (widthProportion * screenResolution.x);
        int height = (int) (heightProportion * screenResolution.y);

        int centerX = (int) ((CameraActivity) activity).getScanCenterX();
        int centerY = (int) ((CameraActivity) activity).getScanCenterY();

        // Halving with integers drops odd pixels: a width of 577 gives 288 on each side, so the
        // rectangle is 576 wide.
        return new Rect(centerX - width / 2, centerY - height / 2 - offset, centerX + width / 2,
                centerY + height / 2 - offset);
    }


    public boolean hasExactPreviewSize() {
        return configManager.isExactMatch();
    }

    /**
     * Does nothing if a camera is already open. Camera.open returns the first back-facing camera
     * or null when there is none, and that null becomes an IOException.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException();
            }
            camera.setPreviewDisplay(holder);
            camera.setErrorCallback(this);

            if (!initialized) {
                initialized = true;
                configManager.initFromCameraParameters(camera);
            }

            configManager.setDesiredParameters(camera, activity);
            // Read again after setDesiredParameters so the cached copy reflects what the camera
            // accepted.
            parameters = camera.getParameters();
        }
    }

    /**
     * Tells the user that a captured picture was not saved or shown. It posts to the UI thread,
     * because the take-picture worker thread has no looper to show a toast on.
     */
    public final void showSaveFailed() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        activity,
                        activity.getResources().getString(
                                R.string.image_save_failed),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Null or already recycled bitmaps are ignored.
     */
    public final void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Returns false if the camera is closed, not previewing, or still busy with an earlier focus.
     * With capture true, FocusCallback then takes a picture under the empty name "", which goes
     * down the card-mode branch of takePictureAndSave.
     */
    public boolean requestAutoFocus(boolean capture) {
        if (camera == null || !previewing) {
            return false;
        }
        if (!focusReady) {
            return false;
        }
        // Cleared before the request so a second call cannot start overlapping focus runs;
        // FocusCallback restores it.
        focusReady = false;
        autoFocusCallback.setPending(capture, "");
        try {
            camera.autoFocus(autoFocusCallback);
            return true;
        } catch (RuntimeException re) {
            return false;
        }
    }

    /**
     * The callback is one-shot and PreviewFrameCallback drops its handler after a single frame, so
     * each decode round needs a new call.
     */
    public void requestPreviewFrame(Handler handler, int message) {
        if (camera == null || !previewing) {
            return;
        }

        previewCallback.setHandler(handler, message);
        camera.setOneShotPreviewCallback(previewCallback);
    }

    @Override
    public void onError(int error, Camera camera) {
    }

    @Override
    public void onShutter() {
    }

    /**
     * A mode is applied only if the camera lists it; an unsupported mode leaves both the camera
     * and the flashMode field unchanged. With no flash modes listed, the field is reset to "off".
     */
    public void setFlashMode(String mode) {
        if (camera == null || parameters == null) {
            return;
        }

        List<String> modes = parameters.getSupportedFlashModes();
        // Check if camera flash exists
        if (modes != null && modes.size() != 0) {
            try {
                for (String flashMode : parameters.getSupportedFlashModes()) {
                    if (flashMode.equals(mode)) {
                        parameters.setFlashMode(mode);
                        camera.setParameters(parameters);
                        this.flashMode = mode;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            flashMode = "off";
        }
    }

    /**
     * Returns true even when the camera is closed or already previewing; false only when starting
     * the preview throws. focusReady is set first so the initial autofocus is allowed.
     */
    public boolean startPreview() {
        try {
            if (camera != null && !previewing) {
                camera.startPreview();
                previewing = true;
                focusReady = true;

                requestAutoFocus(false);
            }
        } catch (RuntimeException re) {
            return false;
        }

        return true;
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            try {
                camera.stopPreview();
            } catch (RuntimeException re) {
                return;
            }
            // Clears the frame target so a frame arriving after the stop is not passed to the
            // decoder.
            previewCallback.setHandler(null, 0);
            previewing = false;
        }
    }


    /**
     * fname must not be null. previewing is cleared before the capture so frame and focus requests
     * stop. The third callback slot receives JPEG data.
     */
    public void takePictureAndSave(String fname) {
        savedFileName = fname;
        if (camera != null && previewing) {
            previewing = false;

            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    if (savedFileName.equals("takePicture")) {
                        pictureData = data;
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // The photo is turned 90 degrees before saving, to match the
                                    // portrait screen used when the sizes were chosen.
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(90);
                                    Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                            bitmap.getHeight(), matrix, true);
                                    String filePath = activity.getFilesDir() + "/recog";
                                    if (!ScannerUtils.saveCaptureImages(bmp, filePath, false)) {
                                        showSaveFailed();
                                        return;
                                    } else {
                                        Intent intent = new Intent();
                                        intent.setClass(activity, RecogResultActivity.class);
                                        intent.putExtra("filePath", filePath);
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.fade, R.anim.hold);
                                        // Recycled only after the file is written and the activity
                                        // started with its path, so nothing still needs the
                                        // pixels.
                                        recycleBitmap(bmp);
                                    }
                                } catch (Exception e) {
                                    showSaveFailed();
                                }
                            }
                        }).start();
                    } else {
                        // Only card mode acts on the picture; in every other mode the decoded
                        // bitmap is dropped.
                        try {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            int mode = ScannerApplication.scanMode;

                            if(mode == R.id.cardcode_mode) {
                                Matrix matrix = new Matrix();
                                // Pictures wider than 1500 pixels are scaled to 800 wide with the
                                // same ratio: 3000 wide gives a factor of 0.2667. Narrower
                                // pictures keep their size.
                                if (bitmap.getWidth() > 1500) {
                                    float times = 800.0f / bitmap.getWidth();
                                    matrix.postScale(times, times);
                                }
                                Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap
                                        .getHeight(), matrix, true);

                                ScannerUtils.saveBitmapToFile(mode, activity.getFilesDir()
                                        .getAbsolutePath(), bmp, "/card.jpg");
                                recycleBitmap(bmp);

                                // Clears the shared history before leaving the camera screen.
                                ScannerApplication.historyList.clear();
                                final Intent intent;
                                ((CameraActivity) activity).setStopped(true);
                                intent = new Intent();
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.fade, R.anim.hold);
                            }
                        } catch (Exception e) {
                            showSaveFailed();
                        }
                    }
                }
            });
        }
    }


}
