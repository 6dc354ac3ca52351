/*
 * Main menu screen: it measures the display, hands the size to ScannerApplication and routes taps
 * on its buttons to the camera, generator, history, favorites and settings screens. initData must
 * run before other code reads the shared sizes, because setScreenSize is what fills the pools and
 * derived values. Every launching tap goes through ActionManager.run and also needs the static
 * canOpenPages flag. onResume re-enables buttons that a tap disabled. A back press may instead
 * show a rate dialog whose progress is stored in Prefs under "user_times".
 */
package com.syderix.qrscanner.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syderix.qrscanner.ScannerApplication;
import com.syderix.qrscanner.activity.base.BaseActivity;
import com.syderix.qrscanner.activity.generate.GenerateCategoryActivity;
import com.syderix.qrscanner.activity.history.HistoryActivity;
import com.syderix.qrscanner.common.annotation.ViewId;
import com.syderix.qrscanner.common.callback.ActionCallback;
import com.syderix.qrscanner.common.util.ActionManager;
import com.syderix.qrscanner.common.camera.CameraActivity;
import app.qr.util.Prefs;
import app.qr.util.ToastUtils;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;
import com.syderix.qrscanner.view.CornerImageView;

import java.lang.reflect.Field;

/**
 * 主界面，根据指定模式进行跳转
 */
public class MainVisionActivity extends BaseActivity implements OnClickListener {

    /**
     * initListeners calls setOnClickListener on each of these bound fields, so every one must be
     * non-null by then.
     */
    @ViewId(R.id.setting)
    private ImageView settingButton;

    @ViewId(R.id.im_help)
    private ImageView helpButton;

    /**
     * Clicks on the scanButton id open GenerateCategoryActivity, which matches this field's name
     * rather than the id's.
     */
    @ViewId(R.id.scanButton)
    private CornerImageView generateButton;

    @ViewId(R.id.im_favorites)
    private CornerImageView favoritesButton;

    /**
     * Clicks on the translationButton id open HistoryActivity with isHistory set to true.
     */
    @ViewId(R.id.translationButton)
    private CornerImageView historyButton;

    @ViewId(R.id.takePhotoImageView)
    private ImageView takePhotoButton;

    private int screenWidth;
    private int screenHeight;

    private ScannerApplication app;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    public void parseIntent() {
    }

    @Override
    @SuppressWarnings("deprecation")
    public void initData(Bundle savedInstanceState) {
        WindowManager manager = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        // Display.getWidth and getHeight are deprecated, hence the SuppressWarnings annotation on
        // this method.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        // The pools, halfWidth, scanCenterY and iconSize in ScannerApplication stay empty or zero
        // until this call has run.
        app = (ScannerApplication) getApplicationContext();
        app.setScreenSize(screenWidth, screenHeight);
        // This is 0 when the reflective lookup in getStatusBarHeight fails.
        ScannerApplication.statusBarHeight = getStatusBarHeight();
    }

    @Override
    public void initListeners() {
        generateButton.setOnClickListener(this);

        favoritesButton.setOnClickListener(this);
        historyButton.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);

        settingButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to this screen drops the cached snapshot bitmap and makes the buttons
        // clickable again, because some click handlers disable their button before launching.
        ScannerApplication.getInstance().recycleBitmap();
        takePhotoButton.setClickable(true);
        historyButton.setClickable(true);
        generateButton.setClickable(true);
        favoritesButton.setClickable(true);
    }


    @Override
    public void onBackPressed() {
        // When showRateDialog returns true the dialog is showing and this activity stays open.
        // Cancel then finishes the activity; OK leaves it open behind the store page.
        if (!showRateDialog()) {
            super.onBackPressed();
        }
    }

    private boolean showRateDialog() {
        // Trace from a fresh install: the count is 0, so back shows the dialog and Cancel stores
        // 1. The next back shows it again and Cancel stores 2. After that, back exits normally;
        // after OK the count is 100 and the dialog never shows again.
        int rateTime = Prefs.getInt("user_times", 0);
        // Values 100, 2 and anything from 103 up skip the dialog; every other value shows it.
        if (rateTime == 100 || rateTime == 2 || rateTime >=103) {
            return false;
        } else {
            Prefs.putInt("user_times",rateTime);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_rate_us_guide, null);
            builder.setView(view);
            final Dialog dialog = builder.create();
            dialog.show();
            TextView tvCancel = view.findViewById(R.id.tv_no);
            TextView tvOk = view.findViewById(R.id.tv_sure);
            tvCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // rateTime is captured from the enclosing call, so Cancel stores one more than
                    // the value read when the dialog opened.
                    Prefs.putInt("user_times",rateTime+1);
                    dialog.dismiss();
                    finish();
                }
            });
            tvOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 100 is one of the values that skip the dialog, so after OK back presses exit
                    // normally.
                    Prefs.putInt("user_times",100);
                    dialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage("com.android.vending");
                    intent.setData(Uri.parse("market://details?id=com.syderix.qrscanner.qrcodescanner.qrcodegenerator"));
                    try{
                        // resolveActivity checks that some activity in the store package can
                        // handle the market link; if none can, a toast is shown, and any exception
                        // from starting the activity is ignored.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            ToastUtils.showToast( R.string.google_play_not_found);
                        }
                    }catch (Exception ex){}
                }
            });
            return true;
        }
    }

    @Override
    public void onClick(View v) {
        // 点击了，进行跳转

        ScannerApplication.scanMode = -1;
        if (v.getId() == R.id.setting) {
            // 设置
            Intent intent = new Intent(MainVisionActivity.this, SettingActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.im_help) {
            // help button does nothing
        } else if (v.getId() == R.id.takePhotoImageView && ScannerApplication.canOpenPages) {
            // The launch happens inside onAction, which ActionManager calls; none of these
            // callbacks reads the status argument.
            ActionManager.getInstance().run(new ActionCallback() {
                @Override
                public void onAction(boolean status) {
                    // The button is disabled before starting so a second tap cannot open another
                    // camera screen; onResume turns it back on.
                    takePhotoButton.setClickable(false);
                    Intent intent = new Intent(MainVisionActivity.this, CameraActivity.class);
                    // The camera screen learns its mode through this static field, not an intent
                    // extra.
                    ScannerApplication.scanMode = R.id.barcode_mode;
                    startActivity(intent);
                    ScannerApplication.canOpenPages = false;
                }
            });
        } else if (v.getId() == R.id.scanButton && ScannerApplication.canOpenPages) {
            ActionManager.getInstance().run(new ActionCallback() {
                @Override
                public void onAction(boolean status) {
                    Intent intent = new Intent(MainVisionActivity.this, GenerateCategoryActivity.class);
                   startActivity(intent);
                }
            });
        }  else if (v.getId() == R.id.im_favorites && ScannerApplication.canOpenPages) {
            ActionManager.getInstance().run(new ActionCallback() {
                @Override
                public void onAction(boolean status) {
                    favoritesButton.setClickable(false);
                    Intent intent = new Intent(MainVisionActivity.this, HistoryActivity.class);
                    // The same screen is used for both: false shows favorites, and the
                    // historyButton path passes true for history.
                    intent.putExtra("isHistory", false);
                    startActivity(intent);
                }
            });
        } else if (v.getId() == R.id.translationButton && ScannerApplication.canOpenPages) {
            ActionManager.getInstance().run(new ActionCallback() {
                @Override
                public void onAction(boolean status) {
                    Intent intent = new Intent(MainVisionActivity.this, HistoryActivity.class);
                    intent.putExtra("isHistory", true);
                    startActivity(intent);
                }
            });
        } else if (v.getTag() != null) {
            ((Integer) v.getTag()).intValue();
        }
    }


    @Override
    public void onDestroy() {
        // Clears the cached bitmap and the last scanned content so they are not held after the
        // main screen is destroyed.
        ScannerApplication.getInstance().recycleBitmap();
        System.gc();
        ScannerApplication.getInstance().setLastContent(null);
        super.onDestroy();
    }

    /**
     * 获取设备顶部状态栏高度
     */
    private int getStatusBarHeight() {
        // Reflection reads the internal status_bar_height dimension id and then resolves it in
        // pixels; any failure, such as the field being absent, is printed and leaves 0.
        int result = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(o).toString());
            result = getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
