package com.syderix.qrscanner;

import static com.syderix.qrscanner.AppState.await;
import static com.syderix.qrscanner.AppState.idle;
import static com.syderix.qrscanner.AppState.png;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.qr.util.HistoryStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.syderix.qrscanner.activity.RecogResultActivity;
import com.syderix.qrscanner.activity.WebviewActivity;
import com.syderix.qrscanner.common.data.HistoryItem;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/** A picture shared to RecogResultActivity, and the in-app browser (WebviewActivity). */
@RunWith(RobolectricTestRunner.class)
public class RecogWebJobsTest {
    /**
     * Text that is not a URI is appended to this prefix, escaped, so that a space becomes %20.
     */
    private static final String SEARCH = "http://www.google.com/#q=";
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Kept in a field because the helpers need the application context for files, the package
        // manager and the clipboard.
        app = RuntimeEnvironment.getApplication();
        AppState.reset();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 40 MB free: over the 10 MB that hasEnoughStorage(10) asks for after a decode.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
    }

    private static <T> T waitForValue(Supplier<List<T>> list) throws Exception {
        // The supplier is read again on every check, so the list's latest contents are seen.
        await(() -> !list.get().isEmpty());
        return list.get().get(0);
    }

    /** The matrix black on white in a picture file; its file:// uri. */
    private Uri picture(BitMatrix m, String name) throws Exception {
        // A fixed name in the cache directory; each qr call writes over the same "qr.png".
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(m, m.getWidth(), m.getHeight()));
        }
        return Uri.fromFile(file);
    }

    private Uri qr(String text) throws Exception {
        // A 300 by 300 QR code of the given text.
        return picture(new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300), "qr.png");
    }

    private static Intent share(String type, Uri uri) {
        // An explicit ACTION_SEND intent; a null uri is allowed, for the cases that must close
        // before any decode.
        return new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(),
                RecogResultActivity.class).setType(type).putExtra(Intent.EXTRA_STREAM, uri);
    }

    /** Shares the picture; returns once the decode thread's first message is handled. */
    private static RecogResultActivity recognise(Uri uri) throws Exception {
        RecogResultActivity a = Robolectric.buildActivity(RecogResultActivity.class,
                share("image/png", uri)).setup().get();
        // The scan bar hides when the decode reports, whether or not it found a code, so the
        // blank-picture test can use this helper too.
        View bar = a.findViewById(R.id.scanMoveBarView);
        await(() -> bar.getVisibility() == View.GONE);
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The result panel's buttons: 0 action, 1 open in browser, 2 copy, 3 share. */
    private static void clickAction(Activity a, int index) {
        ((ViewGroup) a.findViewById(R.id.actions)).getChildAt(index).performClick();
    }

    /** Returns the intent of the last. */
    private static Intent assertButtonsOpen(Activity a, String url) {
        Intent page = null;
        // Buttons 0 and 1 must each open WebviewActivity with the same url.
        for (int button = 0; button < 2; button++) {
            clickAction(a, button);
            page = shadowOf(a).getNextStartedActivity();
            assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(url, page.getStringExtra(WebviewActivity.KEY_URL));
        }
        return page;
    }

    private static WebviewActivity web(String url) {
        return Robolectric.buildActivity(WebviewActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                WebviewActivity.class).putExtra(WebviewActivity.KEY_URL, url)).setup().get();
    }

    @Test
    public void withoutStoragePermissionAsksThenDecodesOnTheAnswer() throws Exception {
        // Without the permission the screen asks for it before decoding.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecogResultActivity a = Robolectric.buildActivity(RecogResultActivity.class,
                share("image/png", qr("asked"))).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Answering granted starts the decode, and the decoded text then appears.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> "asked".equals(text(a, R.id.nameTextView)));
    }

    @Test
    public void sharedQrPictureShowsLabelTextHistoryAndItsButtonsWork() throws Exception {
        RecogResultActivity a = recognise(qr("http://example.com/b"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.infoRelativeLayout).getVisibility());
        assertEquals(a.getString(R.string.qrcode), text(a, R.id.tagTextView));
        assertEquals("http://example.com/b", text(a, R.id.nameTextView));
        HistoryItem item = waitForValue(HistoryStore::getScanHistory);
        assertEquals("QR_CODE", item.getFormat());
        assertEquals("URI", item.getType());
        // No toast at all means the storage check passed and nothing failed.
        assertNull(ShadowToast.getLatestToast());

        View like = a.findViewById(R.id.im_favorite);
        // The first click favorites the scan under the history item's time, and the second click
        // removes it again.
        like.performClick();
        HistoryItem fav = waitForValue(HistoryStore::getFavorites);
        assertEquals("QR_CODE", fav.getFormat());
        assertEquals(item.getTime(), fav.getTime());
        like.performClick();
        await(() -> HistoryStore.getFavorites().isEmpty());

        clickAction(a, 2);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://example.com/b", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());

        clickAction(a, 3);
        Intent sent = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("http://example.com/b", sent.getStringExtra(Intent.EXTRA_TEXT));

        // A URI: the action button and the open-in-browser button open the url itself.
        assertButtonsOpen(a, "http://example.com/b");
    }

    @Test
    public void sharedBarcodeTextGetsBarcodeLabelAndItsSearchPageLoads() throws Exception {
        // A 400 by 160 CODE_128 barcode of "ab 12".
        RecogResultActivity a = recognise(picture(
                new MultiFormatWriter().encode("ab 12", BarcodeFormat.CODE_128, 400, 160), "bar.png"));
        assertEquals(a.getString(R.string.barcode), text(a, R.id.tagTextView));
        assertEquals("ab 12", text(a, R.id.nameTextView));
        HistoryItem item = waitForValue(HistoryStore::getScanHistory);
        assertEquals("CODE_128", item.getFormat());
        assertEquals("TEXT", item.getType());
        // Text that is no URI is searched for, escaped, by both.
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class,
                assertButtonsOpen(a, SEARCH + "ab%2012")).setup().get();
        ShadowWebView page = shadowOf(web.webView);
        assertEquals(SEARCH + "ab%2012", page.getLastLoadedUrl());
        // A loading dialog stays up until the page reports that it has finished.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        page.getWebViewClient().onPageFinished(web.webView, SEARCH + "ab%2012");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(SEARCH + "ab%2012", web.webView.getTitle());
        // The title bar shows the WebView's page title.
        assertEquals(web.webView.getTitle(), web.titleView.titleView.getText().toString());

        // The title's share button hands the url on to another app.
        web.titleView.operateView.performClick();
        Intent link = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse(SEARCH + "ab%2012"), link.getData());
    }

    @Test
    public void otherSharedTypesCloseAndPictureWithoutCodeToasts() throws Exception {
        // Only ACTION_SEND with an image type is decoded; plain text closes the screen, and so
        // does ACTION_VIEW.
        assertTrue(Robolectric.buildActivity(RecogResultActivity.class,
                share("text/plain", null)).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(RecogResultActivity.class,
                share("image/png", null).setAction(Intent.ACTION_VIEW)).setup().get().isFinishing());

        // An all-white matrix holds no code: the screen stays open, shows the no-result toast and
        // keeps the info panel invisible.
        RecogResultActivity a = recognise(picture(new BitMatrix(200, 200), "blank.png"));
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.no_barcode_result), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.infoRelativeLayout).getVisibility());
    }

    @Test
    public void documentIdsThatNameNoFileFindNoCode() throws Exception {
        String[][] documents = {{"com.android.providers.downloads.documents", "msf:12"},
                {"com.android.providers.media.documents", "document:12"}};
        for (String[] document : documents) {
            ProviderInfo provider = new ProviderInfo();
            // The provider is registered with the documents provider filter so that the built uri
            // counts as a document uri.
            provider.authority = provider.name = document[0];
            provider.packageName = "documents";
            shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
            shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName("documents",
                    document[0]), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
            // Clears the toast from the previous round, so this round's toast must be its own.
            ShadowToast.reset();
            RecogResultActivity a = recognise(DocumentsContract.buildDocumentUri(document[0], document[1]));
            assertEquals(a.getString(R.string.no_barcode_result), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void fullStorageWarnsAfterTheResult() throws Exception {
        // 100 available blocks, against 10000 in setUp, puts free space under the 10 MB the decode
        // checks for.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 100, 100);
        RecogResultActivity a = recognise(qr("full"));
        assertEquals("full", text(a, R.id.nameTextView));
        // The warning comes after the decoded text is shown, so the test waits for it.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.sdcard_full_history_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyHttpLinksStayInTheWebView() {
        WebviewActivity a = web("https://example.com/");
        WebView v = a.webView;
        WebViewClient c = shadowOf(v).getWebViewClient();
        // http and https, in either case, return false and stay in the WebView, starting nothing.
        assertFalse(c.shouldOverrideUrlLoading(v, "http://example.com/next"));
        assertFalse(c.shouldOverrideUrlLoading(v, "HTTPS://example.com/x"));
        assertNull(shadowOf(a).getNextStartedActivity());

        // tel links are handed out as ACTION_VIEW, with the "//" gone from the uri.
        assertTrue(c.shouldOverrideUrlLoading(v, "tel://12345"));
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:12345"), dial.getData());

        // Other schemes go to an app that takes them; with none, the link is dropped.
        assertTrue(c.shouldOverrideUrlLoading(v, "market://details?id=x"));
        assertNull(shadowOf(a).getNextStartedActivity());
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = mail.activityInfo.name = "mail.app";
        // Once an app resolves mailto, the same kind of link is handed to it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:a@b.com")), mail);
        assertTrue(c.shouldOverrideUrlLoading(v, "mailto:a@b.com"));
        assertEquals(Uri.parse("mailto:a@b.com"), shadowOf(a).getNextStartedActivity().getData());
    }

    @Test
    public void backWalksPageHistoryThenCloses() {
        WebviewActivity a = web("https://example.com/1");
        ShadowWebView web = shadowOf(a.webView);
        // Two history entries: the first back steps back a page, and the second finds none left,
        // so it closes the screen and destroys the WebView.
        web.pushEntryToHistory("https://example.com/1");
        web.pushEntryToHistory("https://example.com/2");
        a.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertTrue(web.wasDestroyCalled());
    }

    @Test
    public void javascriptAlertShowsDialogAndConfirms() {
        WebviewActivity a = web("https://example.com/");
        // A result with a no-op receiver; getResult shows whether the alert was confirmed.
        JsResult result = new JsResult(r -> { });
        assertTrue(shadowOf(a.webView).getWebChromeClient()
                .onJsAlert(a.webView, "https://example.com/", "Hello", result));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hello", shadowOf(dialog).getMessage().toString());
        // The positive button confirms the JsResult once the looper is idled.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(result.getResult());
    }

    @Test
    public void pickedFileAnswersTheFileChooser() throws Exception {
        WebviewActivity a = web("https://example.com/upload");
        // Starts out non-null, so the later null check can only pass if the cancel really answered
        // null.
        AtomicReference<Uri[]> answer = new AtomicReference<>(new Uri[0]);
        ValueCallback<Uri[]> callback = answer::set;
        // The chooser wraps a GET_CONTENT request for any type.
        assertTrue(shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, callback, null));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("*/*", pick.getType());

        File file = new File(Environment.getExternalStorageDirectory(), "page.txt");
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(1, answer.get().length);
        assertEquals("content", answer.get()[0].getScheme());
        assertTrue(answer.get()[0].getPath().endsWith("/page.txt"));

        // A cancelled pick answers null.
        shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, callback, null);
        Intent again = shadowOf(a).getNextStartedActivityForResult().intent;
        // Cancelling answers the callback with null.
        shadowOf(a).receiveResult(again, Activity.RESULT_CANCELED, null);
        assertNull(answer.get());
    }
}
