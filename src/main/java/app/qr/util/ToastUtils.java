/*
 * Shows short toasts, either from a string resource or from text.
 */
package app.qr.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.syderix.qrscanner.ScannerApplication;

public class ToastUtils {
    /**
     * 显示Toast
     */
    public static void showToast(int resId) {
        // Uses the application instance, so callers need no context of their own.
        Toast.makeText(ScannerApplication.getInstance(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String text) {
        // Null or empty text shows nothing.
        if (TextUtils.isEmpty(text)) return;
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();

    }
}
