/*
 * Splash screen that animates its logo and texts in, may show an interstitial, then opens the
 * language picker and closes. Two paths race: the ad loader's callbacks and a three-second timer.
 * They coordinate through three flags set on the main thread, and whichever side answers second
 * decides between showing the ad and navigating. navigateToMain's isFinishing guard absorbs any
 * late extra call.
 */
package com.syderix.qrscanner.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ads.interstitial.InterstitialAdLoader;
import app.ads.interstitial.InterstitialAdManager;
import app.qr.util.IntentLauncher;

import com.syderix.qrscanner.activity.base.BaseActivity;
import com.syderix.qrscanner.common.annotation.ViewId;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;

public class SplashActivity extends BaseActivity implements View.OnClickListener {

    @ViewId(R.id.im_logo)
    public ImageView logoImage;
    @ViewId(R.id.tv_app_name)
    public TextView appNameText;
    @ViewId(R.id.tv_app_tip)
    public TextView appTipText;
    @ViewId(R.id.progress_wheel)
    public ProgressBar progressWheel;

    /**
     * adLoaded means the loader reported an ad. initDone means no ad will be shown, because it was
     * skipped, failed to load or failed to show. timeoutReached means the first three-second wait
     * has passed. Each side checks the other side's flag so that only the later one acts.
     */
    public boolean adLoaded = false;
    public boolean timeoutReached = false;
    public boolean initDone = false;

    @Override
    public void parseIntent() {

    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_splash;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        showAdIfDue();
        scheduleNavigation();
        startLogoAnimation();
    }

    public final void showAdIfDue() {
        // No splash ad within three days after this fixed point in time
        long itemTime = 1676948193330L;
        // The window is 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms. Inside it no ad is requested and
        // initDone makes the timer navigate at 3 s.
        if (System.currentTimeMillis() - itemTime < 3 * 24 * 60 * 60 * 1000L) {
            initDone = true;
            return;
        }

        InterstitialAdLoader.getInstance().preloadAd(new InterstitialAdLoader.AdCallback() {
            @Override
            public void onAdLoaded() {
                adLoaded = true;
                // An ad arriving after the timer, at 4 s for example, is shown at once. One
                // arriving earlier, at 1.2 s for example, is left for the timer to show at 3 s.
                if (timeoutReached) {
                    InterstitialAdLoader.getInstance().show(SplashActivity.this);
                }
            }

            @Override
            public void onAdClosed() {
                progressWheel.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        navigateToMain();
                    }
                }, 100);
            }

            @Override
            public void onAdFailedToLoad() {
                // A failure before the timer only records initDone, and the timer then navigates
                // at 3 s.
                initDone = true;
                if (timeoutReached) {
                    navigateToMain();
                }
            }

            @Override
            public void onAdFailedToShow() {
                initDone = true;
                if (timeoutReached) {
                    navigateToMain();
                }
            }
        });
    }

    public final void scheduleNavigation() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                timeoutReached = true;
                if (adLoaded) {
                    // The loader is asked again because adLoaded never returns to false. If the
                    // loader no longer holds the ad, the app navigates instead of waiting.
                    if (InterstitialAdLoader.getInstance().isAdLoaded()) {
                        InterstitialAdLoader.getInstance().show(SplashActivity.this);
                    } else {
                        navigateToMain();
                    }
                } else if (initDone) {
                    navigateToMain();
                } else {
                    // If neither side has answered yet, the timer waits 3 s more. If there is
                    // still no answer, it resets timeoutReached so that a later onAdLoaded shows
                    // nothing over the next screen, and it navigates at 6 s.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!adLoaded && !initDone) {
                                timeoutReached = false;
                                navigateToMain();
                            }
                        }
                    }, 3000);
                }
            }
        }, 3000L);
    }

    public final void startLogoAnimation() {
        // The chain starts after 500 ms and each step runs 800 ms. The logo, name and tip
        // therefore finish at about 1.3, 2.1 and 2.9 s, and the wheel appears just before the 3 s
        // timer.
        logoImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateIn(logoImage, new AnimatorEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        animateIn(appNameText, new AnimatorEndListener() {
                            @Override
                            public void onAnimationEnd(Animator animator) {
                                animateIn(appTipText, new AnimatorEndListener() {
                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        progressWheel.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        });
                        // Starts the shared manager's preload once the logo finishes, in parallel
                        // with the name animation and separate from the splash loader above.
                        InterstitialAdManager.getInstance().preloadAd();
                    }
                });
            }
        }, 500);
    }

    public final void navigateToMain() {
        // A splash screen left with back, or one that already navigated, starts nothing more.
        if (isFinishing()) {
            return;
        }
        progressWheel.setVisibility(View.INVISIBLE);
        IntentLauncher.startSelectLanguage(this);
        finish();
    }

    /**
     * Slides the view up 100 pixels into place while it fades from transparent to opaque, both
     * over 800 ms; the listener may be null.
     */
    public final void animateIn(View view, AnimatorEndListener animatorEndListener) {
        view.setVisibility(View.VISIBLE);

        ObjectAnimator aTransY = ObjectAnimator.ofFloat(view, "translationY", 100, 0);
        ObjectAnimator aAlpha = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(aTransY, aAlpha);
        if (animatorEndListener != null) {
            animatorSet.addListener(animatorEndListener);
        }

        animatorSet.setDuration(800L);
        animatorSet.start();
    }

    /**
     * Leaves only onAnimationEnd abstract, so the chain above overrides just that method.
     */
    public abstract class AnimatorEndListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    @Override
    public void initListeners() {
    }

    @Override
    public void onClick(View v) {
        navigateToMain();
    }
}
