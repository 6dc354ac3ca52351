/*
 * Shows one generated-history entry: its time, format and content, a QR image rebuilt from the
 * stored content, and one action button chosen from the content type that ZXing parses. The entry
 * arrives as a serializable extra, and its time keys the favorite and deletion lookups. Favoriting
 * changes only local state until back is pressed; the state is then written to the store and
 * returned to the caller. Deleting removes the entry and returns its time instead. Save and share
 * copy the cached temp.jpg that loadCodeImage writes, after the same permission flow as the
 * generate screen.
 */
package com.syderix.qrscanner.activity.generate;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.qr.scanner.core.contact.ContactFieldKeys;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import app.qr.util.FileUtils;
import app.qr.util.HistoryStore;
import app.qr.util.ScannerUtils;
import app.qr.util.ToastUtils;

import com.syderix.qrscanner.activity.base.BaseActivity;
import com.syderix.qrscanner.common.annotation.ViewId;
import com.google.zxing.client.result.ParsedResultType;
import com.syderix.qrscanner.common.data.HistoryItem;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;
import com.syderix.qrscanner.view.CustomImageView;
import com.syderix.qrscanner.view.TitleView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GenerateHistoryDetailActivity extends BaseActivity {

    @ViewId(R.id.view_title)
    public TitleView titleView;
    @ViewId(R.id.lv_open_browser)
    public LinearLayout actionLayout;
    @ViewId(R.id.tv_time_content)
    public TextView timeText;
    @ViewId(R.id.tv_format_content)
    public TextView formatText;
    @ViewId(R.id.tv_content)
    public TextView contentText;
    @ViewId(R.id.im_code)
    public CustomImageView codeImage;
    @ViewId(R.id.im_operate_index)
    public ImageView operateIcon;
    @ViewId(R.id.tv_action)
    public TextView actionText;

    /**
     * Local favorite state, loaded from HistoryStore in refreshFavoriteState and written back only
     * in onBackPressed.
     */
    public boolean favorite = false;
    /**
     * Built once in initData from the stored content. The click handler, the action button and the
     * saved file name all read it.
     */
    public ParsedResult parsedResult;
    public HistoryItem historyItem;
    public boolean permissionWarned = false;
    public boolean saveMode = true;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_generate_history_detail;
    }

    @Override
    public void parseIntent() {
        // A missing extra leaves historyItem null, and initData then finishes the screen.
        historyItem = (HistoryItem)getIntent().getSerializableExtra("history_detail");
    }

    @Override
    public void initListeners() {
        titleView.setListener(this);
        // Registered before initData builds parsedResult; the handler reads it only when clicked.
        // Each parsed type maps to one external action. Anything unmatched, such as plain text,
        // becomes a web search of the displayed text.
        actionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String action = parsedResult.getDisplayResult();
                switch (parsedResult.getType()) {
                    case URI:
                        ScannerUtils.openWebPage(GenerateHistoryDetailActivity.this, action);
                        break;
                    case TEL:
                        ScannerUtils.dialPhone(GenerateHistoryDetailActivity.this, action);
                        break;
                    case EMAIL_ADDRESS:
                        ScannerUtils.sendEmail(GenerateHistoryDetailActivity.this, action);
                        break;
                    case ADDRESSBOOK:
                        ScannerUtils.addContact(GenerateHistoryDetailActivity.this, action, true);
                        break;
                    case SMS:
                        ScannerUtils.sendSms(GenerateHistoryDetailActivity.this, action);
                        break;
                    case WIFI:
                        ScannerUtils.openWifiSettings(GenerateHistoryDetailActivity.this);
                        break;
                    default:
                        ScannerUtils.searchGoogle(GenerateHistoryDetailActivity.this, action);
                }
            }
        });
    }

    /**
     * Same flow as the generate screen: request code 0 when the permission is missing, otherwise
     * run the action that saveMode names.
     */
    public final void checkStoragePermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            } else {
                if(saveMode) {
                    saveCodeToFile();
                } else {
                    shareCode();
                }
            }
        } else {
            if(saveMode) {
                saveCodeToFile();
            } else {
                shareCode();
            }
        }
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        if (historyItem == null) {
            finish();
            return ;
        }
        // Wraps the stored text in a ZXing Result with no raw bytes, points or format so that
        // ResultParser can classify it. For example, 'tel:123' parses as TEL and shows the call
        // action.
        parsedResult = ResultParser.parseResult(new Result(
                historyItem.getContent(), null, null, null));

        titleView.setTitle(R.string.history_detail);
        titleView.setOperateImage(R.drawable.ic_clear, ImageView.ScaleType.CENTER_CROP);
        refreshFavoriteState();

        // The pattern has no locale argument, so it uses the device default; the stored time is
        // epoch milliseconds.
        timeText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(historyItem.getTime())));
        formatText.setText(historyItem.getFormat());
        contentText.setTextColor(Color.BLUE);
        contentText.setText(parsedResult.getDisplayResult());
        updateActionButton(parsedResult.getType());
        loadCodeImage();
    }

    /**
     * Regenerates the image from the content rather than loading a stored picture, and caches it
     * as temp.jpg for later save and share. On failure nothing is shown and no toast appears;
     * exceptions are only printed.
     */
    public final void loadCodeImage() {
        try{
            String content = historyItem.getContent();
            Bitmap qrBitmap = ScannerUtils.createQrCode(content);
            // Retry with a trailing space when the first encoding fails
            if (qrBitmap == null) {
                qrBitmap = ScannerUtils.createQrCode(content + " ");
            }
            if (qrBitmap != null && !qrBitmap.isRecycled()) {
                codeImage.setImageBitmap(qrBitmap);

                ScannerUtils.saveBitmapToFile(R.id.cardcode_mode,
                        getCacheDir().getAbsolutePath(), qrBitmap, "temp.jpg");
            }
            ScannerUtils.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The file name comes from the first line of the displayed result, so a result shown as
     * 'Line1\nLine2' is saved under toFileName('Line1'). Splitting never yields an empty array, so
     * index 0 always exists.
     */
    public final void saveCodeToFile(){
        String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
        String sourceFile = getCacheDir().getAbsolutePath() + File.separator + "temp.jpg";
        String picturesDir = rootDir + "QR Code Scanner/Pictures" + File.separator;
        File fPicDir = new File(picturesDir);
        if (!fPicDir.exists()) {
            fPicDir.mkdirs();
        }
        String[] displayText = parsedResult.getDisplayResult().split("\n");
        String fileName = FileUtils.toFileName(displayText[0]) + ".jpg";
        // The name must resolve inside picturesDir.
        if (!isInsideDir(picturesDir, fileName)) {
            ToastUtils.showToast(R.string.wite_file_failed);
            return;
        }
        if (!FileUtils.copyFileToDir(sourceFile, picturesDir, fileName)) {
            ToastUtils.showToast(R.string.wite_file_failed);
            return;
        }
        ScannerUtils.saveImageToGallery(this,
                picturesDir + File.separator + fileName);
        ToastUtils.showToast(R.string.save_success);
    }

    /**
     * Same canonical-path check as the generate screen. The trailing separator keeps a sibling
     * folder with a longer name from matching, and an I/O error counts as outside.
     */
    private static boolean isInsideDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath() + File.separator;
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the stored favorite state by time and sets the matching like icon on the secondary
     * title button.
     */
    public final void refreshFavoriteState() {
        long time = historyItem.getTime();
        favorite = HistoryStore.isInGenerateFavorites(time);
        if(favorite) {
            titleView.setSubOperateImage(R.drawable.ic_liked, ScannerUtils.dpToPx(this, 13.0F));
        } else {
            titleView.setSubOperateImage(R.drawable.ic_like, ScannerUtils.dpToPx(this, 13.0F));
        }
    }

    /**
     * The labels must match the cases in the click handler of initListeners. The default case
     * shows the browser icon and label.
     */
    public final void updateActionButton(ParsedResultType type) {
        switch (type) {
            case URI:
                operateIcon.setBackgroundResource(R.drawable.ic_internet);
                actionText.setText(R.string.open_in_browser);
                break;
            case TEL:
                operateIcon.setBackgroundResource(R.drawable.ic_phone_white);
                actionText.setText(R.string.call);
                break;
            case EMAIL_ADDRESS:
                operateIcon.setBackgroundResource(R.drawable.ic_email_white);
                actionText.setText(R.string.send_email);
                break;
            case ADDRESSBOOK:
                operateIcon.setBackgroundResource(R.drawable.ic_contact_white);
                actionText.setText(R.string.add_contact);
                break;
            case SMS:
                operateIcon.setBackgroundResource(R.drawable.ic_sms_white);
                actionText.setText(R.string.send_message);
                break;
            case WIFI:
                operateIcon.setBackgroundResource(R.drawable.ic_wifi_white);
                actionText.setText(R.string.open_in_settings);
                break;
            default:
                operateIcon.setBackgroundResource(R.drawable.ic_internet);
                actionText.setText(R.string.open_in_browser);
        }
    }

    public void shareCode() {
        String sourceFile = getCacheDir().getAbsolutePath() + File.separator + "temp.jpg";
        // Copies the cached image out of app-private storage into the pictures folder, so the
        // share target can read it through the URI from FileUtils.getUriForFile.
        String picturesDir = ContactFieldKeys.rootDir + "QR Code Scanner/Pictures" + File.separator;

        // The folder may not exist yet when nothing has been saved.
        new File(picturesDir).mkdirs();
        FileUtils.copyFileToDir(sourceFile, picturesDir, "temp.jpg");

        Intent intent=new Intent(Intent.ACTION_SEND);
        File file = new File(picturesDir + "temp.jpg");
        // Without the copied file the share still opens, carrying only the subject and text.
        if(file.exists() && file.isFile()) {
            intent.setType("image/jpg");
            Uri u = FileUtils.getUriForFile(file);
            intent.putExtra(Intent.EXTRA_STREAM,u);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_to));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_to));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(Intent.createChooser(intent, getString(R.string.share_to)));
    }

    /**
     * After confirmation, deletes both the history entry and any favorite for this time. It then
     * returns RESULT_OK with the time under 'time' so the caller can drop the row. Cancel does
     * nothing.
     */
    @Override
    public void onOperateClick() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.history_detail);
        dialog.setMessage(R.string.history_item);
        dialog.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                HistoryStore.removeGenerated(historyItem.getTime());
                HistoryStore.removeGenerateFavorite(historyItem.getTime());
                Intent intent = new Intent();
                intent.putExtra("time",historyItem.getTime());
                GenerateHistoryDetailActivity.this.setResult(RESULT_OK, intent);
                GenerateHistoryDetailActivity.this.finish();
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    /**
     * Changes only the local flag and icon; HistoryStore is updated when back is pressed.
     */
    @Override
    public void onSubOperateClick() {
        if(favorite) {
            favorite = false;
            titleView.setSubOperateImage(R.drawable.ic_like, ScannerUtils.dpToPx(this, 13.0F));
        } else {
            favorite = true;
            titleView.setSubOperateImage(R.drawable.ic_liked, ScannerUtils.dpToPx(this, 13.0F));
        }
    }

    @Override
    public void onBackPressed() {
        // Writes only the final favorite state: liking then unliking leaves favorite false, so one
        // remove call is made. The time and state are returned under 'favoriteTime' and
        // 'isFavorite', keys distinct from the delete result's 'time'.
        if(favorite) {
            HistoryStore.addGenerateFavorite(historyItem);
        } else {
            HistoryStore.removeGenerateFavorite(historyItem.getTime());
        }
        Intent intent = new Intent();
        intent.putExtra("favoriteTime", historyItem.getTime());
        intent.putExtra("isFavorite", favorite);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is ignored. A grant resumes save or share according to saveMode, and a
        // denial shows the settings dialog only the first time.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if(saveMode) {
                saveCodeToFile();
            } else {
                shareCode();
            }
        } else {
            if (!permissionWarned) {
                permissionWarned = true;

                ScannerUtils.showDialogWithSettings(this, getResources().getString(
                        R.string.wite_file_failed));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onSaveClick(View view) {
        saveMode = true;
        checkStoragePermission();
    }

    /**
     * Unlike the generate screen, there is no visibility check here; the image is built in
     * initData.
     */
    public void onShareClick(View view) {
        saveMode = false;
        checkStoragePermission();
    }
}
