/*
 * Shows the menu of code types to generate. Each click handler starts the text-generation screen
 * through IntentLauncher with its own type code, and the title bar's back button returns through
 * BaseActivity.
 */
package com.syderix.qrscanner.activity.generate;

import android.os.Bundle;
import android.view.View;

import app.qr.util.IntentLauncher;

import com.syderix.qrscanner.activity.base.BaseActivity;
import com.syderix.qrscanner.common.annotation.ViewId;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;
import com.syderix.qrscanner.view.TitleView;

public class GenerateCategoryActivity extends BaseActivity {
    @ViewId(R.id.view_title)
    public TitleView titleView;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_generate_category;
    }

    @Override
    public void parseIntent() {

    }

    @Override
    public void initListeners() {
        titleView.setListener(this);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        titleView.setTitle(R.string.code_generate);
    }

    /**
     * The seven handlers pass the codes 0 to 6, one code each. The View argument is unused and
     * only fits the signature that layout onClick attributes require.
     */
    public void onContactClick(View v) {
        IntentLauncher.startGenerateText(this, 6);
    }

    public void onEmailClick(View view) {
        IntentLauncher.startGenerateText(this, 4);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onSmsClick(View view) {
        IntentLauncher.startGenerateText(this, 3);
    }

    public void onTelephoneClick(View view) {
        IntentLauncher.startGenerateText(this, 2);
    }

    public void onTextClick(View view) {
        IntentLauncher.startGenerateText(this, 0);
    }

    public void onUrlClick(View view) {
        IntentLauncher.startGenerateText(this, 1);
    }

    public void onWiFiClick(View view) {
        IntentLauncher.startGenerateText(this, 5);
    }
}
