/*
 * Keeps four lists of HistoryItem, each stored as a JSON array under its own preference key
 * through Prefs: scans, favorites, generated codes and generated favorites. Reads parse the stored
 * JSON at once on the caller's thread. Each add and remove is queued on one background thread that
 * loads the list, changes it and writes it back. Items are identified by their time value: an add
 * skips a time already stored, and removes and favorite checks match on it. Clears remove the key
 * directly.
 */
package app.qr.util;

import android.text.TextUtils;

import com.syderix.qrscanner.common.data.HistoryItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HistoryStore {

    /** Runs the read-modify-write of each change, one at a time and in the order they were made. */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();

    public static ArrayList<HistoryItem> getScanHistory() {
        return loadHistory("scan_history");
    }

    public static ArrayList<HistoryItem> getFavorites() {
        return loadHistory("key_favorites");
    }

    public static ArrayList<HistoryItem> getGenerated() {
        return loadHistory("key_generate");
    }

    public static ArrayList<HistoryItem> getGenerateFavorites() {
        return loadHistory("key_generate_favorites");
    }

    public static void addScanHistory(String content, String format,String type, long time) {
        addHistoryItem("scan_history", content, format, type, time);
    }

    public static void addFavorite(HistoryItem historyItem) {
        addHistoryItem("key_favorites", historyItem.getContent(), historyItem.getFormat(), historyItem.getType(), historyItem.getTime());
    }

    public static void addFavorite(String content, String format,String type, long time) {
        addHistoryItem("key_favorites", content, format, type, time);
    }

    public static void addGenerateFavorite(HistoryItem historyItem) {
        addHistoryItem("key_generate_favorites", historyItem.getContent(), historyItem.getFormat(), historyItem.getType(), historyItem.getTime());
    }

    /**
     * Generated favorites added from content alone get the format "QR_CODE" and a null type.
     */
    public static void addGenerateFavorite(String content, long time) {
        addHistoryItem("key_generate_favorites", content, "QR_CODE", null, time);
    }

    public static void addGenerated(String content, long time) {
        addHistoryItem("key_generate", content, "QR_CODE", null, time);
    }

    /**
     * Unlike adds and removes, this runs at once on the caller's thread rather than on the writer
     * queue.
     */
    public static void clearScanHistory() {
        Prefs.remove("scan_history");
    }

    public static void clearFavorites() {
        Prefs.remove("key_favorites");
    }

    public static void clearGenerated() {
        Prefs.remove("key_generate");
    }

    public static void clearGenerateFavorites() {
        Prefs.remove("key_generate_favorites");
    }

    public static void removeGenerated(long time) {
        removeHistoryItem("key_generate", time);
    }

    public static void removeGenerateFavorite(long time) {
        removeHistoryItem("key_generate_favorites", time);
    }

    public static void removeScanHistory(long time) {
        removeHistoryItem("scan_history", time);
    }

    public static void removeFavorite(long time) {
        removeHistoryItem("key_favorites", time);
    }

    /**
     * Runs on the writer thread and returns at once, so a caller that reads the list straight
     * afterwards may still see the item.
     */
    public static void removeHistoryItem(final String key, final long time) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                // A missing or empty stored value gives an empty list, which is then written back
                // as "[]".
                String value = Prefs.getString(key, null);
                List<HistoryItem> historyResults;
                Gson gson = new Gson();
                if (!TextUtils.isEmpty(value)) {
                    historyResults = gson.fromJson(value, new TypeToken<ArrayList<HistoryItem>>() {
                    }.getType());
                } else {
                    historyResults = new ArrayList<>();
                }
                // Only the first item with a matching time is removed. The break ends the for-each
                // loop right after the removal, so its iterator is not used on the changed list.
                for (HistoryItem item : historyResults) {
                    if (item.getTime() == time) {
                        historyResults.remove(item);
                        break;
                    }
                }
                Prefs.putString(key, gson.toJson(historyResults));
            }
        });
    }

    /**
     * Reads synchronously, so an add still waiting on the writer queue is not yet seen here.
     */
    public static boolean isInFavorites(long time) {
        ArrayList<HistoryItem> items = getFavorites();
        for (HistoryItem item : items) {
            if (item.getTime() == time) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInGenerateFavorites(long time) {
        ArrayList<HistoryItem> items = getGenerateFavorites();
        for (HistoryItem item : items) {
            if (item.getTime() == time) {
                return true;
            }
        }
        return false;
    }

    /**
     * A time of -1 means "use the current time". The write happens on the writer thread, so the
     * new item is not visible to callers immediately.
     */
    public static void addHistoryItem(final String key, final String content, final String format,final String type, final long time) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                HistoryItem newItem = new HistoryItem();
                newItem.setContent(content);
                newItem.setFormat(format);
                newItem.setType(type);
                if (time == -1) {
                    newItem.setTime(System.currentTimeMillis());
                } else {
                    newItem.setTime(time);
                }
                String value = Prefs.getString(key, null);
                List<HistoryItem> historyResults;
                Gson gson = new Gson();
                if (!TextUtils.isEmpty(value)) {
                    historyResults = gson.fromJson(value, new TypeToken<ArrayList<HistoryItem>>() {
                    }.getType());
                } else {
                    historyResults = new ArrayList<>();
                }
                // 去重
                for (HistoryItem item : historyResults) {
                    // Duplicates are decided by time alone. A new item with the same time as any
                    // stored item is dropped, even if its content differs, and nothing is written.
                    // A time of -1 has already been turned into the current millis before this
                    // check.
                    if (item.getTime() == newItem.getTime()) {
                        return;
                    }
                }
                // The newest item goes to index 0, so the lists are kept newest first.
                historyResults.add(0, newItem);
                // Caps each list at 800. Adding to a full list of 800 gives 801 items, and subList
                // keeps indexes 0 to 799, dropping the oldest.
                if (historyResults.size() > 800) {
                    historyResults = historyResults.subList(0, 800);
                }
                Prefs.putString(key, gson.toJson(historyResults));
            }
        });
    }

    /**
     * Returns a newly parsed list on each call, so changing it does not change what is stored.
     */
    public static ArrayList<HistoryItem> loadHistory(String key) {
        String value = Prefs.getString(key, null);
        ArrayList<HistoryItem> historyResults;
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(value)) {
            historyResults = gson.fromJson(value, new TypeToken<ArrayList<HistoryItem>>() {
            }.getType());
        } else {
            historyResults = new ArrayList<>();
        }
        return historyResults;
    }
}
