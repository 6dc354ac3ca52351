/*
 * Shows a QR code built from the type and field strings in the launching intent, and lets the user
 * save, share or favorite it. parseIntent fills codeType and contents, initData shows the fields
 * as text and starts generateCodeAsync, which builds the code off the main thread and then, on the
 * main thread, shows it, records it in history and writes it as temp.jpg in the cache directory.
 * The visibility of codeImageView acts as the "code exists" flag that save, share and favorite
 * check first. Save and share both copy that cached temp.jpg and go through
 * checkPermissionAndSave, with saveMode remembering which one to resume after a permission prompt.
 */
package com.syderix.qrscanner.activity.generate;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.qr.scanner.core.contact.ContactFieldKeys;
import app.qr.util.FileUtils;
import app.qr.util.HistoryStore;
import app.qr.util.ScannerUtils;
import app.qr.util.ToastUtils;

import com.syderix.qrscanner.activity.base.BaseActivity;
import com.syderix.qrscanner.common.annotation.ViewId;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;
import com.syderix.qrscanner.view.CustomImageView;
import com.syderix.qrscanner.view.TitleView;

import java.io.File;

public class GenerateResultActivity extends BaseActivity {

    @ViewId(R.id.view_title)
    public TitleView titleView;

    @ViewId(R.id.im_index)
    public ImageView indexImageView;

    @ViewId(R.id.tv_content)
    public TextView contentTextView;

    @ViewId(R.id.im_code)
    public CustomImageView codeImageView;

    /**
     * Written on a background thread by createCodeBitmap and read on the main thread in
     * onPostExecute; recycled and cleared in onDestroy.
     */
    public Bitmap codeBitmap;
    /**
     * Set when generation starts and then used as the key for the history entry and for both
     * adding and removing the favorite, so all of them refer to the same record.
     */
    public long startTime;
    // 0 text, 1 URL, 2 telephone, 3 SMS, 4 e-mail, 5 Wi-Fi, 6 contact
    public int codeType;
    /**
     * Field strings from the intent, read by fixed index per type: SMS is number then message,
     * e-mail is address, subject, body, Wi-Fi is SSID, encryption, password, contact is name,
     * number, e-mail, address; other types use only the first.
     */
    public String[] contents;
    /**
     * Starts false for each new instance; only onOperateClick flips it, together with the title
     * icon and the stored favorite.
     */
    public boolean liked = false;
    /**
     * Once set, later denials in this instance skip the settings dialog, so it appears at most
     * once per activity instance.
     */
    public boolean permissionDenied = false;
    // true: save to storage, false: share
    public boolean saveMode = true;


    @Override
    public int getLayoutResId() {
        return R.layout.activity_generate_result;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Relies on codeType and contents already being set from the intent by parseIntent.
        setTypeIcon();
        titleView.setOperateWithPadding(R.drawable.ic_like, ScannerUtils.dpToPx(this, 13.0F));
        // SMS always shows two lines. E-mail and Wi-Fi add the second and third field only when
        // non-empty, e.g. Wi-Fi {"Home", "WPA", ""} shows "Home\nWPA". Contact always shows name
        // and number and adds e-mail and address only when present.
        if (codeType == 3) {
            contentTextView.setText(contents[0] + "\n" + contents[1]);

        } else if (codeType == 4 || codeType == 5) {
            contentTextView.setText(contents[0]);
            if (!TextUtils.isEmpty(contents[1])) {
                contentTextView.append("\n" + contents[1]);
            }
            if (!TextUtils.isEmpty(contents[2])) {
                contentTextView.append("\n" + contents[2]);
            }
        } else if (codeType == 6) {
            contentTextView.setText(contents[0] + "\n" + contents[1]);
            if (!TextUtils.isEmpty(contents[2])) {
                contentTextView.append("\n" + contents[2]);
            }
            if (!TextUtils.isEmpty(contents[3])) {
                contentTextView.append("\n" + contents[3]);
            }
        } else {
            contentTextView.setText(contents[0]);
        }
        // Generation is asynchronous, so the code image is still hidden when initData returns and
        // save, share and favorite stay blocked until onPostExecute shows it.
        generateCodeAsync();
        onSetupFinished();
    }

    public final void onSetupFinished() {

    }

    @Override
    public void parseIntent() {
        // A missing type extra falls back to 0, plain text.
        codeType = getIntent().getIntExtra("type", 0);
        contents = getIntent().getStringArrayExtra("content");
    }

    @Override
    public void initListeners() {
        titleView.setListener(this);
    }

    /**
     * On API 23 and up without storage permission, only a request is made (request code 0), and
     * the action waits for onRequestPermissionsResult, which reads saveMode to choose between
     * saving and sharing. Otherwise the chosen action runs at once. Callers must set saveMode
     * before calling.
     */
    public final void checkPermissionAndSave() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        } else {
            if (saveMode) {
                saveToGallery();
            } else {
                shareCode();
            }
        }
    }


    /**
     * Runs on a worker thread. If the first attempt returns null, a second is made with a space
     * appended; if that also yields null, codeBitmap stays null and onPostExecute reports failure.
     * On success the bitmap is written as temp.jpg in the cache directory, the file saveToGallery
     * and shareCode copy from.
     */
    public final void createCodeBitmap() {
        startTime = System.currentTimeMillis();
        String content = buildContentString();
        codeBitmap = ScannerUtils.createQrCode(content);
        if (codeBitmap == null) {
            codeBitmap = ScannerUtils.createQrCode(content + " ");
        }
        if (codeBitmap != null) {
            ScannerUtils.saveBitmapToFile(R.id.cardcode_mode, getCacheDir().getAbsolutePath(),
                    codeBitmap, "temp.jpg");
        }
    }

    public final void generateCodeAsync() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... voids) {
                // Exceptions are caught and printed, so onPostExecute still runs and decides
                // success from codeBitmap alone.
                try {
                    createCodeBitmap();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The isRecycled check covers a bitmap already released by onDestroy. Making the
                // image visible is what unlocks save, share and favorite.
                if (codeBitmap != null && !codeBitmap.isRecycled()) {
                    codeImageView.setVisibility(View.VISIBLE);
                    codeImageView.setImageBitmap(codeBitmap);
                    // History is recorded only for a successful code, keyed by startTime.
                    HistoryStore.addGenerated(buildContentString(), startTime);
                    ScannerUtils.saveBitmapToFile(R.id.cardcode_mode, getCacheDir().getAbsolutePath(),
                            codeBitmap, "temp.jpg");
                } else if (!isDestroyed()) {
                    // No code came out, e.g. for content too long for a QR code.
                    ToastUtils.showToast(R.string.generate_failed);
                }
                // Runs whether or not a code was produced.
                ScannerUtils.prepare();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the QR payload for the type from contents, e.g. SMS {"123", "hi"} gives
     * "smsto:123:hi" and Wi-Fi {"Home", "WPA", "pw"} gives "WIFI:S:Home;T:WPA;P:pw;". Type 0 and
     * any unknown type use contents[0] unchanged.
     */
    public final String buildContentString() {
        switch (codeType) {
            case 1:
                return "MEBKM:TITLE:;URL:" + contents[0] + ";";
            case 3:
                return "smsto:" + contents[0] + ":" + contents[1];
            case 4:
                return "MATMSG:TO:" + contents[0] + ";SUB:" + contents[1] + ";BODY:" + contents[2] + ";";
            case 2:
                return "tel:" + contents[0];
            case 5:
                return "WIFI:S:" + contents[0] + ";T:" + contents[1] + ";P:" + contents[2] + ";";
            case 6:
                return "MECARD:N:" + contents[0] +
                        ";TEL:" + contents[1] +
                        ";EMAIL:" + contents[2] +
                        ";ADR:" + contents[3] + ";";
            case 0:
            default:
                return contents[0];
        }
    }

    /**
     * Unknown types leave the icon and title as they are.
     */
    public final void setTypeIcon() {
        switch (codeType) {
            case 0:
                indexImageView.setBackgroundResource(R.drawable.ic_text);
                titleView.setTitle(R.string.text_qr_code);
                break;
            case 1:
                indexImageView.setBackgroundResource(R.drawable.ic_url);
                titleView.setTitle(R.string.url_qr_code);
                break;
            case 3:
                indexImageView.setBackgroundResource(R.drawable.ic_sms);
                titleView.setTitle(R.string.sms_qr_code);
                break;
            case 4:
                indexImageView.setBackgroundResource(R.drawable.ic_email);
                titleView.setTitle(R.string.email_qr_code);
                break;
            case 2:
                indexImageView.setBackgroundResource(R.drawable.ic_phone);
                titleView.setTitle(R.string.telephone_qr_code);
                break;
            case 5:
                indexImageView.setBackgroundResource(R.drawable.ic_wifi);
                titleView.setTitle(R.string.wifi_qr_code);
                break;
            case 6:
                indexImageView.setBackgroundResource(R.drawable.ic_contact);
                titleView.setTitle(R.string.contact_qr_code);
                break;
            default:
        }

    }

    public void onSaveClick(View view) {
        // The image becomes visible only after a successful generation, so this blocks saving
        // before a code exists.
        if (codeImageView.getVisibility() != View.VISIBLE) {
            ToastUtils.showToast(R.string.generate_first);
            return;
        }
        saveMode = true;
        checkPermissionAndSave();
    }

    public void onShareClick(View view) {
        if (codeImageView.getVisibility() != View.VISIBLE) {
            ToastUtils.showToast(R.string.generate_first);
            return;
        }
        // False routes the shared permission path to shareCode instead of saveToGallery.
        saveMode = false;
        checkPermissionAndSave();
    }

    /**
     * Copies the cached temp.jpg into the QR Code Scanner/Pictures folder on external storage,
     * creating it if needed, and registers the copy with the gallery.
     */
    public final void saveToGallery() {
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
        String tempPath = getCacheDir().getAbsolutePath() + File.separator + "temp.jpg";
        String picturePath = sdcardPath + "QR Code Scanner/Pictures" + File.separator;
        File tempFile = new File(picturePath);
        if (!tempFile.exists()) {
            tempFile.mkdirs();
        }
        // The name comes from the first field, or the first two for e-mail, Wi-Fi and contact,
        // e.g. Wi-Fi {"Home", "WPA", "pw"} gives "HomeWPA.jpg" before FileUtils.toFileName adjusts
        // it.
        String fileName = contents[0] + ".jpg";
        if (codeType == 4 || codeType == 5 || codeType == 6) {
            fileName = contents[0] + contents[1] + ".jpg";
        }
        fileName = FileUtils.toFileName(fileName);
        // If the copy fails, the gallery is not updated and no success toast is shown.
        if (!FileUtils.copyFileToDir(tempPath, picturePath, fileName)) {
            ToastUtils.showToast(R.string.wite_file_failed);
            return;
        }
        ScannerUtils.saveImageToGallery(this, picturePath + fileName);
        ToastUtils.showToast(R.string.save_success);
    }

    public void shareCode() {
        String tempPath = getCacheDir().getAbsolutePath() + File.separator + "temp.jpg";
        String picturePath = ContactFieldKeys.rootDir + "QR Code Scanner/Pictures" + File.separator;
        // The folder may not exist yet when nothing has been saved.
        new File(picturePath).mkdirs();
        // Always copies to the same name, so each share overwrites the previous copy.
        FileUtils.copyFileToDir(tempPath, picturePath, "temp.jpg");
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        File imageFile = new File(picturePath + "temp.jpg");
        // If the copy is missing, the intent goes out with only the subject and text extras and no
        // MIME type or stream.
        if (imageFile.exists() && imageFile.isFile()) {
            shareIntent.setType("image/jpg");
            Uri u = FileUtils.getUriForFile(imageFile);
            shareIntent.putExtra(Intent.EXTRA_STREAM, u);
        }
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_to));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_to));
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));

    }

    @Override
    public void onOperateClick() {
        // Toggles the favorite for this code; add and remove both use startTime, so a removal
        // matches the entry the add created.
        if (codeImageView.getVisibility() != View.VISIBLE) {
            ToastUtils.showToast(R.string.generate_first);
            return;
        }
        if (liked) {
            liked = false;
            titleView.setOperateWithPadding(R.drawable.ic_like, ScannerUtils.dpToPx(this, 13.0F));
            HistoryStore.removeGenerateFavorite(startTime);
        } else {
            liked = true;
            titleView.setOperateWithPadding(R.drawable.ic_liked, ScannerUtils.dpToPx(this, 13.0F));
            HistoryStore.addGenerateFavorite(buildContentString(), startTime);
        }
    }

    @Override
    public void onDestroy() {
        // onPostExecute checks for null and recycled, so a bitmap released here is not shown.
        if (null != codeBitmap && !codeBitmap.isRecycled()) {
            codeBitmap.recycle();
            codeBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked; the only request made here uses 0. An empty
        // grantResults counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (saveMode) {
                saveToGallery();
            } else {
                shareCode();
            }
        } else {
            if (!permissionDenied) {
                permissionDenied = true;
                ScannerUtils.showDialogWithSettings(this, getResources().getString(R.string.wite_file_failed));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
