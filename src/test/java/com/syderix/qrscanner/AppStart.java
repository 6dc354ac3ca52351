/*
 * Walks the app's chain of screens under Robolectric. It starts from the launch intent, sets up
 * each activity, advances the main looper's clock, and then takes the activity that was started
 * next, until no screen starts another.
 */
package com.syderix.qrscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The README's start command (`mvn -B -ntp test -Dtest=AppStart`; surefire's default includes skip
 * this class): starts the launcher activity as the launcher does, lets each screen's timers run,
 * follows the activities it starts and prints each screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent carries the launcher activity's component, whose class name is loaded
        // below.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives create, start, post-create, resume and visible, as a real launch would.
            Robolectric.buildActivity(screen, intent).setup();
            System.out.println("screen: " + screen.getSimpleName());
            // idleFor advances the paused main looper's clock by seven seconds, so delayed posts
            // within that time, such as splash timers, fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            // The loop ends when nothing new was started during the idle time; a screen that
            // starts itself again keeps it running.
            intent = shadowOf(app).getNextStartedActivity();
        }
    }
}
