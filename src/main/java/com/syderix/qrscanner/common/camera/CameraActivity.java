/*
 * Runs the live camera scan screen. It opens the camera once the preview surface exists and the
 * camera permission is granted, hands scanning to a CaptureHandler, and receives decode outcomes
 * in handleDecodeMessage. A successful barcode decode is parsed with ZXing's ResultParser and
 * saved to scan history. When no result is on screen yet, the decode is displayed through
 * showBarcodeResult, which classifies the format on a worker thread and posts the outcome back to
 * a handler. The recognized flag ties the flow together: showBarcodeResult sets it, and the close
 * button, the back key or a result code of 1 clear it; resetResultView also asks the handler for a
 * new decode. onPause releases the handler on a background thread that startCamera joins before
 * reopening the driver, onStop closes the driver, and images picked from the album are saved to
 * app storage and passed by path to RecogResultActivity.
 */
package com.syderix.qrscanner.common.camera;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import camera.scan.CameraManager;
import camera.scan.CaptureHandler;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import app.qr.util.AdManager;
import app.qr.util.HistoryStore;
import app.qr.util.ScannerUtils;
import app.qr.util.ToastUtils;

import app.ads.callback.AdCallback;

import com.syderix.qrscanner.ScannerApplication;
import com.syderix.qrscanner.activity.RecogResultActivity;
import com.syderix.qrscanner.activity.base.BaseActivity;
import com.syderix.qrscanner.common.annotation.ViewId;
import com.google.zxing.client.result.ParsedResultType;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;
import com.syderix.qrscanner.view.BarcodeResultView;
import com.syderix.qrscanner.view.CustomImageView;
import com.wifi.adsdk.consts.WiFiADModel;

import java.io.IOException;

/**
 * 二维码(一维码)拍摄
 */
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {

    public static String tag = CameraActivity.class.getSimpleName();

    /**
     * Created in startCamera unless scanMode is card mode, and set back to null by the pause
     * thread, so it is null in card mode and between onPause and the next startCamera; callers
     * must allow for null.
     */
    public CaptureHandler captureHandler = null;

    public SurfaceView previewView = null;

    @ViewId(R.id.barcode_result_view)
    public BarcodeResultView resultView;

    @ViewId(R.id.rl_album)
    public RelativeLayout albumLayout;

    @ViewId(R.id.im_favorite)
    public ImageView favoriteImage;

    @ViewId(R.id.tv_action)
    public TextView actionText;

    @ViewId(R.id.im_type_index)
    public CustomImageView typeIndexImage;

    @ViewId(R.id.cim_flash)
    public ImageView flashButton;

    @ViewId(R.id.im_flash)
    public ImageView flashImage;

    // 相册按钮
    @ViewId(R.id.cim_album)
    public ImageView albumButton;

    // Home按钮
    @ViewId(R.id.cim_home)
    public ImageView homeButton = null;

    // Close按钮
    @ViewId(R.id.buttonClose)
    public ImageView closeButton = null;

    // 条码索引视图
    @ViewId(R.id.barcodeIndexView)
    public CustomImageView barcodeIndexImage = null;

    // 识别结果布局
    @ViewId(R.id.barcodeResultLayout)
    public RelativeLayout resultLayout = null;

    // 条码结果视图
    @ViewId(R.id.barcodecode_result_view)
    public CustomImageView barcodeImage = null;

    // 识别结果
    @ViewId(R.id.infoRelativeLayout)
    public RelativeLayout infoLayout = null;

    /**
     * True while a decoded result is on screen; set only by showBarcodeResult and cleared by
     * resetResultView and by a result code of 1. handleDecodeMessage and onBackPressed branch on
     * it.
     */
    public boolean recognized = false;

    @ViewId(R.id.tagTextView)
    public TextView tagText = null;

    @ViewId(R.id.nameTextView)
    public TextView nameText = null;

    @ViewId(R.id.cv_ad_container)
    public CardView adContainer;

    @ViewId(R.id.fl_ad_container)
    public FrameLayout adFrame;

    public int displayWidth;
    public int displayHeight;

    public ScannerApplication app;

    /**
     * Holds one of the R.id mode ids copied from the application in initData; it is compared
     * against barcode_mode, ocr_mode and cardcode_mode.
     */
    public int scanMode;

    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed, so it tells onResume whether the
     * surface outlived the pause.
     */
    public boolean surfaceReady = false;

    public Result barcodeResult = null;

    public ParsedResult parsedResult = null;

    public String recogPath = null;

    public boolean active = true;

    public boolean stopped = false;

    public String resultText = null;

    public Handler uiHandler = null;

    public String resultType = null;

    /**
     * Timestamp passed to addScanHistory for the shown result; the favorite button reuses it as
     * the key for addFavorite and removeFavorite.
     */
    public long lastResultTime;

    public String barcodeFormat = null;

    /**
     * Whether the shown result has been added to favorites; reset to false by updateActionButtons
     * for each newly shown result and by the close button.
     */
    public boolean favorited = false;

    /**
     * When true, onTouchEvent skips tap-to-focus; onResume clears it.
     */
    public boolean touchBlocked;

    /** Releases the capture handler after onPause; startCamera waits for it to end. */
    public Thread pauseThread;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_preview;
    }

    @Override
    public void parseIntent() {

    }

    @Override
    public void initData(Bundle savedInstanceState) {
        app = (ScannerApplication) getApplicationContext();
        // Screen size and scan mode are read from static fields of the application, so these must
        // be filled before this activity starts; CameraManager.init must run before the camera
        // methods call getInstance.
        displayWidth = ScannerApplication.screenWidth;
        displayHeight = ScannerApplication.screenHeight;
        scanMode = ScannerApplication.scanMode;
        CameraManager.init(getApplication(), this);

    }

    @Override
    public void initListeners() {
        albumButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        favoriteImage.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps a repeated callback from opening the camera a second time while the
        // surface is already marked ready.
        if (!surfaceReady) {
            surfaceReady = true;
            openCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the next onResume wait for surfaceCreated instead of opening the
        // camera at once.
        surfaceReady = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    public final void openCamera(SurfaceHolder surfaceHolder) {
        // Below API 23 the install-time grant is enough. From API 23 on, a missing runtime grant
        // sends a request with code 0, and the camera is then started from
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startCamera(surfaceHolder);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        } else {
            startCamera(surfaceHolder);
        }
    }

    public boolean cameraErrorShown = false;

    public final void startCamera(SurfaceHolder surfaceHolder) {
        try {
            // A quick pause and resume: the pause's release of the capture handler ends first.
            if (pauseThread != null) {
                pauseThread.join();
            }
            // An IOException from the driver shows a plain open-failure message, and any
            // RuntimeException is treated as an init failure that offers a settings dialog; both
            // return before the preview starts.
            CameraManager.getInstance().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            ScannerUtils.showMessageDialog(this, getResources().getString(R.string.camera_open_fail));
            return;
        } catch (RuntimeException e) {
            ScannerUtils.showDialogWithSettings(this, getResources().getString(R.string.camera_init_fail));
            return;
        } catch (InterruptedException ignored) {
        }
        // A failed preview only shows a dialog; the method still goes on to create the capture
        // handler.
        boolean result = CameraManager.getInstance().startPreview();
        if (!result) {
            ScannerUtils.showMessageDialog(this, getResources().getString(R.string.camera_open_fail));
        }
        // Only one handler exists at a time, and onPause's thread nulls it so the next start
        // builds a fresh one that gets the current recognized flag. Card mode never gets a
        // handler, so keepScreenOn returns early there.
        if (captureHandler == null) {
            if (scanMode != R.id.cardcode_mode) {
                captureHandler = new CaptureHandler(this, recognized);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift triggers focus, so one tap asks once; returning true consumes every
        // touch event, including those that do not focus.
        if (!touchBlocked && event.getAction() == MotionEvent.ACTION_UP) {
            CameraManager.getInstance().requestAutoFocus(false);
        }
        return true;
    }

    /**
     * 屏幕一直亮着
     */
    public final void keepScreenOn() {
        try {
            // The handler is read into a local and checked for null because the pause thread may
            // already have released it.
            Handler handler = captureHandler;
            if (handler == null)
                return;
            // Each call removes the pending keep_screen_on message and posts a new one 10*60*1000
            // = 600000 ms (ten minutes) later, so that message arrives only after ten minutes
            // without user interaction; the capture handler decides what it does.
            handler.removeMessages(R.id.keep_screen_on);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            captureHandler.sendEmptyMessageDelayed(R.id.keep_screen_on, 10 * 60 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载广告
     */
    public final void loadAd() {
        // Clearing the frame first keeps repeated result displays from stacking banners. The card
        // container becomes visible only once an ad has loaded, and a failure leaves its
        // visibility unchanged.
        adFrame.removeAllViews();
        AdManager.getInstance().showBannerAd(this, adFrame, "scan_result_key", WiFiADModel.AD_MODEL_LIGHT_MIDDLE, false, new AdCallback() {
            @Override
            public void onAdLoaded() {
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailed() {
            }

            @Override
            public void onAdClicked() {
            }
        });
    }

    /**
     * Exposes the capture handler as a plain Handler; it returns null in card mode and after a
     * pause has released it.
     */
    public Handler getHandler() {
        return captureHandler;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public ScannerApplication getApp() {
        return app;
    }

    /**
     * Both scan-centre values come from the application object, so initData must have set app
     * first.
     */
    public float getScanCenterX() {
        return app.getHalfWidth();
    }

    public float getScanCenterY() {
        return app.getScanCenterY();
    }

    /**
     * Sorts decode outcomes by message id. Messages for a mode other than scanMode are dropped,
     * and the failure ids for the matching mode do nothing further, so only barcode_succeeded in
     * barcode mode changes state.
     */
    public void handleDecodeMessage(Message message) {
        switch (message.what) {
            case R.id.ocr_failed:
                if (scanMode != R.id.ocr_mode) {
                    return;
                }

                break;
            case R.id.barcode_succeeded:
                if (scanMode != R.id.barcode_mode) {
                    return;
                }
                // Each successful decode goes into history. While a result is already on screen,
                // the newer one goes there alone: the shown result keeps its fields and buttons.
                if (recognized) {
                    Result newer = (Result) message.obj;
                    ParsedResult newerParsed = ResultParser.parseResult(newer);
                    HistoryStore.addScanHistory(newerParsed.getDisplayResult(), newer.getBarcodeFormat().toString(),
                            newerParsed.getType().toString(), System.currentTimeMillis());
                    break;
                }
                // A first result fills every field the buttons read: parsedResult for
                // onOperateClick, resultText for copy, share and favorite, and barcodeFormat for
                // the classification in showBarcodeResult. updateActionButtons runs before display
                // so the icon and label match the new type.
                barcodeResult = (Result) message.obj;
                parsedResult = ResultParser.parseResult(barcodeResult);
                barcodeFormat = barcodeResult.getBarcodeFormat().toString();
                resultType = parsedResult.getType().toString();
                updateActionButtons(parsedResult.getType());
                resultText = parsedResult.getDisplayResult();
                lastResultTime = System.currentTimeMillis();
                HistoryStore.addScanHistory(resultText, barcodeFormat, resultType, lastResultTime);
                // recognized is false here because the branch above breaks out when it is true, so
                // showBarcodeResult runs for each first result.
                if (!recognized) {
                    showBarcodeResult();
                }
                break;
            case R.id.barcode_failed:
                if (scanMode != R.id.barcode_mode) {
                    return;
                }
                break;
        }
    }

    /**
     * Picks the icon and action label from the ZXing result type; for example, TEL gives the phone
     * icon and the call label, and any type not listed falls to the text icon with the browser
     * label. The favorite mark is cleared first because a new result has not been saved yet.
     */
    public final void updateActionButtons(ParsedResultType parsedResultType) {
        favorited = false;
        favoriteImage.setImageResource(R.drawable.ic_like);
        switch (parsedResultType) {
            case URI:
                typeIndexImage.setBackgroundResource(R.drawable.ic_internet);
                actionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_internet, 0, 0, 0);
                actionText.setText(R.string.open_in_browser);
                break;
            case EMAIL_ADDRESS:
                typeIndexImage.setBackgroundResource(R.drawable.ic_email_white);
                actionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_white, 0, 0, 0);
                actionText.setText(R.string.send_email);
                break;
            case TEL:
                typeIndexImage.setBackgroundResource(R.drawable.ic_phone_white);
                actionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_phone_white, 0, 0, 0);
                actionText.setText(R.string.call);
                break;
            case SMS:
                typeIndexImage.setBackgroundResource(R.drawable.ic_sms_white);
                actionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sms_white, 0, 0, 0);
                actionText.setText(R.string.send_message);
                break;
            case ADDRESSBOOK:
                typeIndexImage.setBackgroundResource(R.drawable.ic_contact_white);
                actionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_contact_white, 0, 0, 0);
                actionText.setText(R.string.add_contact);
                break;
            case WIFI:
                typeIndexImage.setBackgroundResource(R.drawable.ic_wifi_white);
                actionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wifi_white, 0, 0, 0);
                actionText.setText(R.string.open_in_settings);
                break;
            default:
                typeIndexImage.setBackgroundResource(R.drawable.ic_text_white);
                actionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_internet, 0, 0, 0);
                actionText.setText(R.string.open_in_browser);
        }
    }

    /**
     * Serves both the type heading from showTypeTitle and, in showErrorMessage, the raw result
     * text as heading.
     */
    public final void setTitle(String result) {
        tagText.setText(result);
        ScannerUtils.prepare();
    }

    /**
     * Asks any app that handles GET_CONTENT for an openable image, and request code 0 routes the
     * pick back to onActivityResult. If no app can take the intent, the exception is caught and a
     * toast is shown.
     */
    public final void openAlbum() {
        try {
            Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); // "android.intent.action.GET_CONTENT"
            innerIntent.addCategory(Intent.CATEGORY_OPENABLE);
            innerIntent.setType("image/*");
            startActivityForResult(innerIntent, 0);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast(this, "没有可以打开的相册");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 comes only from openAlbum. A cancelled pick leaves data null, and the
        // exception from that is swallowed by the catch below; a picture that can't be read
        // finds no code.
        if (requestCode == 0) {
            ContentResolver resolver = getContentResolver();
            try {
                Uri uri = Uri.parse(data.getData().toString());
                byte[] bytes = ScannerUtils.readStreamToBytes(resolver.openInputStream(uri));
                BitmapFactory.Options op = new BitmapFactory.Options();
                // inSampleSize 2 asks BitmapFactory to halve each side, so a 4000x3000 photo
                // decodes as 2000x1500, a quarter of the pixels.
                op.inSampleSize = 2;
                Bitmap bitmap = ScannerUtils.decodeBitmap(bytes, op);
                // The image is saved to a fixed file in app storage, so each pick overwrites the
                // previous one. Only the path goes to RecogResultActivity, which is why the bitmap
                // can be recycled right after startActivity.
                recogPath = getFilesDir() + "/recog";
                if (!ScannerUtils.saveCaptureImages(bitmap, recogPath, true)) {
                    Toast.makeText(this, "图片保存失败,请重新拍摄!", Toast.LENGTH_LONG).show();
                    return;
                }

                Intent cropIntent = new Intent();
                cropIntent.setClass(this, RecogResultActivity.class);
                cropIntent.putExtra("filePath", recogPath);
                cropIntent.putExtra("type", "album");
                startActivity(cropIntent);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } catch (Exception e) {
                if (data != null) {
                    ToastUtils.showToast(R.string.no_barcode_result);
                }
            }
        } else if (resultCode == 1) {
            infoLayout.setVisibility(View.INVISIBLE);
            recognized = false;
            barcodeImage.setVisibility(View.INVISIBLE);
            resultView.setRecognized(recognized);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cim_album:
                openAlbum();
                break;
            // The close button clears the favorite state before resetting, so the next result
            // starts unmarked.
            case R.id.buttonClose:
                favorited = false;
                favoriteImage.setImageResource(R.drawable.ic_like);
                resetResultView();
                break;
            case R.id.cim_flash:
                // The flash toggles by reading the current mode: OFF switches to TORCH, and any
                // other mode switches to OFF.
                if (CameraManager.getInstance().getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                    flashImage.setImageResource(R.drawable.ic_flash_on);
                    CameraManager.getInstance().setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    flashImage.setImageResource(R.drawable.ic_flash_off);
                    CameraManager.getInstance().setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                break;
            // Adding and removing a favorite both key on lastResultTime, so toggling affects only
            // the result currently on screen.
            case R.id.im_favorite:
                if (favorited) {
                    favorited = false;
                    favoriteImage.setImageResource(R.drawable.ic_like);
                    HistoryStore.removeFavorite(lastResultTime);
                } else {
                    favorited = true;
                    favoriteImage.setImageResource(R.drawable.ic_liked);
                    HistoryStore.addFavorite(resultText, barcodeFormat, resultType, lastResultTime);
                }
                break;
            case R.id.cim_home:
                finish();
                break;
        }
    }

    /**
     * Copies resultText as plain text under a fixed label; taking a View lets it serve as a click
     * handler.
     */
    public void onCopyClick(View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", resultText);
        clipboard.setPrimaryClip(clip);
        ToastUtils.showToast(R.string.copy_success);
    }

    /**
     * Offers resultText to a chooser of apps that accept text/plain.
     */
    public void onShareClick(View view) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, resultText);
        startActivity(Intent.createChooser(i, "Share"));
    }


    /**
     * Dispatches on parsedResult's type with the display text, matching the labels set by
     * updateActionButtons; it expects a result to have been shown so that parsedResult is set.
     */
    public void onOperateClick(View view) {

        String result = resultText;
        switch (parsedResult.getType()) {
            case URI:
                ScannerUtils.openWebPage(this, result);
                break;
            case EMAIL_ADDRESS:
                ScannerUtils.sendEmail(this, result);
                break;
            case TEL:
                ScannerUtils.dialPhone(this, result);
                break;
            case SMS:
                ScannerUtils.sendSms(this, result);
                break;
            case ADDRESSBOOK:
                ScannerUtils.addContact(this, result, true);
                break;
            case WIFI:
                ScannerUtils.openWifiSettings(this);
                break;
            default:
                ScannerUtils.searchGoogle(this, result);
        }
    }

    /**
     * Hides the result and asks the handler for another decode before clearing recognized; with no
     * handler (card mode or after a pause), only the views are reset.
     */
    public final void resetResultView() {
        infoLayout.setVisibility(View.INVISIBLE);
        if (captureHandler != null) {
            captureHandler.requestDecode();
        }
        recognized = false;
        barcodeImage.setVisibility(View.INVISIBLE);
        resultView.setRecognized(recognized);
    }

    /**
     * Marks the result as shown and displays the frame bitmap cached in the application if it is
     * still usable. It then builds a Handler on the calling thread's looper and sends it message 2
     * to start classification.
     */
    public final void showBarcodeResult() {
        recognized = true;
        resultView.setRecognized(recognized);
        try {
            Bitmap bitmap = ScannerApplication.cachedBitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                barcodeImage.setVisibility(View.VISIBLE);
                barcodeImage.setImageBitmap(ScannerApplication.cachedBitmap);
            }
        } catch (Exception ignored) {
        }
        // Message 2 starts a worker thread that maps barcodeFormat to 5, 15 or 1 and posts that
        // code back. Codes 5 and 15 show the type heading, 1 shows the no-result message, and 0
        // shows the raw text as heading; each of these display steps loads an ad.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!Thread.currentThread().isInterrupted()) {
                    switch (msg.what) {
                        case 0:
                            infoLayout.setVisibility(View.VISIBLE);
                            resultLayout.setVisibility(View.VISIBLE);
                            resultLayout.setClickable(true);
                            setTitle(resultText);
                            loadAd();
                            break;
                        case 1:
                            showErrorMessage(R.string.no_barcode_result);
                            break;
                        case 5:
                            showTypeTitle(5);
                            break;
                        case 15:
                            showTypeTitle(15);
                            break;
                        case 2:
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    // 根据条码格式区分一维码(5)和二维码(15)
                                    Message msg = new Message();
                                    // For example, QR_CODE gives 15 and the QR code heading,
                                    // EAN_13 gives 5 and the barcode heading, and a format in
                                    // neither list gives 1, the no-result message.
                                    switch (barcodeFormat) {
                                        case "RSS_14":
                                        case "RSS_EXPANDED":
                                        case "CODABAR":
                                        case "CODE_39":
                                        case "CODE_93":
                                        case "CODE_128":
                                        case "EAN_8":
                                        case "EAN_13":
                                        case "MAXICODE":
                                        case "ITF":
                                        case "UPC_A":
                                        case "UPC_E":
                                        case "UPC_EAN_EXTENSION":
                                        case "PDF_417":
                                            msg.what = 5;
                                            break;
                                        case "DATA_MATRIX":
                                        case "QR_CODE":
                                        case "AZTEC":
                                            msg.what = 15;
                                            break;
                                        default:
                                            msg.what = 1;
                                            break;
                                    }
                                    uiHandler.sendMessage(msg);
                                }
                            }).start();
                            break;
                    }
                }
            }
        };
        uiHandler.sendEmptyMessage(2);
    }

    /**
     * Called in barcode mode from onResume, passing the current recognized flag so the result view
     * matches whether a result is on screen.
     */
    public final void showResultView() {
        resultView.setRecognized(recognized);
        resultView.setVisibility(View.VISIBLE);
        albumLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the result row unclickable and puts the error text in the name line, with resultText
     * as the heading.
     */
    public final void showErrorMessage(int resId) {
        infoLayout.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.VISIBLE);
        setTitle(resultText);
        resultLayout.setClickable(false);
        nameText.setText(resId);
        loadAd();
    }

    /**
     * A type of 15 gives the QR code heading and any other value gives the barcode heading; the
     * name line shows resultText.
     */
    public final void showTypeTitle(int type) {
        infoLayout.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.VISIBLE);
        if (type == 15) {
            setTitle(getResources().getString(R.string.qrcode));
        } else {
            setTitle(getResources().getString(R.string.barcode));
        }
        nameText.setText(resultText);
        loadAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        // OCR mode keeps the screen on for the whole resume, while barcode mode shows the result
        // view and the album button.
        if (scanMode == R.id.ocr_mode) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if (scanMode == R.id.barcode_mode) {
            showResultView();
        }
        previewView = findViewById(R.id.preview_view);
        previewView.setVerticalScrollBarEnabled(true);
        previewView.setHorizontalScrollBarEnabled(true);
        SurfaceHolder surfaceHolder = previewView.getHolder();
        // A surface that survived the pause will not raise surfaceCreated again, so the camera
        // opens here. Otherwise, registering the callback defers opening to surfaceCreated.
        if (surfaceReady) {
            openCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        touchBlocked = false;
        // The shared history list in the application is emptied on each resume.
        ScannerApplication.historyList.clear();
    }

    @Override
    public void onPause() {
        // The release runs off the UI thread because quitSynchronously blocks, and startCamera
        // joins this thread before reopening. With no handler, stopping the preview is the only
        // release.
        active = false;
        pauseThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (captureHandler != null) {
                    captureHandler.quitSynchronously();
                    captureHandler = null;
                } else {
                    CameraManager.getInstance().stopPreview();
                }
            }
        });
        pauseThread.start();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Frees the bitmaps held by the result view and the application's cached frame, which is
        // the one showBarcodeResult displayed.
        resultView.recycleBitmaps();
        ScannerApplication.getInstance().recycleBitmap();
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        stopped = false;
        super.onStart();
    }

    @Override
    public void onStop() {
        // The driver closes on every stop, so startCamera reopens it through openDriver after a
        // restart.
        CameraManager.getInstance().closeDriver();
        ScannerApplication.canOpenPages = true;
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant starts the camera on the preview surface directly, since openCamera returned
        // without starting it; a denial or an empty result shows the settings dialog once.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera(previewView.getHolder());
        } else if (!cameraErrorShown) {
            cameraErrorShown = true;
            ScannerUtils.showDialogWithSettings(this, getResources().getString(R.string.camera_init_fail));
        }
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses a shown result and resumes scanning; only a back press with nothing
        // shown leaves the screen.
        if (recognized) {
            resetResultView();
            return;
        }
        finish();
        super.onBackPressed();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key press pushes the keep-screen-on timer back through keepScreenOn.
        keepScreenOn();
    }

}
