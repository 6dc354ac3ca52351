/*
 * Chooses the camera preview and picture sizes to fit the screen, then writes them to the camera
 * along with focus, flash and display rotation. initFromCameraParameters must run first. It reads
 * the screen size and the supported sizes, tries findExactSize, and falls back to findBestSize or
 * to the camera's current sizes, leaving the results in cameraResolution and pictureResolution.
 * setDesiredParameters then reads those two fields, so calling it before init would meet null
 * points. Every size test pairs a camera width with the screen height and a camera height with the
 * screen width, treating camera sizes as turned 90 degrees from the screen.
 */
package camera.scan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.syderix.qrscanner.ScannerApplication;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;

import java.util.List;

/**
 * A class which deals with reading, parsing, and setting the camera
 * parameters which are used to configure the camera hardware.
 */
public class CameraConfigurationManager {

    public Context context;
    public Point screenResolution;
    public Point cameraResolution;
    public Point pictureResolution;
    /**
     * Integer preview format as reported by the camera after initFromCameraParameters;
     * previewFormatString holds the raw "preview-format" value, which is null if the camera does
     * not report that key.
     */
    public int previewFormat;
    public String previewFormatString;
    /**
     * True only when findExactSize found a pair, in which case setDesiredParameters also forces
     * the preview size.
     */
    public boolean exactMatch = false;

    public CameraConfigurationManager(Context context) {
        this.context = context;
    }

    /**
     * Returns the supported size closest to the screen, scored as the width gap to the screen
     * height plus the height gap to the screen width, or null for a null list or when no size is
     * wide enough. On a 720x1280 screen a 1280x720 size scores 0 and ends the loop at once;
     * without it, 1920x1080 scores 640+360=1000 and 640x480 is skipped as too narrow. Ties keep
     * the earlier size.
     */
    public final Point findBestSize(List<Camera.Size> resolutions, Point screenResolution) {
        if (resolutions == null) {
            return null;
        }

        int bestMatchX = 0;
        int bestMatchY = 0;
        int diff = Integer.MAX_VALUE;
        for (Camera.Size resolution : resolutions) {
            int newX = resolution.width;
            int newY = resolution.height;

            // Sizes narrower than the screen height are never chosen, so the preview is not scaled
            // up along that axis.
            if (newX < screenResolution.y) {
                continue;
            }

            int newDiff = Math.abs(newX - screenResolution.y) + Math.abs(newY - screenResolution.x);
            if (newDiff == 0) {
                bestMatchX = newX;
                bestMatchY = newY;
                break;
            } else if (newDiff < diff) {
                bestMatchX = newX;
                bestMatchY = newY;
                diff = newDiff;
            }
        }

        // Both values stay 0 when every size was skipped, which is how the no-match case reaches
        // the null return.
        if (bestMatchX > 0 && bestMatchY > 0) {
            return new Point(bestMatchX, bestMatchY);
        }

        return null;
    }

    /**
     * When the picture list holds a size equal to the preview (Camera.Size compares width and
     * height), both fields point to the same Point object, so changing one changes the other.
     */
    public final void setBestSizes(Camera.Size cameraPreview, List<Camera.Size> pictureSizes, Camera.Size cameraPicture) {
        cameraResolution = new Point(cameraPreview.width, cameraPreview.height);

        if (pictureSizes.indexOf(cameraPreview) > -1) {
            pictureResolution = cameraResolution;
        } else {
            pictureResolution = new Point(cameraPicture.width, cameraPicture.height);
        }
    }

    public Point getCameraResolution() {
        return cameraResolution;
    }

    public Point getScreenResolution() {
        return screenResolution;
    }


    public void initFromCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        screenResolution = new Point(display.getWidth(), display.getHeight());

        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();

        // On success findExactSize has already filled both resolution fields through setBestSizes;
        // only the failure path chooses sizes here.
        exactMatch = findExactSize(previewSizes, pictureSizes, screenResolution);
        if (!exactMatch) {
            cameraResolution = findBestSize(previewSizes, screenResolution);
            if (cameraResolution == null) {
                // No supported preview size was wide enough, so the size the camera already uses
                // is kept.
                cameraResolution = new Point(parameters.getPreviewSize().width,
                        parameters.getPreviewSize().height);
            }

            pictureResolution = findBestSize(pictureSizes, screenResolution);
            if (pictureResolution == null) {
                pictureResolution = new Point(parameters.getPictureSize().width,
                        parameters.getPictureSize().height);
            }
        }

        previewFormat = parameters.getPreviewFormat();
        previewFormatString = parameters.get("preview-format");
    }

    public boolean isExactMatch() {
        return exactMatch;
    }

    /**
     * Both lists must be non-null. The first pass needs preview and picture both exactly the
     * rotated screen size. The second takes the first pair in list order where the preview is at
     * least screen-height wide, the picture height is at most twice the screen width, and the
     * aspect ratios match by cross-multiplying, which avoids float rounding. On a 720x1280 screen,
     * preview 1920x1080 with picture 1280x720 passes: 720 <= 1440 and 1080*1280 = 720*1920 =
     * 1382400.
     */
    public final boolean findExactSize(List<Camera.Size> previewSizes, List<Camera.Size> pictureSizes, Point screenResolution) {
        /* first try to get same preview and picture sizes */
        for (Camera.Size cameraPreview : previewSizes) {
            for (Camera.Size cameraPicture : pictureSizes) {
                if (cameraPreview.width == screenResolution.y && cameraPicture.width == screenResolution.y &&
                        cameraPreview.height == screenResolution.x && cameraPicture.height == screenResolution.x) {

                    setBestSizes(cameraPreview, pictureSizes, cameraPicture);
                    return true;
                }
            }
        }

        /* then try a large enough preview whose aspect ratio matches the picture size */
        for (Camera.Size cameraPreview : previewSizes) {
            for (Camera.Size cameraPicture : pictureSizes) {
                if (cameraPreview.width >= screenResolution.y && cameraPicture.height <= 2 * screenResolution.x &&
                        cameraPreview.height * cameraPicture.width == cameraPicture.height * cameraPreview.width) {

                    setBestSizes(cameraPreview, pictureSizes, cameraPicture);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Turns the display rotation into the camera display angle as (90 - degrees) mod 360:
     * ROTATION_0 gives 90, ROTATION_90 gives 0, ROTATION_270 gives 180. A rotation outside the
     * four cases is treated as 0.
     */
    public void setDisplayOrientation(Activity activity, Camera camera) {
        int degrees = 0;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result = (90 - degrees + 360) % 360;
		camera.setDisplayOrientation(result);
    }

    public void setDesiredParameters(Camera camera, Activity activity) {
        Camera.Parameters parameters = camera.getParameters();

        int mode = ScannerApplication.scanMode;
        // In any other mode without an exact match, the camera's own preview size is left in
        // place.
        if (mode == R.id.ocr_mode || mode == R.id.barcode_mode || exactMatch) {
            parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        }
        parameters.setPictureSize(pictureResolution.x, pictureResolution.y);

        // The supported focus modes are checked as one raw string, so macro is chosen whenever
        // that text contains "macro".
        String focusMode = parameters.get("focus-mode-values");

        if (focusMode != null) {
            if (focusMode.contains("macro")) {
                parameters.setFocusMode("macro");
            }
        }
        parameters.setFlashMode("off");

        camera.setParameters(parameters);
        // Orientation is set last, after the new parameters have been applied.
        setDisplayOrientation(activity, camera);
    }

}
