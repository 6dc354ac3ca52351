/*
 * Lets the user pick one of six interface languages from cards, stores the chosen code in the
 * application object, then opens the main screen and closes itself. initListeners points every
 * card at this activity's onClick, which switches on the clicked view's id. initData starts an
 * interstitial preload through the shared manager while the user chooses.
 */
package com.syderix.qrscanner.activity;

import android.os.Bundle;
import android.view.View;

import androidx.cardview.widget.CardView;

import app.ads.interstitial.InterstitialAdManager;
import app.qr.util.IntentLauncher;

import com.syderix.qrscanner.ScannerApplication;
import com.syderix.qrscanner.activity.base.BaseActivity;
import com.syderix.qrscanner.common.annotation.ViewId;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;

public class SelectLanguageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Each card carries one of the ids that onClick switches on, so adding a language needs a
     * field here, a listener in initListeners and a case in onClick.
     */
    @ViewId(R.id.cv_english)
    public CardView cardEnglish;
    @ViewId(R.id.cv_arabic)
    public CardView cardArabic;
    @ViewId(R.id.cv_indonesian)
    public CardView cardIndonesian;
    @ViewId(R.id.cv_portuguese)
    public CardView cardPortuguese;
    @ViewId(R.id.cv_spanish)
    public CardView cardSpanish;
    @ViewId(R.id.cv_russian)
    public CardView cardRussian;

    @Override
    public void initData(Bundle savedInstanceState) {
        // This only starts loading; nothing in this screen shows the ad.
        InterstitialAdManager.getInstance().preloadAd();
    }

    @Override
    public void initListeners() {
        cardEnglish.setOnClickListener(this);
        cardArabic.setOnClickListener(this);
        cardIndonesian.setOnClickListener(this);
        cardPortuguese.setOnClickListener(this);
        cardSpanish.setOnClickListener(this);
        cardRussian.setOnClickListener(this);
    }

    @Override
    public void parseIntent() {

    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_choose_lang;
    }

    @Override
    public void onClick(View v) {
        // Maps each card id to a language code; for example, the Indonesian card stores "in", the
        // older code Java's Locale uses for Indonesian. An id outside the six cases keeps the
        // current language but still reaches the navigation below.
        switch (v.getId()) {
            case R.id.cv_english:
                ScannerApplication.getInstance().setLanguage("en");
                break;
            case R.id.cv_arabic:
                ScannerApplication.getInstance().setLanguage("ar");
                break;
            case R.id.cv_indonesian:
                ScannerApplication.getInstance().setLanguage("in");
                break;
            case R.id.cv_portuguese:
                ScannerApplication.getInstance().setLanguage("pt");
                break;
            case R.id.cv_spanish:
                ScannerApplication.getInstance().setLanguage("es");
                break;
            case R.id.cv_russian:
                ScannerApplication.getInstance().setLanguage("ru");
                break;
            default:
                break;
        }
        IntentLauncher.startMainVision(this);
        // Closing this screen after starting the next keeps it out of the back stack, so back from
        // the main screen does not return here.
        finish();
    }
}
