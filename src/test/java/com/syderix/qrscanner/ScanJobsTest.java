/*
 * Drives the camera scanning flow end to end under Robolectric. The main screen's camera button
 * starts CameraActivity, and the test raises its preview surface by hand. Synthetic NV21 frames
 * carrying ZXing-drawn QR codes then pass through the app's registered preview callback to the
 * decode thread, and from there to the result panel and HistoryStore. startCamera must run first
 * in every test, because it fills controller and cam, and fills camera only when permission is
 * granted; feed and focused depend on these. After handing over a frame, feed waits until the app
 * either asks for the next frame or marks a result, so frames never outrun the decoder.
 */
package com.syderix.qrscanner;

import static com.syderix.qrscanner.AppState.await;
import static com.syderix.qrscanner.AppState.idle;
import static com.syderix.qrscanner.AppState.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syderix.qrscanner.activity.MainVisionActivity;
import com.syderix.qrscanner.activity.RecogResultActivity;
import com.syderix.qrscanner.activity.WebviewActivity;
import com.syderix.qrscanner.common.camera.CameraActivity;
import com.syderix.qrscanner.common.data.HistoryItem;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.qr.util.HistoryStore;
import camera.scan.CameraManager;
import camera.scan.DecodeHandler;

@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * Kept so a test can drive the activity's lifecycle, as quickPauseAndResumeKeepsScanning does
     * with pause and resume.
     */
    private ActivityController<CameraActivity> controller;
    private CameraActivity cam;
    /**
     * Shadow of the camera CameraManager opened; startCamera(false) leaves it null until the test
     * grants permission and fetches it itself.
     */
    private ShadowCamera camera;

    @Before
    public void setUp() throws Exception {
        // Runs before every test: the tests read CameraManager and HistoryStore through static
        // getters and count history entries from zero.
        AppState.reset();
    }

    // Main screen, camera button, CameraActivity as it starts; then its preview surface comes up.
    private void startCamera(boolean granted) throws Exception {
        // Granting before the main screen starts lets CameraActivity open the camera during setup;
        // without it, the activity requests the permission and no camera is opened.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        }
        MainVisionActivity main = Robolectric.setupActivity(MainVisionActivity.class);
        main.findViewById(R.id.takePhotoImageView).performClick();
        // Runs the click's queued main-looper work so the start of CameraActivity is recorded
        // before it is read.
        idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the intent the main screen actually sent, so whatever extras it carries reach
        // the activity.
        controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        cam = controller.get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(cam.previewView).getFakeSurfaceHolder();
        // Fires surfaceCreated on every registered callback, walking a copy of the list so a
        // callback that registers or removes others during the call cannot break the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        if (granted) {
            // Only a granted start has an open camera to shadow.
            camera = shadowOf(CameraManager.getInstance().camera);
        }
    }

    // An NV21 preview frame, white, with a QR code of text written as luminance where the barcode
    // scan area is read: the area's screen x runs up the landscape rows, its y along them.
    private static byte[] frame(String text) throws Exception {
        Point size = CameraManager.getInstance().configManager.getCameraResolution();
        // With the 640x480 resolution used here this is 640 * 480 * 3 / 2 = 460800 bytes: a full
        // luminance plane plus a half-size chroma plane, all 255, so a null text gives a blank
        // white frame.
        byte[] data = new byte[size.x * size.y * 3 / 2];
        Arrays.fill(data, (byte) 255);
        if (text != null) {
            Rect area = CameraManager.getInstance().getRectForMode(R.id.barcode_mode);
            // The code is square, so its side is the area's shorter edge; for the barcode area
            // (48, 44, 432, 363) that is min(384, 319) = 319.
            int side = Math.min(area.width(), area.height());
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            for (int i = 0; i < side; i++) {
                for (int j = 0; j < side; j++) {
                    if (qr.get(i, j)) {
                        // Module (i, j) lands on row size.y - area.right - 1 + i, column area.top
                        // + j; with the numbers above, (0, 0) goes to row 480 - 432 - 1 = 47,
                        // column 44, the pixel copyRect places at the rotated area's top-right.
                        data[(size.y - area.right - 1 + i) * size.x + area.top + j] = 0;
                    }
                }
            }
        }
        return data;
    }

    // Hands a frame to the preview callback the app registered; waits for the next frame request
    // (no code) or a shown result.
    private void feed(byte[] frame) throws Exception {
        final CameraManager manager = CameraManager.getInstance();
        // The preview callback holds a handler only while the app waits for a frame, so this
        // catches a scanner that stopped asking for frames.
        assertNotNull("no frame requested", manager.previewCallback.handler);
        camera.invokePreviewCallback(frame);
        // The handler is set again once the decoder fails and requests another frame, and
        // recognized turns true once a code decodes; waiting for either keeps the next feed or
        // assertion from racing the decode thread.
        await(() -> manager.previewCallback.handler != null || cam.recognized);
    }

    private static int icon(ImageView view) {
        // Drawables are compared by the resource id the shadow records they were created from,
        // since each view holds its own drawable object.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private void awaitTitle(final int title, final String text) throws Exception {
        // Both texts must match, so a title left over from an earlier result cannot end the wait
        // early.
        await(() -> cam.getString(title).contentEquals(cam.tagText.getText())
                && text.contentEquals(cam.nameText.getText()));
        assertEquals(View.VISIBLE, cam.infoLayout.getVisibility());
    }

    @Test
    public void cameraFrameWithQrCodeShowsResultAndGoesIntoHistory() throws Exception {
        startCamera(false);
        // Without a granted permission the activity requests CAMERA and opens no camera.
        assertEquals(CAMERA, shadowOf(cam).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(CameraManager.getInstance().camera);
        // A denial shows the camera_init_fail dialog and still leaves the camera closed.
        cam.onRequestPermissionsResult(0, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(cam.getString(R.string.camera_init_fail), message.getText().toString());
        assertNull(CameraManager.getInstance().camera);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // Granted both in the package manager and in the result delivered to the activity, after
        // which the camera opens and previews.
        cam.onRequestPermissionsResult(0, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        camera = shadowOf(CameraManager.getInstance().camera);
        assertTrue(camera.isPreviewing());

        // A blank frame decodes nothing, so the panel stays hidden and the app asks for another
        // frame.
        feed(frame(null));
        assertEquals(View.INVISIBLE, cam.infoLayout.getVisibility());
        feed(frame("Hello scanner"));
        awaitTitle(R.string.qrcode, "Hello scanner");
        // History may be written after the panel shows, hence the wait; plain text is stored as
        // type TEXT with format QR_CODE.
        await(() -> HistoryStore.getScanHistory().size() == 1);
        HistoryItem item = HistoryStore.getScanHistory().get(0);
        assertEquals("Hello scanner", item.getContent());
        assertEquals("QR_CODE", item.getFormat());
        assertEquals("TEXT", item.getType());
    }

    @Test
    public void resultPanelActionsFlashBackAndHome() throws Exception {
        startCamera(true);
        Camera.Parameters parameters = CameraManager.getInstance().camera.getParameters();
        // Declares off and torch as supported so the flash button has modes to switch between;
        // each click flips both the mode and the icon.
        Shadow.<ShadowCamera.ShadowParameters>extract(parameters).setSupportedFlashModes("off", "torch");
        cam.flashButton.performClick();
        assertEquals("torch", parameters.getFlashMode());
        assertEquals(R.drawable.ic_flash_on, icon(cam.flashImage));
        cam.flashButton.performClick();
        assertEquals("off", parameters.getFlashMode());
        assertEquals(R.drawable.ic_flash_off, icon(cam.flashImage));

        final String url = "http://example.com/a";
        feed(frame(url));
        awaitTitle(R.string.qrcode, url);
        // A second code decoded while this one is shown goes into history alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Posted straight to the activity's handler as a decode result; it is stored first in
        // history with the tel: scheme dropped, while the panel keeps showing the url.
        Message.obtain(cam.getHandler(), R.id.barcode_succeeded, new Result("tel:+999", null, null,
                BarcodeFormat.QR_CODE)).sendToTarget();
        await(() -> HistoryStore.getScanHistory().size() == 2);
        assertEquals("+999", HistoryStore.getScanHistory().get(0).getContent());
        assertEquals(url, cam.nameText.getText().toString());
        // Favoriting toggles: the first click adds the shown url to favorites and swaps the icon,
        // the second removes it.
        cam.favoriteImage.performClick();
        assertEquals(R.drawable.ic_liked, icon(cam.favoriteImage));
        await(() -> HistoryStore.getFavorites().size() == 1 && url.equals(HistoryStore.getFavorites().get(0).getContent()));
        cam.favoriteImage.performClick();
        assertEquals(R.drawable.ic_like, icon(cam.favoriteImage));
        await(() -> HistoryStore.getFavorites().isEmpty());

        ViewGroup actions = cam.findViewById(R.id.actions);
        // Children 1 and 2 of the actions row copy the text to the clipboard and share it through
        // a chooser whose wrapped intent carries the text.
        actions.getChildAt(1).performClick();
        ClipboardManager clipboard = (ClipboardManager) cam.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(cam.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());
        actions.getChildAt(2).performClick();
        Intent chooser = shadowOf(cam).getNextStartedActivity();
        assertEquals(url, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // For a url the main action reads open_in_browser and opens WebviewActivity with the url
        // under KEY_URL.
        assertEquals(cam.getString(R.string.open_in_browser), cam.actionText.getText().toString());
        cam.actionText.performClick();
        Intent web = shadowOf(cam).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(url, web.getStringExtra(WebviewActivity.KEY_URL));

        // close resumes scanning; the next code's type sets the action button
        cam.closeButton.performClick();
        assertEquals(View.INVISIBLE, cam.infoLayout.getVisibility());
        feed(frame("tel:+123456"));
        // Only +123456 is shown because the tel: prefix is dropped, and the tel type switches the
        // main action to call.
        awaitTitle(R.string.qrcode, "+123456");
        assertEquals(cam.getString(R.string.call), cam.actionText.getText().toString());

        // Back with the panel open only closes it and resumes scanning; the home button is what
        // finishes the activity.
        cam.onBackPressed();
        assertFalse(cam.isFinishing());
        assertEquals(View.INVISIBLE, cam.infoLayout.getVisibility());
        assertNotNull("scanning resumes", CameraManager.getInstance().previewCallback.handler);
        cam.homeButton.performClick();
        assertTrue(cam.isFinishing());
    }

    @Test
    public void albumPictureIsSavedAndRecognised() throws Exception {
        startCamera(true);
        cam.albumButton.performClick();
        // The album button asks for content through ACTION_GET_CONTENT; the test answers with a
        // uri whose stream it registers, so the activity reads the PNG through the content
        // resolver.
        ShadowActivity.IntentForResult pick = shadowOf(cam).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri uri = Uri.parse("content://media/external/images/1");
        // A QR code in the picture's top-left quarter: the album path decodes it at half size,
        // which Robolectric's bitmap decoder does by keeping that quarter.
        byte[] picture = png(new QRCodeWriter().encode("album text", BarcodeFormat.QR_CODE, 240, 240), 480, 480);
        shadowOf(cam.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture));
        shadowOf(cam).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The picked picture is saved to a file and passed on by path, without the .jpg suffix, to
        // RecogResultActivity, which does the decoding.
        Intent recog = shadowOf(cam).getNextStartedActivity();
        assertEquals(RecogResultActivity.class.getName(), recog.getComponent().getClassName());
        assertTrue(new File(recog.getStringExtra("filePath") + ".jpg").isFile());

        RecogResultActivity result = Robolectric.buildActivity(RecogResultActivity.class, recog).setup().get();
        TextView tag = result.findViewById(R.id.tagTextView);
        TextView name = result.findViewById(R.id.nameTextView);
        // The decoded text appears only after setup returns, hence the wait; the screen then shows
        // the qrcode title, and history gets one entry.
        await(() -> "album text".contentEquals(name.getText()));
        assertEquals(cam.getString(R.string.qrcode), tag.getText().toString());
        await(() -> HistoryStore.getScanHistory().size() == 1);
        assertEquals("album text", HistoryStore.getScanHistory().get(0).getContent());
    }

    @Test
    public void scanAreaForTheModeMapsTheScreenOntoTheRotatedFrame() throws Exception {
        startCamera(true);
        CameraManager manager = CameraManager.getInstance();
        // These two resolutions fix every rectangle and offset checked below.
        assertEquals(new Point(320, 470), manager.configManager.getScreenResolution());
        assertEquals(new Point(640, 480), manager.configManager.getCameraResolution());
        // Barcode: 256x235 around (160, 220), 70 up: (32, 33, 288, 267); x * 480 / 320, y * 640 / 470.
        Rect barcode = manager.getRectForMode(R.id.barcode_mode);
        assertEquals(new Rect(48, 44, 432, 363), barcode);
        // OCR: 240x88 around (160, 220): (40, 176, 280, 264).
        assertEquals(new Rect(60, 239, 420, 359), manager.getRectForMode(R.id.ocr_mode));
        // cardcode_mode has no scan area, only an empty rect.
        assertTrue(manager.getRectForMode(R.id.cardcode_mode).isEmpty());

        // The frame is landscape; the area turns a quarter clockwise: its first landscape row
        // (480 - 432 - 1 = 47) from column 44 becomes the area's right column, top down.
        byte[] data = new byte[640 * 480 * 3 / 2];
        data[47 * 640 + 44] = 1;
        data[47 * 640 + 44 + 318] = 2;
        data[(47 + 383) * 640 + 44] = 3;
        // One byte per pixel of the 384 x 319 barcode area.
        byte[] out = new byte[384 * 319];
        DecodeHandler handler = (DecodeHandler) cam.captureHandler.decodeThread.getHandler();
        // copyRect turns row r, column c into output row c - 44, column 383 - (r - 47): marker 1
        // at (47, 44) ends at (0, 383), marker 2 at (47, 362) at (318, 383), and marker 3 at (430,
        // 44) at (0, 0).
        handler.new DecodeTask(data, 640, 480, R.id.barcode_mode).copyRect(out, barcode);
        assertEquals(1, out[383]);
        assertEquals(2, out[318 * 384 + 383]);
        assertEquals(3, out[0]);

        // A task of a mode that decodes nothing here ends as well, so it holds back no frame or quit.
        DecodeHandler.DecodeTask ocr = handler.new DecodeTask(data, 640, 480, R.id.ocr_mode);
        // Run directly on the test thread, so the task has finished by the time running is read.
        ocr.run();
        assertFalse(ocr.running);
    }

    @Test
    public void quickPauseAndResumeKeepsScanning() throws Exception {
        startCamera(true);
        // The decode thread is still busy with a frame for a moment as the screen pauses.
        cam.captureHandler.decodeThread.getHandler().post(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        controller.pause().resume();
        feed(frame("after resume"));
        awaitTitle(R.string.qrcode, "after resume");
    }

    @Test
    public void titleIsQrCodeForMatrixFormatsAndBarcodeForTheRest() throws Exception {
        startCamera(true);
        BarcodeFormat[] formats = {BarcodeFormat.DATA_MATRIX, BarcodeFormat.AZTEC, BarcodeFormat.EAN_13,
                BarcodeFormat.PDF_417};
        int[] titles = {R.string.qrcode, R.string.qrcode, R.string.barcode, R.string.barcode};
        for (int i = 0; i < formats.length; i++) {
            // Cleared first because consecutive formats share a title, and awaitTitle would
            // otherwise pass on the previous result's text.
            cam.tagText.setText("");
            Message.obtain(cam.getHandler(), R.id.barcode_succeeded, new Result("4006381333931", null, null,
                    formats[i])).sendToTarget();
            awaitTitle(titles[i], "4006381333931");
            cam.closeButton.performClick();
        }
    }

    // Focus is asked on the 1st, 6th, 11th ... failure in a row; a decoded frame restarts the count.
    @Test
    public void failedFramesAskForFocusEveryFifthTimeAndASuccessRestartsTheCount() throws Exception {
        startCamera(true);
        // Answers the focus request made as the preview started, so each later check sees only
        // requests raised by the fed frames.
        camera.invokeAutoFocusCallback(true, null);
        StringBuilder focus = new StringBuilder();
        // Seven blank frames are failures 1 to 7; focus on the 1st and 6th gives YNNNNYN.
        for (int i = 0; i < 7; i++) {
            feed(frame(null));
            focus.append(focused());
        }
        // A decoded frame restarts the count, so after close the next blank frame is failure 1
        // again and asks for focus, adding the final Y.
        feed(frame("code"));
        assertTrue(cam.recognized);
        cam.closeButton.performClick();
        feed(frame(null));
        focus.append(focused());
        assertEquals("YNNNNYNY", focus.toString());
    }

    private String focused() {
        // Answers any pending request so the app sees focus complete, and the next call reports
        // only a request made after this one.
        if (!camera.hasRequestedAutoFocus()) {
            return "N";
        }
        camera.invokeAutoFocusCallback(true, null);
        return "Y";
    }
}
