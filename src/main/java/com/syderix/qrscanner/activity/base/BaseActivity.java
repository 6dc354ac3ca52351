/*
 * Supplies the shared screen lifecycle. onCreate applies the chosen language, optionally locks
 * portrait, inflates the subclass layout and binds annotated views. It then calls parseIntent,
 * initListeners and initData in that order, so all three can use bound views. It also answers
 * title-bar callbacks: back clicks go to onBackPressed, and the two operate clicks are left empty
 * for subclasses. It owns one loading dialog, which is dismissed on destroy.
 */
package com.syderix.qrscanner.activity.base;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.fragment.app.FragmentActivity;

import view.inject.ViewInjector;
import app.qr.scanner.core.listener.TitleListener;
import app.widget.dialog.LoadingDialog;

import com.syderix.qrscanner.ScannerApplication;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;

import java.util.Locale;

public abstract class BaseActivity extends FragmentActivity implements TitleListener {
    public LoadingDialog loadingDialog;

    /**
     * Uses the stored language code when one is set; otherwise it builds a locale from the system
     * language alone, dropping any country part. It runs in onCreate before setContentView, so the
     * inflated layout gets strings in the chosen language.
     */
    public final void setAppLocale() {
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();
        String langCode = ScannerApplication.getInstance().getLanguage();
        if (!TextUtils.isEmpty(langCode)) {
            conf.locale = new Locale(langCode);
        } else {
            String sysLang = Locale.getDefault().getLanguage();
            conf.locale = new Locale(sysLang);
        }
        res.updateConfiguration(conf, null);
        res.flushLayoutCache();
        res.updateConfiguration(conf, dm);
    }

    /**
     * Clearing the reference makes a second call, such as the one in onDestroy, do nothing.
     */
    public void dismissLoading() {
        Dialog dialog = loadingDialog;
        if (dialog != null) {
            dialog.dismiss();
            loadingDialog = null;
        }
    }

    public void showLoading() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(R.string.wating_hint);
        loadingDialog.show();
    }

    @Override
    public void onBackClick() {
        onBackPressed();
    }

    @Override
    public void onOperateClick() {

    }

    @Override
    public void onSubOperateClick() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAppLocale();
        if (isForcePortrait()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        int layoutId = getLayoutResId();
        // A subclass returning -1 gets no layout, but view injection and the three init calls
        // still run.
        if (layoutId != -1) {
            setContentView(layoutId);
        }
        ViewInjector.inject(this, this);
        parseIntent();
        initListeners();
        initData(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        dismissLoading();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Reasserts portrait on resume if the requested orientation was changed while the screen
        // was away.
        if (isForcePortrait()) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        super.onResume();
    }

    public abstract int getLayoutResId();
    public abstract void initData(Bundle savedInstanceState);
    public boolean isForcePortrait() {
        return false;
    }
    public abstract void parseIntent();
    public abstract void initListeners();
}
