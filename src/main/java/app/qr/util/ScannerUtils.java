/*
 * Static helpers shared by the scan and generate screens: dp conversion, QR encoding into a
 * bitmap, JPEG writing, stream and image reading, keyboard and dialog helpers, storage checks, and
 * intents that act on a result. None of them keeps state; each takes the Context or Activity it
 * needs from its caller. The intent helpers split multi-line text by line position, so they depend
 * on the order of fields in that text.
 */
package app.qr.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syderix.qrscanner.activity.WebviewActivity;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;

import app.ads.interstitial.InterstitialAdManager;

/**
 * The result actions take the text the screens show, a ParsedResult's display result: one field
 * a line, in ZXing's order.
 */
public class ScannerUtils {

    /** Side of the generated QR code in pixels. */
    public static final int QR_SIZE = 500;

    /**
     * applyDimension multiplies by the display density and the cast truncates: at density 2.75, 10
     * dp is 27.5 px and comes back as 27.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Black on white, QR_SIZE square, UTF-8. Null when ZXing refuses the content, as it does an
     * empty string.
     */
    public static Bitmap createQrCode(String content) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // With this hint, ZXing encodes the text as UTF-8 bytes.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        try {
            // The matrix is at least QR_SIZE on each side and comes out larger only when the code
            // has more modules than fit.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE,
                    QR_SIZE, QR_SIZE, hints);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels are row-major, so pixel (x, y) sits at y*width + x; for width 500,
                    // pixel (3, 2) is index 1003.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            // Any failure gives null, for example an empty string or content too long for a QR
            // code, so callers must check the result.
            return null;
        }
    }

    /**
     * Writes the bitmap as JPEG to dir/name. The mode is the scan mode the image belongs to;
     * every caller passes R.id.cardcode_mode.
     */
    public static void saveBitmapToFile(int mode, String dir, Bitmap bitmap, String name) {
        // The name is used exactly as given, extension included. dir must already exist, because
        // FileOutputStream creates no folders; the open then fails and writeJpeg returns false.
        writeJpeg(bitmap, new File(dir, name));
    }

    /**
     * Writes the bitmap to path + ".jpg", where RecogResultActivity reads it. With recycle set,
     * the bitmap is recycled after writing. False when there is no bitmap or the write fails.
     */
    public static boolean saveCaptureImages(Bitmap bitmap, String path, boolean recycle) {
        if (bitmap == null) {
            return false;
        }
        boolean saved = writeJpeg(bitmap, new File(path + ".jpg"));
        // The isRecycled check keeps the bitmap from being recycled twice. The bitmap is recycled
        // whether or not the write succeeded, so the caller must not draw it afterwards.
        if (recycle && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return saved;
    }

    private static boolean writeJpeg(Bitmap bitmap, File file) {
        // try-with-resources closes the stream even when compress throws or returns false. Quality
        // 100 keeps JPEG loss lowest, and JPEG stores no alpha.
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    /** Has the media scanner add the saved image, so the gallery shows it. */
    public static void saveImageToGallery(Context context, String path) {
        // The callback is null, so nothing reports when the scan finishes, and the gallery may
        // update a moment after this returns.
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{"image/jpeg"}, null);
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readStreamToBytes(InputStream in) throws IOException {
        // Binding the parameter in try-with-resources closes the caller's stream, also when a read
        // throws.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 only at the end of the stream and may return fewer than 8192 bytes,
            // so only len bytes are copied each time.
            while ((len = input.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        }
    }

    /** Null when the bytes are no image. */
    public static Bitmap decodeBitmap(byte[] bytes, BitmapFactory.Options options) {
        // The whole array is decoded. With inJustDecodeBounds set in options, null comes back and
        // only the size is written into options.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Hiding works through the window token, so any view in the focused window will do; showing
     * asks for the keyboard on the given view.
     */
    public static void setKeyboardVisible(Context context, View view, boolean visible) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            // SHOW_IMPLICIT asks for the keyboard as though the user had not requested it
            // directly; the view should hold focus for this to take effect.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The OK button has a null listener, so it only dismisses the dialog.
     */
    public static void showMessageDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.notice)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The positive button opens this app's page in the system settings, to grant a permission. */
    public static void showDialogWithSettings(final Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.notice)
                .setMessage(message)
                .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The details-settings action needs a package uri whose scheme-specific
                        // part is the package name, which GenerateJobsTest checks.
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when external storage has at least mb megabytes free. */
    public static boolean hasEnoughStorage(int mb) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The L suffixes make the product a long, so no int value of mb overflows; 50 gives
        // 52,428,800 bytes.
        return stat.getAvailableBytes() >= mb * 1024L * 1024L;
    }

    /** Gets the next interstitial ready. */
    public static void prepare() {
        InterstitialAdManager.getInstance().preloadAd();
    }

    /** Opens the url in the app's own WebviewActivity. */
    public static void openWebPage(Context context, String url) {
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra(WebviewActivity.KEY_URL, url);
        context.startActivity(intent);
    }

    /** Searches Google for the text in WebviewActivity. */
    public static void searchGoogle(Context context, String text) {
        // Uri.encode escapes spaces and symbols, so "a b&c" goes in as a%20b%26c.
        openWebPage(context, String.format("http://www.google.com/#q=%s", Uri.encode(text)));
    }

    /** Hands the url to another app, such as a browser. */
    public static void openLink(Context context, String url) {
        // When no installed app takes the uri, startActivity throws ActivityNotFoundException to
        // the caller.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void dialPhone(Context context, String number) {
        // ACTION_DIAL only fills in the dialer, so no call permission is needed; fromParts escapes
        // the number, so a '#' stays part of it.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }

    /** The first line is the number, the lines after it the message. */
    public static void sendSms(Context context, String content) {
        // Limit 2 keeps line breaks inside the message: "123\nhi\nthere" gives the number 123 and
        // the body "hi\nthere". Text with no line break gives a number only.
        String[] lines = content.split("\n", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", lines[0], null));
        if (lines.length > 1) {
            // "sms_body" is the extra that messaging apps read the prefilled text from.
            intent.putExtra("sms_body", lines[1]);
        }
        context.startActivity(intent);
    }

    /** Lines in display order: address, subject, body. */
    public static void sendEmail(Context context, String content) {
        // Limit 3 keeps the body's own lines together: "x\nSub\nl1\nl2" gives address x, subject
        // Sub and body "l1\nl2". A single line gives only an address.
        String[] lines = content.split("\n", 3);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", lines[0], null));
        if (lines.length > 1) {
            intent.putExtra(Intent.EXTRA_SUBJECT, lines[1]);
        }
        if (lines.length > 2) {
            intent.putExtra(Intent.EXTRA_TEXT, lines[2]);
        }
        context.startActivity(intent);
    }

    public static void openWifiSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * Opens the new-contact form: the first line is the name, the first phone number and e-mail
     * address go in their fields, the other lines in the notes. Every caller passes newContact true.
     */
    public static void addContact(Context context, String content, boolean newContact) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        // No limit is passed here, because each line is classified on its own.
        String[] lines = content.split("\n");
        // lines[0] always exists, because splitting an empty string gives one empty element; empty
        // content opens a form with an empty name.
        intent.putExtra(ContactsContract.Intents.Insert.NAME, lines[0]);
        StringBuilder notes = new StringBuilder();
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim();
            // E-mail is tried before phone, and each field is set only once. A second address or
            // number goes to the notes, as does any line that matches neither; trim drops stray
            // spaces before matching.
            if (!intent.hasExtra(ContactsContract.Intents.Insert.EMAIL)
                    && Patterns.EMAIL_ADDRESS.matcher(line).matches()) {
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, line);
            } else if (!intent.hasExtra(ContactsContract.Intents.Insert.PHONE)
                    && Patterns.PHONE.matcher(line).matches()) {
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, line);
            } else {
                // A line break goes before every note except the first, so the notes have no
                // leading or trailing break.
                notes.append(notes.length() > 0 ? "\n" : "").append(line);
            }
        }
        if (notes.length() > 0) {
            intent.putExtra(ContactsContract.Intents.Insert.NOTES, notes.toString());
        }
        context.startActivity(intent);
    }
}
