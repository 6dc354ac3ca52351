/*
 * Opens the app's screens with explicit intents and passes the extras each screen reads.
 * Generation gets "type", and the result screen also gets "title" and a "content" string array.
 */
package app.qr.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.syderix.qrscanner.activity.MainVisionActivity;
import com.syderix.qrscanner.activity.SelectLanguageActivity;
import com.syderix.qrscanner.activity.generate.GenerateResultActivity;
import com.syderix.qrscanner.activity.generate.GenerateTextActivity;

public class IntentLauncher {

    /**
     * No new-task flag is added, so a context passed to these methods should be an Activity.
     */
    public static void startSelectLanguage(Context context) {
        Intent intent = new Intent(context, SelectLanguageActivity.class);
        context.startActivity(intent);
    }


    public static void startGenerateText(Context context, int type) {
        Intent intent = new Intent(context, GenerateTextActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * The varargs reach the intent as a String[] under "content". Calling with no contents stores
     * an empty array.
     */
    public static void startGenerateResult(Activity activity, int type, String title, String... contents) {
        Intent intent = new Intent(activity, GenerateResultActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        intent.putExtra("content", contents);
        activity.startActivity(intent);
    }

    public static void startMainVision(Context context) {
        Intent intent = new Intent(context, MainVisionActivity.class);
        context.startActivity(intent);
    }
}
