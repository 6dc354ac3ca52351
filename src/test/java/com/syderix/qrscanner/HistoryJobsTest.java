/*
 * Robolectric tests drive the history list (a scanned tab and a generated tab, in history or
 * favorites mode), the detail screens it opens, and HistoryStore. HistoryStore applies its writes
 * off the calling thread, so every write is followed by an await on the state the test needs. A
 * detail screen is reached by clicking a row and starting whatever activity the list asked for
 * with a result. When a detail screen closes, returnResult hands its result back to the list so
 * the list can update its rows. openRow must come before returnResult, because returnResult takes
 * the request that openRow left in the queue.
 */
package com.syderix.qrscanner;

import static com.syderix.qrscanner.AppState.await;
import static com.syderix.qrscanner.AppState.click;
import static com.syderix.qrscanner.AppState.idle;
import static com.syderix.qrscanner.AppState.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.syderix.qrscanner.activity.WebviewActivity;
import com.syderix.qrscanner.activity.generate.GenerateHistoryDetailActivity;
import com.syderix.qrscanner.activity.history.HistoryActivity;
import com.syderix.qrscanner.activity.history.HistoryDetailActivity;
import com.syderix.qrscanner.common.data.HistoryItem;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import app.qr.util.FileUtils;
import app.qr.util.HistoryStore;
import app.qr.util.Prefs;
import app.ui.history.GenerateHistoryFragment;
import app.ui.history.HistoryFragment;

@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the counts asserted below assume the store starts empty each
        // time.
        AppState.reset();
    }

    private static void addScan(String content, String type, long time) throws Exception {
        // The format is always "QR_CODE" here; only the content, type and time vary between
        // callers.
        HistoryStore.addScanHistory(content, "QR_CODE", type, time);
        // The wait only ends once this item is at the head of the newest-first list, so callers
        // add scans in rising time order.
        await(() -> !HistoryStore.getScanHistory().isEmpty() && HistoryStore.getScanHistory().get(0).getTime() == time);
    }

    private static String times(List<HistoryItem> items) {
        // Renders only the times, for example "[3, 2, 1]", so that one string comparison checks
        // the order of the whole list.
        return items.stream().map(HistoryItem::getTime).collect(Collectors.toList()).toString();
    }

    // As the main screen's history and favorites buttons start it.
    private static HistoryActivity openHistory(boolean isHistory) {
        // The title follows the extra: true gives "Scan history" and false gives "Favorites", as
        // the tests below assert.
        return start(HistoryActivity.class, new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)
                .putExtra("isHistory", isHistory));
    }

    private static String rowText(RecyclerView list, int position) {
        // The row must already be laid out; findViewHolderForAdapterPosition returns null for a
        // position the RecyclerView has not bound.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.tv_content)).getText().toString();
    }

    private static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click only queues its work on the main looper, so idling is what lets the store call
        // and the list update run.
        idle();
    }

    // Taps a row, starts the detail screen from the intent the list sent.
    private static <T extends Activity> T openRow(HistoryActivity host, RecyclerView list, int position, Class<T> type) {
        // The list starts the detail screen for a result; the click is only handled once the
        // looper is idled.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        // Peeks rather than takes, leaving the request queued for returnResult to match later.
        Intent started = shadowOf(host).peekNextStartedActivityForResult().intent;
        // Fails early if the row opened a different detail screen than the caller expected.
        assertEquals(type.getName(), started.getComponent().getClassName());
        return start(type, started);
    }

    // Hands the detail screen's result back to the list, as the system would.
    private static void returnResult(HistoryActivity host, Activity detail) {
        // receiveResult needs the original request intent so that the result reaches the same
        // request code the list used.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent,
                shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        idle();
    }

    @Test
    public void historyScreenListsBothTabsNewestFirstAndClearsOnlyVisibleTab() throws Exception {
        addScan("first", "TEXT", 1000L);
        addScan("second", "TEXT", 2000L);
        // A generated entry does not go through addScan, so its own wait follows.
        HistoryStore.addGenerated("gen", 3000L);
        await(() -> HistoryStore.getGenerated().size() == 1);

        HistoryActivity activity = openHistory(true);
        assertEquals("Scan history", activity.titleView.titleView.getText().toString());
        assertEquals(2, activity.tabLayout.getTabCount());
        assertEquals("Generated", activity.tabLayout.getTabAt(1).getText().toString());
        // fragments[0] is the scanned tab and fragments[1] is the generated tab.
        HistoryFragment scanned = (HistoryFragment) activity.fragments[0];
        GenerateHistoryFragment generated = (GenerateHistoryFragment) activity.fragments[1];
        // Newest first: the scan at time 2000 is row 0 and the scan at 1000 is row 1.
        assertEquals("second", rowText(scanned.historyRecyclerView, 0));
        assertEquals("first", rowText(scanned.historyRecyclerView, 1));
        assertEquals(1, generated.adapter.getItemCount());
        assertEquals(View.GONE, scanned.emptyView.getVisibility());
        // The list takes its adapter again, and follows the adapter's item range changes.
        generated.historyRecyclerView.setAdapter(generated.adapter);
        // Removing the only item and notifying must show the empty view, and putting it back must
        // hide it again, so the empty view follows adapter changes and not only the count at load
        // time.
        HistoryItem only = generated.items.remove(0);
        generated.adapter.notifyItemRemoved(0);
        assertEquals(View.VISIBLE, generated.emptyView.getVisibility());
        generated.items.add(only);
        generated.adapter.notifyItemInserted(0);
        assertEquals(View.GONE, generated.emptyView.getVisibility());

        // With the generated tab selected, the clear button in the title and its confirmation must
        // empty only that tab.
        activity.viewPager.setCurrentItem(1);
        activity.titleView.operateView.performClick();
        confirmDialog();
        assertEquals(View.VISIBLE, generated.emptyView.getVisibility());
        await(() -> HistoryStore.getGenerated().isEmpty());
        // The scan tab and the scan store keep both entries after the generated tab is cleared.
        assertEquals(2, scanned.adapter.getItemCount());
        assertEquals(2, HistoryStore.getScanHistory().size());
    }

    @Test
    public void scannedDetailShowsItemCopiesSharesAndKeepsFavoriteOnBack() throws Exception {
        // A fixed time, so the same instant can be checked in the display and in the favorites
        // store.
        long time = 1700000000000L;
        addScan("+15551234", "TEL", time);
        HistoryActivity host = openHistory(true);
        HistoryDetailActivity detail = openRow(host, ((HistoryFragment) host.fragments[0]).historyRecyclerView,
                0, HistoryDetailActivity.class);

        // The expected text uses the same pattern and default time zone as the screen, so the
        // check holds in any zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time)), detail.timeView.getText().toString());
        assertEquals("QR_CODE", detail.formatView.getText().toString());
        assertEquals("TEL", detail.typeView.getText().toString());
        assertEquals("+15551234", detail.contentView.getText().toString());
        assertEquals("Call", detail.actionView.getText().toString());
        detail.actionView.performClick();
        // The "+" comes out as %2B in the dialled uri.
        assertEquals("tel:%2B15551234", shadowOf(detail).getNextStartedActivity().getDataString());

        click(detail, R.string.copy);
        ClipboardManager clip = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+15551234", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
        click(detail, R.string.share);
        // Sharing goes through a chooser; the intent that carries the text is inside EXTRA_INTENT.
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("+15551234", share.getStringExtra(Intent.EXTRA_TEXT));

        // The favorite is toggled on and then the screen is left with the title's back button; the
        // store must hold the favorite after the screen finishes.
        detail.titleView.subOperateView.performClick();
        detail.titleView.backView.performClick();
        await(() -> HistoryStore.isInFavorites(time));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void generatedDetailSaveThatCantBeWrittenSaysSo() throws Exception {
        // Permission is granted so that the save reaches the file write instead of asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HistoryItem item = new HistoryItem();
        // 300 copies of 'a'. The saved picture is named after the content (the tel test below
        // expects "+15550000.jpg"), so this name is too long for a file, and the save must report
        // wite_file_failed.
        item.setContent(new String(new char[300]).replace('\0', 'a'));
        item.setTime(5000L);
        GenerateHistoryDetailActivity detail = start(GenerateHistoryDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GenerateHistoryDetailActivity.class).putExtra("history_detail", item));
        click(detail, R.string.save);
        assertEquals(detail.getString(R.string.wite_file_failed), ShadowToast.getTextOfLatestToast());
        File pictures = new File(Environment.getExternalStorageDirectory(), "QR Code Scanner/Pictures");
        // Copying a source file that does not exist returns false and leaves no target file
        // behind.
        assertFalse(FileUtils.copyFileToDir(new File(pictures, "missing.jpg").getPath(), pictures + "/", "copy.jpg"));
        assertFalse(new File(pictures, "copy.jpg").exists());
    }

    @Test
    public void scannedDetailActionFollowsType() throws Exception {
        // Each row is a type, the content, and what the action must start: a class name for an
        // explicit intent, otherwise the action, a space and the data scheme ("null" when there is
        // no data, as for WIFI).
        String[][] cases = {
                {"URI", "http://a.example/", WebviewActivity.class.getName()},
                {"SMS", "+1555\nhi", Intent.ACTION_SENDTO + " smsto"},
                {"EMAIL_ADDRESS", "a@b.example", Intent.ACTION_SENDTO + " mailto"},
                {"WIFI", "net", Settings.ACTION_WIFI_SETTINGS + " null"},
                {"ADDRESSBOOK", "Ann", Intent.ACTION_INSERT + " content"},
                {"TEXT", "plain words", WebviewActivity.class.getName()},
        };
        for (String[] c : cases) {
            HistoryItem item = new HistoryItem();
            item.setType(c[0]);
            item.setContent(c[1]);
            // The detail screen is started straight from a HistoryItem extra, without the list.
            HistoryDetailActivity detail = start(HistoryDetailActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), HistoryDetailActivity.class).putExtra("history_detail", item));
            detail.actionView.performClick();
            Intent started = shadowOf(detail).getNextStartedActivity();
            String got = started.getComponent() != null ? started.getComponent().getClassName()
                    : started.getAction() + " " + (started.getData() == null ? null : started.getData().getScheme());
            // The type is passed as the assertion message, so a failure names the case that broke.
            assertEquals(c[0], c[2], got);
        }
    }

    @Test
    public void scannedDetailDeleteRemovesFromStoresAndList() throws Exception {
        addScan("other", "TEXT", 1000L);
        addScan("gone", "TEXT", 2000L);
        // The deleted scan is also a favorite, to check that delete removes it from both stores.
        HistoryStore.addFavorite("gone", "QR_CODE", "TEXT", 2000L);
        await(() -> HistoryStore.isInFavorites(2000L));
        HistoryActivity host = openHistory(true);
        RecyclerView list = ((HistoryFragment) host.fragments[0]).historyRecyclerView;
        // Row 0 is "gone", the newest at time 2000.
        HistoryDetailActivity detail = openRow(host, list, 0, HistoryDetailActivity.class);

        // In the detail screen the title's operate button deletes, after the confirmation.
        detail.titleView.operateView.performClick();
        confirmDialog();
        assertTrue(detail.isFinishing());
        await(() -> !HistoryStore.isInFavorites(2000L) && HistoryStore.getScanHistory().size() == 1);
        // Only once the result is returned does the list drop the row, leaving "other".
        returnResult(host, detail);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("other", rowText(list, 0));
    }

    @Test
    public void generatedDetailRebuildsCodeActsSavesSharesAndKeepsFavorite() throws Exception {
        // Started without a "history_detail" extra, the screen finishes at once.
        assertTrue(Robolectric.buildActivity(GenerateHistoryDetailActivity.class).setup().get().isFinishing());
        HistoryStore.addGenerated("tel:+15550000", 4000L);
        await(() -> HistoryStore.getGenerated().size() == 1);
        HistoryActivity host = openHistory(true);
        // The generated tab's rows are only laid out after the page switch and an idle.
        host.viewPager.setCurrentItem(1);
        idle();
        GenerateHistoryDetailActivity detail = openRow(host,
                ((GenerateHistoryFragment) host.fragments[1]).historyRecyclerView, 0, GenerateHistoryDetailActivity.class);

        // The shown content drops the "tel:" scheme, the format is QR_CODE, and a code image is
        // drawn.
        assertEquals("+15550000", detail.contentText.getText().toString());
        assertEquals("QR_CODE", detail.formatText.getText().toString());
        assertNotNull(detail.codeImage.getDrawable());
        assertEquals("Call", detail.actionText.getText().toString());
        detail.actionLayout.performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(detail).getNextStartedActivity().getAction());

        File saved = new File(Environment.getExternalStorageDirectory(), "QR Code Scanner/Pictures/+15550000.jpg");
        click(detail, R.string.save);
        // Without the permission, the first save only asks for it.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        // Answering denied shows a dialog and writes no file.
        detail.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(saved.exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted, saving writes a non-empty jpg named after the content.
        click(detail, R.string.save);
        assertTrue(saved.length() > 0);
        assertEquals("Saved to QR Code Scanner/Pictures", ShadowToast.getTextOfLatestToast());
        click(detail, R.string.share);
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing a generated code sends the picture as image/jpg through EXTRA_STREAM.
        assertEquals("image/jpg", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Toggles the favorite and leaves with the system back; the generated favorites store must
        // then hold time 4000.
        detail.titleView.subOperateView.performClick();
        detail.onBackPressed();
        await(() -> HistoryStore.isInGenerateFavorites(4000L));
    }

    @Test
    public void favoritesModeListsOnlyFavoritesAndFollowsDetailResults() throws Exception {
        addScan("kept in history", "TEXT", 500L);
        HistoryStore.addFavorite("liked", "QR_CODE", "TEXT", 600L);
        HistoryStore.addGenerateFavorite("to delete", 1000L);
        // Each favorite is awaited before the next one is added, so the last one added is known;
        // it is the one the test opens at row 0.
        await(() -> HistoryStore.isInFavorites(600L) && HistoryStore.isInGenerateFavorites(1000L));
        HistoryStore.addFavorite("unliked", "QR_CODE", "TEXT", 700L);
        await(() -> HistoryStore.isInFavorites(700L));
        HistoryStore.addGenerateFavorite("to unlike", 2000L);
        await(() -> HistoryStore.isInGenerateFavorites(2000L));
        HistoryActivity host = openHistory(false);
        assertEquals("Favorites", host.titleView.titleView.getText().toString());
        HistoryFragment scanned = (HistoryFragment) host.fragments[0];
        // Favorites mode lists only the two scanned favorites, not the plain history scan at time
        // 500.
        assertEquals(2, scanned.adapter.getItemCount());
        HistoryDetailActivity unliked = openRow(host, scanned.historyRecyclerView, 0, HistoryDetailActivity.class);
        unliked.titleView.subOperateView.performClick();
        unliked.onBackPressed();
        // After unfavoriting and returning the result, the list shows only "liked".
        returnResult(host, unliked);
        assertEquals(1, scanned.adapter.getItemCount());
        assertEquals("liked", rowText(scanned.historyRecyclerView, 0));
        // Clearing in favorites mode empties the favorites but leaves the scan history.
        host.titleView.operateView.performClick();
        confirmDialog();
        await(() -> HistoryStore.getFavorites().isEmpty());
        assertEquals(1, HistoryStore.getScanHistory().size());

        host.viewPager.setCurrentItem(1);
        idle();
        RecyclerView list = ((GenerateHistoryFragment) host.fragments[1]).historyRecyclerView;
        GenerateHistoryDetailActivity unlike = openRow(host, list, 0, GenerateHistoryDetailActivity.class);
        // A screen opened from favorites mode starts with favorite set.
        assertTrue(unlike.favorite);
        unlike.titleView.subOperateView.performClick();
        unlike.onBackPressed();
        returnResult(host, unlike);
        // Unfavoriting a generated entry also removes its row once the result comes back.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("to delete", rowText(list, 0));
        await(() -> !HistoryStore.isInGenerateFavorites(2000L));

        GenerateHistoryDetailActivity delete = openRow(host, list, 0, GenerateHistoryDetailActivity.class);
        // Deleting from the generated detail empties the list and the generated favorites store.
        delete.titleView.operateView.performClick();
        confirmDialog();
        returnResult(host, delete);
        assertEquals(0, list.getAdapter().getItemCount());
        await(() -> HistoryStore.getGenerateFavorites().isEmpty());
    }

    @Test
    public void changesInQuickSuccessionAllTakeEffectInTheirOrder() throws Exception {
        // Queues 31 writes without waiting, then a remove and one more add.
        for (long t = 1; t <= 30; t++) {
            HistoryStore.addFavorite("liked " + t, "QR_CODE", "TEXT", t);
        }
        // Removes the favorite at time 30, which was added just before without any wait.
        HistoryStore.removeFavorite(30L);
        HistoryStore.addFavorite("last", "QR_CODE", "TEXT", 31L);
        await(() -> HistoryStore.isInFavorites(31L));
        // The sleep lets any write still pending land before the counts are read.
        Thread.sleep(300);
        // 30 = times 1 to 29 plus 31; time 30 is absent, so the remove was applied after its add.
        assertEquals(30, HistoryStore.getFavorites().size());
        assertFalse(HistoryStore.isInFavorites(30L));
    }

    @Test
    public void storeKeepsNewestFirstDropsSameTimeRemovesByTimeAndCapsAt800() throws Exception {
        addScan("old", "TEXT", 1L);
        addScan("new", "TEXT", 2L);
        addScan("newest", "TEXT", 3L);
        // A second scan with an existing time is dropped, and the first one, "new", is kept.
        HistoryStore.addScanHistory("same time", "QR_CODE", "TEXT", 2L);
        Thread.sleep(300);
        assertEquals("[3, 2, 1]", times(HistoryStore.getScanHistory()));
        assertEquals("new", HistoryStore.getScanHistory().get(1).getContent());
        // Removal goes by time; the scans at times 3 and 1 remain.
        HistoryStore.removeScanHistory(2L);
        await(() -> HistoryStore.getScanHistory().size() == 2);
        assertEquals("[3, 1]", times(HistoryStore.getScanHistory()));

        List<HistoryItem> full = new ArrayList<>();
        // 800 items, times 800 down to 1, already newest first.
        for (long t = 800; t >= 1; t--) {
            HistoryItem item = new HistoryItem();
            item.setTime(t);
            full.add(item);
        }
        // Written straight to the preference that the store reads its generated list from, so the
        // list is full before the add.
        Prefs.putString("key_generate", new Gson().toJson(full));
        // Adding time 801 to a full list keeps 800 items: the new one leads and time 1 is dropped,
        // so the last item has time 2.
        HistoryStore.addGenerated("newest", 801L);
        await(() -> HistoryStore.getGenerated().get(0).getTime() == 801L);
        List<HistoryItem> capped = HistoryStore.getGenerated();
        assertEquals(800, capped.size());
        assertEquals(2L, capped.get(799).getTime());
    }
}
