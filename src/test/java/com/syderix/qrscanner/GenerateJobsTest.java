/*
 * Robolectric tests for the generate flow. Each test starts screens with AppState.start, types
 * into their fields and clicks buttons by their text. It then checks the started intents, decodes
 * the shown bitmap back with ZXing, and checks the stored history and favorites and the saved
 * files. Permission answers are fed straight to onRequestPermissionsResult, grants are set on the
 * shadow application, and pictures is the folder saves are expected in under the per-test storage
 * root.
 */
package com.syderix.qrscanner;

import static com.syderix.qrscanner.AppState.await;
import static com.syderix.qrscanner.AppState.click;
import static com.syderix.qrscanner.AppState.idle;
import static com.syderix.qrscanner.AppState.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.syderix.qrscanner.activity.generate.GenerateCategoryActivity;
import com.syderix.qrscanner.activity.generate.GenerateCodeActivity;
import com.syderix.qrscanner.activity.generate.GenerateResultActivity;
import com.syderix.qrscanner.activity.generate.GenerateTextActivity;
import com.syderix.qrscanner.common.data.HistoryItem;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.qr.scanner.core.contact.ContactFieldKeys;
import app.qr.util.HistoryStore;

/** Generate QR codes (category, form, result) and generate from shared text. */
@RunWith(RobolectricTestRunner.class)
public class GenerateJobsTest {
    /**
     * The one permission that the share and save paths ask for in these tests.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Application app;
    private File pictures;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppState.reset();
        pictures = new File(ContactFieldKeys.rootDir + "QR Code Scanner/Pictures");
    }

    @Test
    public void categoryAndFormGiveEachTypesCode() throws Exception {
        GenerateCategoryActivity category = start(GenerateCategoryActivity.class, null);
        // The order must match the category rows: the index here is the type the form is opened
        // with, which the assert on the "type" extra checks.
        int[] rows = {R.string.text_qr_code, R.string.url_qr_code, R.string.telephone_qr_code,
                R.string.sms_qr_code, R.string.email_qr_code, R.string.wifi_qr_code,
                R.string.contact_qr_code};
        // One row per type, in the order of rows. For the Wi-Fi and contact rows the typed content
        // is empty, and the payload comes from the other fields filled below.
        String[][] cases = { // typed content, encoded payload, text shown
                {"hello", "hello", "hello"},
                {"http://example.com", "MEBKM:TITLE:;URL:http://example.com;", "http://example.com"},
                {"5551234", "tel:5551234", "5551234"},
                {"hi", "smsto:5551234:hi", "5551234\nhi"},
                {"Body", "MATMSG:TO:a@b.c;SUB:Sub;BODY:Body;", "a@b.c\nSub\nBody"},
                {"", "WIFI:S:Home;T:WEP;P:pw;", "Home\nWEP\npw"},
                {"", "MECARD:N:Ann;TEL:5551234;EMAIL:a@b.c;ADR:Street;", "Ann\n5551234\na@b.c\nStreet"}};
        for (int type = 0; type < rows.length; type++) {
            click(category, rows[type]);
            Intent toForm = shadowOf(category).getNextStartedActivity();
            assertEquals(type, toForm.getIntExtra("type", -1));
            GenerateTextActivity form = start(GenerateTextActivity.class, toForm);
            // Every field is filled for every type; each form takes only the fields its type uses,
            // as the payloads in cases show.
            form.contentEdit.setText(cases[type][0]);
            form.numberEdit.setText("5551234");
            form.emailEdit.setText("a@b.c");
            form.subjectEdit.setText("Sub");
            form.ssidEdit.setText("Home");
            form.passwordEdit.setText("pw");
            form.nameEdit.setText("Ann");
            form.addressEdit.setText("Street");
            // WEP is chosen so that the Wi-Fi payload carries T:WEP.
            form.findViewById(R.id.rb_wep).performClick();
            click(form, R.string.generate);
            Intent toResult = shadowOf(form).getNextStartedActivity();
            GenerateResultActivity result = start(GenerateResultActivity.class, toResult);
            // The shown bitmap is decoded, so the code itself is checked to carry the payload, not
            // just the text beside it.
            assertEquals(cases[type][1], decode(shownCode(result.codeImageView)));
            // The shown text is the parsed display text, one field per line; the SMS case, for
            // example, shows the number, then the message.
            assertEquals(cases[type][2], result.contentTextView.getText().toString());
            String payload = cases[type][1];
            // startTime keys the generated entry in history, and itemAt looks the payload up by
            // it.
            long time = result.startTime;
            // The history write runs on another thread, so the test waits for the entry instead of
            // reading it at once.
            await(() -> payload.equals(itemAt("key_generate", time)));
            // the next code needs a new time: history drops a second entry of the same time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void emptyRequiredFieldShowsItsErrorAndGoesNoFurther() {
        // Type 0 is plain text. Clicking generate with the field empty must set the error and
        // start nothing.
        GenerateTextActivity f = form(0);
        expectError(f, f.contentEdit, R.string.input_barcode_tip);
        f = form(1);
        // The URL form opens with a scheme prefix already typed, so it is cleared to make the
        // required check fire.
        assertEquals("http://", f.contentEdit.getText().toString());
        f.contentEdit.setText("");
        expectError(f, f.contentEdit, R.string.input_barcode_tip);
        f = form(3);
        // For SMS the number is checked before the message: with both empty the number's error
        // shows, and once the number is set, the message's error shows.
        expectError(f, f.numberEdit, R.string.number_tip);
        f.numberEdit.setText("5551234");
        expectError(f, f.contentEdit, R.string.sms_tip);
        f = form(4);
        // The e-mail body is filled so that the missing address is what fails.
        f.contentEdit.setText("Body");
        expectError(f, f.emailEdit, R.string.email_require_tip);
        f = form(5);
        expectError(f, f.ssidEdit, R.string.ssid_require_tip);
        f = form(6);
        // The contact form needs a name first and then a number.
        expectError(f, f.nameEdit, R.string.name_require_tip);
        f.nameEdit.setText("Ann");
        expectError(f, f.numberEdit, R.string.number_require_tip);
    }

    @Test
    public void resultScreenSharesSavesAndTogglesFavorite() throws Exception {
        // Type 5 is Wi-Fi. The content array gives SSID, security and password in that order,
        // which yields the payload awaited in favorites below.
        Intent intent = new Intent(app, GenerateResultActivity.class).putExtra("type", 5)
                .putExtra("content", new String[]{"Home", "WPA", "pw"});
        GenerateResultActivity result = start(GenerateResultActivity.class, intent);
        shownCode(result.codeImageView);

        // denied: the settings dialog shows once and opens this app's settings
        click(result, R.string.share);
        // The first share asks for storage. Answering it denied shows the dialog that offers the
        // system settings.
        expectRequest(result);
        answer(result, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Its positive button starts the app's details page in system settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(result).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getData().getSchemeSpecificPart());
        // A second denial adds no dialog, so the count of shown dialogs stays at one.
        answer(result, PackageManager.PERMISSION_DENIED);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // granted, on storage where nothing was saved yet
        shadowOf(app).grantPermissions(STORAGE);
        // With the grant set on the shadow application, share and save go ahead without a new
        // request.
        click(result, R.string.share);
        expectSharedImage(result);
        click(result, R.string.save);
        // The file name is the SSID and the security type joined, with .jpg added.
        expectSaved("HomeWPA.jpg");

        // The title bar's operate view is the like button.
        ImageView like = result.titleView.operateView;
        like.performClick();
        // getCreatedFromResId tells which drawable the like button shows after the click.
        assertEquals(R.drawable.ic_liked, shadowOf(like.getDrawable()).getCreatedFromResId());
        // Favorites use their own key, with the same start time as history.
        await(() -> "WIFI:S:Home;T:WPA;P:pw;".equals(itemAt("key_generate_favorites", result.startTime)));
        like.performClick();
        assertEquals(R.drawable.ic_like, shadowOf(like.getDrawable()).getCreatedFromResId());
        // The second click removes the entry, so the wait ends once no favorite has that time.
        await(() -> itemAt("key_generate_favorites", result.startTime) == null);
    }

    @Test
    public void sharedTextAndVcardAreGeneratedStoredAndShared() throws Exception {
        // A plain-text share. The screen fills the field and generates at once, with no click.
        Intent text = new Intent(Intent.ACTION_SEND).setClass(app, GenerateCodeActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words");
        GenerateCodeActivity code = start(GenerateCodeActivity.class, text);
        assertEquals("shared words", code.contentEdit.getText().toString());
        assertEquals("shared words", decode(shownCode(code.codeImage)));
        // shared is an unchanging copy that the lambda can capture, because code is reassigned
        // further down.
        GenerateCodeActivity shared = code;
        // generateTime keys the history entry for the shared text.
        await(() -> "shared words".equals(itemAt("key_generate", shared.generateTime)));
        shadowOf(app).grantPermissions(STORAGE);
        click(code, R.string.share);
        expectSharedImage(code);

        // A vCard shared as a file stream. Its whole text, line breaks included, becomes the
        // content and the payload.
        String card = "BEGIN:VCARD\nVERSION:3.0\nFN:Ann\nTEL:5551234\nEND:VCARD\n";
        File file = new File(app.getCacheDir(), "ann.vcf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(card.getBytes("UTF-8"));
        }
        Intent vcard = new Intent(Intent.ACTION_SEND).setClass(app, GenerateCodeActivity.class)
                .setType("text/x-vcard").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        code = start(GenerateCodeActivity.class, vcard);
        assertEquals(card, code.contentEdit.getText().toString());
        assertEquals(card, decode(shownCode(code.codeImage)));
    }

    @Test
    public void codeScreenRefusesEmptyInputSavesUnderAFileNameAndLikes() throws Exception {
        GenerateCodeActivity code = start(GenerateCodeActivity.class, null);
        // With no content, generating shows a toast and the code image never becomes visible.
        click(code, R.string.generate);
        assertEquals(app.getString(R.string.input_barcode_tip), ShadowToast.getTextOfLatestToast());
        assertNotEquals(View.VISIBLE, code.codeImage.getVisibility());

        code.contentEdit.setText("http://example.org/menu");
        click(code, R.string.generate);
        shownCode(code.codeImage);
        click(code, R.string.save);
        // Saving asks for storage. The grant is set first and the granted answer delivered after
        // it, as the system would do once the user agrees.
        expectRequest(code);
        shadowOf(app).grantPermissions(STORAGE);
        answer(code, PackageManager.PERMISSION_GRANTED);
        // the URL's ":" and "/" can't stand in a file name
        expectSaved("http___example.org_menu.jpg");
        // One click adds the code to favorites under generateTime, and the next click takes it out
        // again.
        code.titleView.operateView.performClick();
        await(() -> "http://example.org/menu".equals(itemAt("key_generate_favorites", code.generateTime)));
        code.titleView.operateView.performClick();
        await(() -> itemAt("key_generate_favorites", code.generateTime) == null);
    }

    private GenerateTextActivity form(int type) {
        // Opens the form for one type, as the category screen would.
        Intent intent = new Intent(app, GenerateTextActivity.class).putExtra("type", type);
        return start(GenerateTextActivity.class, intent);
    }

    private void expectError(GenerateTextActivity form, TextView field, int tip) {
        click(form, R.string.generate);
        // getError returns null when no error is set, and valueOf turns that into the string
        // "null", so the assert fails with a message instead of throwing.
        assertEquals(app.getString(tip), String.valueOf(field.getError()));
        // When a check fails, no activity may be started.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    private static void answer(Activity activity, int grant) {
        // Called directly, so the activity sees the answer without any system dialog; request code
        // 0 is passed.
        activity.onRequestPermissionsResult(0, new String[]{STORAGE}, new int[]{grant});
    }

    private static void expectRequest(Activity activity) {
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Clearing the started activities leaves the next check only what follows the answer.
        shadowOf(activity).clearNextStartedActivities();
    }

    /** The file is in the pictures folder, and the gallery is told of that same file. */
    private void expectSaved(String name) throws Exception {
        File saved = new File(pictures, name);
        assertTrue(saved.isFile());
        assertEquals(app.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        // Every path handed to the media scanner must be the saved file, compared in canonical
        // form because the root path may be written differently. Exactly one scan is expected.
        for (String scanned : ShadowMediaScannerConnection.getSavedPaths()) {
            assertEquals(saved.getCanonicalPath(), new File(scanned).getCanonicalPath());
        }
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
    }

    /** The chooser carries the copied image as a FileProvider uri. */
    private void expectSharedImage(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent travels inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpg", send.getType());
        assertEquals("content://com.syderix.qrscanner.qrcodescanner.qrcodegenerator.fileProvider"
                + "/pictures/temp.jpg", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The shared copy is temp.jpg in the same pictures folder.
        assertTrue(new File(pictures, "temp.jpg").isFile());
    }

    /** Waits for the generation and returns the bitmap the screen shows. */
    private static Bitmap shownCode(ImageView image) throws Exception {
        // The image becomes visible only after generation on its own thread has set the bitmap.
        await(() -> image.getVisibility() == View.VISIBLE);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** The content the list holds at time, or null. */
    private static String itemAt(String key, long time) {
        String found = null;
        for (HistoryItem item : HistoryStore.loadHistory(key)) {
            // Every item is visited, so if several share the time the last one wins; valueOf maps
            // a null content to "null".
            found = item.getTime() == time ? String.valueOf(item.getContent()) : found;
        }
        return found;
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // The pixels are read row-major into the int layout that RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // MultiFormatReader tries every format it knows, and getText is the decoded payload that
        // the caller compares; no code found throws NotFoundException.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
    }
}
