/*
 * Settings screen with a title bar, a version label and three click handlers. Each handler passes
 * the user to another app through an intent: a browser for the privacy policy, the store app for
 * rating, and the system chooser for sharing. Each handler takes a View to fit the click-handler
 * signature and does not use it.
 */
package com.syderix.qrscanner.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.qr.util.ToastUtils;

import com.syderix.qrscanner.activity.base.BaseActivity;
import com.syderix.qrscanner.common.annotation.ViewId;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;
import com.syderix.qrscanner.view.TitleView;

public class SettingActivity extends BaseActivity {
    @ViewId(R.id.view_title)
    public TitleView titleView;
    @ViewId(R.id.tv_version_name)
    public TextView versionName;

    @Override
    public void parseIntent() {

    }

    @Override
    public void initData(Bundle savedInstanceState) {
        titleView.setTitle(R.string.setting);
        // The label is a fixed string; nothing here reads the installed package's version.
        versionName.setText("V 1.0.12");
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_setting_feedback;
    }

    @Override
    public void initListeners() {
        // Routes the title bar's callbacks to the handlers this activity inherits from the base
        // class.
        titleView.setListener(this);
    }

    public void onPrivacyPolicyClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://privacy.example/privacy_policy.html"));
        startActivity(intent);
    }

    public void onRateUsClick(View view) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
        // Binding the intent to the store app's package means resolveActivity returns null when
        // that app is absent, which leads to the toast instead of a failed start.
        rateIntent.setPackage("com.android.vending");
        String packageName = "com.syderix.barcode_scanner";
        Uri uri = Uri.parse("market://details?id=" + packageName);
        rateIntent.setData(uri);
        try {
            if (rateIntent.resolveActivity(this.getPackageManager()) != null) {
                this.startActivity(rateIntent);
            } else {
                ToastUtils.showToast(R.string.google_play_not_found);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * share app
     */
    public void onShareAPPClick(View view) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_friend_text));
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Wrapping the intent in createChooser makes the system list every app that accepts plain
        // text each time, instead of reusing a remembered default.
        startActivity(Intent.createChooser(shareIntent, "share to"));
    }
}
