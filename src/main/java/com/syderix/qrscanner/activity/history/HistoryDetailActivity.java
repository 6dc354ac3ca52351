/*
 * Shows one saved scan record, received as a serialized HistoryItem, and lets the user copy,
 * share, delete, favorite or act on it. getActionType maps the record's type string to an action
 * code, and both updateActionButton (icon and label) and onOperateClick(View) (the launched
 * action) switch on that code, so the two switches must agree. The record's time is the key passed
 * to HistoryStore for removal and favorite lookups. Toggling the favorite only changes isFavorite
 * and the icon; onBackPressed saves it and returns a result, while deletion returns its own result
 * and finishes.
 */
package com.syderix.qrscanner.activity.history;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.qr.util.HistoryStore;
import app.qr.util.ScannerUtils;
import app.qr.util.ToastUtils;

import com.syderix.qrscanner.activity.base.BaseActivity;
import com.syderix.qrscanner.common.annotation.ViewId;
import com.syderix.qrscanner.common.data.HistoryItem;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;
import com.syderix.qrscanner.view.TitleView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryDetailActivity extends BaseActivity {

    public static final String TAG = HistoryDetailActivity.class.getSimpleName();

    @ViewId(R.id.view_title)
    public TitleView titleView;
    @ViewId(R.id.tv_time_content)
    public TextView timeView;
    @ViewId(R.id.tv_format_content)
    public TextView formatView;
    @ViewId(R.id.tv_type_content)
    public TextView typeView;
    @ViewId(R.id.tv_content)
    public TextView contentView;
    @ViewId(R.id.tv_action)
    public TextView actionView;

    /**
     * Read from the history_detail extra. Every later method dereferences it with no null check,
     * so the launching intent must carry this extra.
     */
    public HistoryItem item;
    /**
     * Holds the pending favorite state shown in the title bar; it is written to HistoryStore only
     * in onBackPressed.
     */
    public boolean isFavorite = false;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_history_detail;
    }

    @Override
    public void parseIntent() {
        Intent intent = getIntent();
        item = (HistoryItem) intent.getSerializableExtra("history_detail");
    }

    @Override
    public void initListeners() {
        titleView.setListener(this);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        titleView.setTitle(R.string.history_detail);
        titleView.setOperateImage(R.drawable.ic_clear, ImageView.ScaleType.CENTER_CROP);
        updateFavoriteIcon();

        // The stored time is treated as epoch milliseconds; the pattern gives year-month-day and
        // hour:minute in the device's default locale and time zone.
        timeView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(item.getTime())));
        formatView.setText(item.getFormat());
        typeView.setText(item.getType());
        contentView.setTextColor(Color.BLUE);
        contentView.setText(item.getContent());
        updateActionButton();

        ScannerUtils.prepare();
    }

    // Maps the scanned result type to the action shown on the action button
    public final int getActionType() {
        // Any type not listed stays 0, which onOperateClick(View) turns into a Google search of
        // the content. The type must not be null, since a switch on a null String throws
        // NullPointerException.
        int actionType = 0;
        switch (item.getType()) {
            case "URI":
                actionType = 1;
                break;
            case "TEL":
                actionType = 2;
                break;
            case "SMS":
                actionType = 3;
                break;
            case "EMAIL_ADDRESS":
                actionType = 4;
                break;
            case "WIFI":
                actionType = 5;
                break;
            case "ADDRESSBOOK":
                actionType = 6;
                break;
            default:
                break;
        }
        return actionType;
    }

    public final void updateActionButton() {
        switch (getActionType()) {
            // Codes 0 and 1 leave the button as the layout defines it; only codes 2 to 6 replace
            // its icon and text.
            case 0:
            case 1:
                break;
            case 2:
                actionView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_phone_white, 0, 0, 0);
                actionView.setText(R.string.call);
                break;
            case 3:
                actionView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sms_white, 0, 0, 0);
                actionView.setText(R.string.send_message);
                break;
            case 4:
                actionView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_white, 0, 0, 0);
                actionView.setText(R.string.send_email);
                break;
            case 5:
                actionView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wifi_white, 0, 0, 0);
                actionView.setText(R.string.open_in_settings);
                break;
            case 6:
                actionView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_contact_white, 0, 0, 0);
                actionView.setText(R.string.add_contact);
                break;
            default:
                break;
        }
    }

    public final void updateFavoriteIcon() {
        // Re-reads the saved favorite state by time, so it reflects HistoryStore rather than any
        // toggle not yet saved.
        isFavorite = HistoryStore.isInFavorites(item.getTime());
        if (isFavorite) {
            titleView.setSubOperateImage(R.drawable.ic_liked, ScannerUtils.dpToPx(this, 13.0F));
        } else {
            titleView.setSubOperateImage(R.drawable.ic_like, ScannerUtils.dpToPx(this, 13.0F));
        }
    }

    @Override
    public void onOperateClick() {
        AlertDialog.Builder removeDialog = new AlertDialog.Builder(this);
        removeDialog.setTitle(R.string.history_detail);
        removeDialog.setMessage(R.string.history_item);
        removeDialog.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes the record from both scan history and favorites by its time, then
                // returns that time in the time extra with RESULT_OK. finish() does not go through
                // onBackPressed, so the favorite is not re-added afterwards.
                HistoryStore.removeScanHistory(item.getTime());
                HistoryStore.removeFavorite(item.getTime());
                Intent intent = new Intent();
                intent.putExtra("time", item.getTime());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        removeDialog.setNegativeButton(R.string.cancel, null);
        removeDialog.show();
    }

    @Override
    public void onSubOperateClick() {
        // Flips only the in-memory flag and the icon; HistoryStore is untouched until
        // onBackPressed.
        if (isFavorite) {
            isFavorite = false;
            titleView.setSubOperateImage(R.drawable.ic_like, ScannerUtils.dpToPx(this, 13.0F));
        } else {
            isFavorite = true;
            titleView.setSubOperateImage(R.drawable.ic_liked, ScannerUtils.dpToPx(this, 13.0F));
        }
    }

    @Override
    public void onBackPressed() {
        // Commits the toggle: adding stores the whole item, while removing needs only its time.
        // The result carries favoriteTime and isFavorite even if the state never changed.
        if (isFavorite) {
            HistoryStore.addFavorite(item);
        } else {
            HistoryStore.removeFavorite(item.getTime());
        }
        Intent intent = new Intent();
        intent.putExtra("favoriteTime", item.getTime());
        intent.putExtra("isFavorite", isFavorite);
        setResult(RESULT_OK, intent);
        // setResult comes before the super call so the result is already set when the activity
        // finishes.
        super.onBackPressed();
    }

    public void onCopyClick(View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText("Label", item.getContent());
        clipboard.setPrimaryClip(data);
        ToastUtils.showToast(R.string.copy_success);
    }

    public void onShareClick(View view) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, item.getContent());
        // The chooser makes the system ask which app to share the plain-text content with, under
        // the title Share.
        startActivity(Intent.createChooser(sendIntent, "Share"));
    }

    /**
     * Handles the action button. This overload, taking a View, is distinct from the no-argument
     * onOperateClick that deletes the record. It switches on the same codes as updateActionButton;
     * code 5 ignores the content and just opens Wi-Fi settings.
     */
    public void onOperateClick(View v) {
        String content = item.getContent();
        switch (getActionType()) {
            case 0:
                ScannerUtils.searchGoogle(this, content);
                break;
            case 1:
                ScannerUtils.openWebPage(this, content);
                break;
            case 2:
                ScannerUtils.dialPhone(this, content);
                break;
            case 3:
                ScannerUtils.sendSms(this, content);
                break;
            case 4:
                ScannerUtils.sendEmail(this, content);
                break;
            case 5:
                ScannerUtils.openWifiSettings(this);
                break;
            case 6:
                ScannerUtils.addContact(this, content, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
