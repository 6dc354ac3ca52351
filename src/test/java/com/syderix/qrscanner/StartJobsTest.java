/*
 * Walks the app from launch to the main screen under Robolectric. The splash waits on an
 * interstitial ad before opening the language screen, and the chosen language card stores a code
 * that later screens render in. Main-screen buttons route through the interstitial manager, and
 * back press drives a rate dialog whose count is kept in Prefs under user_times. Each screen
 * change is checked by popping the application's next started intent with opened, so intents must
 * be read in the order they were started. Time moves only through idle, which advances the main
 * looper clock and runs the tasks that come due.
 */
package com.syderix.qrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.syderix.qrscanner.activity.MainVisionActivity;
import com.syderix.qrscanner.activity.SelectLanguageActivity;
import com.syderix.qrscanner.activity.SettingActivity;
import com.syderix.qrscanner.activity.SplashActivity;
import com.syderix.qrscanner.activity.generate.GenerateCategoryActivity;
import com.syderix.qrscanner.activity.history.HistoryActivity;
import com.syderix.qrscanner.common.camera.CameraActivity;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

import app.ads.interstitial.InterstitialAdLoader;
import app.ads.interstitial.InterstitialAdManager;
import app.qr.util.Prefs;

/** Start, language choice, main screen, rate-us, settings, return from background. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test, so ad loaders, Prefs and the stored language start fresh.
        AppState.reset();
    }

    private static void idle(long ms) {
        // idle(0) runs only work that is already due; larger values also run delayed work such as
        // the splash timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next started intent, checked to open the given screen. */
    private Intent opened(Class<? extends Activity> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String language(Activity activity) {
        // The locale in the activity's own configuration shows whether the stored language was
        // applied to that screen.
        return activity.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Makes the store resolvable by adding an activity that answers ACTION_VIEW for market: URIs;
     * without it the rate action finds no handler and shows google_play_not_found instead.
     */
    private void installStore() {
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    @Test
    public void launcherShowsSplashAdAfter3sThenOpensLanguageChoice() {
        // Started the way the launcher starts the app, through the package's launch intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The ad is ready as soon as setup returns, yet nothing opens before the 3 s mark.
        assertTrue(InterstitialAdLoader.getInstance().isAdLoaded());
        assertNull(shadowOf(app).getNextStartedActivity());
        // (Robolectric runs the logo animation at once, moving the clock with it)
        idle(3500);
        // shown and closed: the dismissal used the ad up
        assertFalse(InterstitialAdLoader.getInstance().isAdLoaded());
        opened(SelectLanguageActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashWithoutAdOpensLanguageChoiceAt3sOnLoadFailureAnd6sWithNoAnswer() {
        // Makes the next load fail; the language screen still opens at the 3 s mark.
        InterstitialAd.failNextLoad = new LoadAdError("no fill");
        SplashActivity failed = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(3500);
        opened(SelectLanguageActivity.class);
        assertTrue(failed.isFinishing());

        ActivityController<SplashActivity> controller =
                Robolectric.buildActivity(SplashActivity.class).create();
        InterstitialAdLoader.getInstance().callback = null; // the load never reports back
        SplashActivity waiting = controller.start().resume().visible().get();
        // With neither an ad nor a failure reported, nothing opens at 3.5 s; the splash gives up
        // by 6.5 s.
        idle(3500);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(waiting.isFinishing());
        idle(3000);
        opened(SelectLanguageActivity.class);
        assertTrue(waiting.isFinishing());
    }

    @Test
    public void languageCardStoresCodeAndNextScreensShowThatLanguage() {
        // nothing stored yet: the system language
        assertEquals(Locale.getDefault().getLanguage(),
                language(Robolectric.buildActivity(SelectLanguageActivity.class).setup().get()));
        // card, stored code, the main screen's "History", the settings' "Privacy policy"
        Object[][] cards = {{R.id.cv_arabic, "ar", "السجل", "سياسة الخصوصية"},
                {R.id.cv_indonesian, "in", "Riwayat", "Kebijakan privasi"}};
        // Each card gets a fresh language screen: a click stores the code, finishes the screen and
        // opens the main screen, whose labels must then be in that language, as must the settings
        // screen's.
        for (Object[] card : cards) {
            SelectLanguageActivity choose =
                    Robolectric.buildActivity(SelectLanguageActivity.class).setup().get();
            choose.findViewById((Integer) card[0]).performClick();
            assertEquals(card[1], ScannerApplication.getInstance().getLanguage());
            assertTrue(choose.isFinishing());
            MainVisionActivity main = Robolectric.buildActivity(MainVisionActivity.class,
                    opened(MainVisionActivity.class)).setup().get();
            assertTrue(shows(main, (String) card[2]));
            main.findViewById(R.id.setting).performClick();
            assertTrue(shows(Robolectric.buildActivity(SettingActivity.class,
                    opened(SettingActivity.class)).setup().get(), (String) card[3]));
        }
    }

    private static boolean shows(Activity activity, String text) {
        // Searches the whole window for any view whose text matches, so a label can be checked
        // without knowing its view id.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void mainScreenButtonsOpenTheirScreensThroughTheInterstitial() {
        InterstitialAdManager.getInstance().preloadAd();
        MainVisionActivity main = Robolectric.buildActivity(MainVisionActivity.class).setup().get();
        // Lets the preloaded ad finish loading before any button is pressed.
        idle(0);
        // Settings opens directly and leaves the ad loaded for the scan button, which shows it and
        // uses it up.
        main.findViewById(R.id.setting).performClick();
        opened(SettingActivity.class);

        main.findViewById(R.id.scanButton).performClick();
        assertFalse(InterstitialAdManager.getInstance().isAdLoaded()); // shown and closed
        opened(GenerateCategoryActivity.class);
        // no ad is loaded: the action runs at once
        main.findViewById(R.id.translationButton).performClick();
        assertTrue(opened(HistoryActivity.class).getBooleanExtra("isHistory", false));
        main.findViewById(R.id.im_favorites).performClick();
        assertFalse(opened(HistoryActivity.class).getBooleanExtra("isHistory", true));

        main.findViewById(R.id.takePhotoImageView).performClick();
        Intent camera = opened(CameraActivity.class);
        // The camera button also sets ScannerApplication.scanMode to barcode_mode.
        assertEquals(R.id.barcode_mode, ScannerApplication.scanMode);
        main.findViewById(R.id.scanButton).performClick();
        // While a CameraActivity is open the scan button starts nothing; once that activity is
        // paused and stopped, the button works again.
        assertNull(shadowOf(app).getNextStartedActivity()); // blocked while the camera is open
        Robolectric.buildActivity(CameraActivity.class, camera).setup().pause().stop();
        main.findViewById(R.id.scanButton).performClick();
        opened(GenerateCategoryActivity.class);
    }

    @Test
    public void backAsksToRateUntilDeclinedTwiceThenExits() {
        // Each pass uses a fresh main screen: back opens the rate dialog instead of finishing, and
        // tv_no closes it, adds one to user_times and finishes the screen.
        for (int declined = 1; declined <= 2; declined++) {
            MainVisionActivity main = Robolectric.buildActivity(MainVisionActivity.class).setup().get();
            main.onBackPressed();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertFalse(main.isFinishing());
            dialog.findViewById(R.id.tv_no).performClick();
            assertEquals(declined, Prefs.getInt("user_times", 0));
            assertFalse(dialog.isShowing());
            assertTrue(main.isFinishing());
        }
        // Clears recorded dialogs so getLatestDialog returns null unless the third back shows a
        // new one; after two declines, back finishes at once.
        ShadowDialog.reset();
        MainVisionActivity main = Robolectric.buildActivity(MainVisionActivity.class).setup().get();
        main.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(main.isFinishing());
    }

    @Test
    public void rateNowMarksRatedAndOpensStoreOrToastsWithoutIt() {
        MainVisionActivity main = Robolectric.buildActivity(MainVisionActivity.class).setup().get();
        main.onBackPressed();
        // tv_sure sets user_times to 100; with no store installed, only the toast appears.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        assertEquals(100, Prefs.getInt("user_times", 0));
        assertEquals(app.getString(R.string.google_play_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        installStore();
        // Reset to 0 so that the next back shows the dialog again.
        Prefs.putInt("user_times", 0);
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        // With the store present, the intent is addressed to the store package with a market:
        // details URI for this app.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void settingsShowVersionAndStartPolicyRateAndShareIntents() {
        installStore();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView version = setting.findViewById(R.id.tv_version_name);
        assertEquals("V 1.0.12", version.getText().toString());
        // The version label's parent holds the setting rows; children 1 to 3 open the privacy
        // policy, the store listing and a share chooser.
        ViewGroup rows = (ViewGroup) version.getParent();
        rows.getChildAt(1).performClick();
        Intent policy = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://privacy.example/privacy_policy.html", policy.getDataString());
        rows.getChildAt(2).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(store.getDataString().startsWith("market://details?id="));
        rows.getChildAt(3).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text is invite_friend_text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.invite_friend_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void returnAfterMoreThan10sInBackgroundGetsNextInterstitialReady() throws Exception {
        ActivityController<MainVisionActivity> main =
                Robolectric.buildActivity(MainVisionActivity.class).setup();
        idle(0);
        assertFalse(InterstitialAdManager.getInstance().isAdLoaded()); // the first start is no return
        // Shifting the private stoppedAtMillis back by away makes the restart measure that many
        // milliseconds in the background without the test waiting.
        Field stoppedAt = ScannerApplication.class.getDeclaredField("stoppedAtMillis");
        stoppedAt.setAccessible(true);
        // Being away 9000 ms leaves no ad loaded and 11000 ms loads one; the 9 s pass runs first
        // so its false result cannot be hidden by an ad already loaded.
        for (long away : new long[] {9000, 11000}) {
            main.pause().stop();
            stoppedAt.setLong(app, stoppedAt.getLong(app) - away);
            main.restart().resume();
            idle(0);
            assertEquals(away > 10000, InterstitialAdManager.getInstance().isAdLoaded());
        }
    }
}
