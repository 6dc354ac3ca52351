/*
 * Turns text typed or shared into this screen into a QR image, shows it and records it in
 * generated history, and lets the user favorite, save or share it. generateCode writes the bitmap
 * to temp.jpg in the cache directory, and both saveCodeToFile and shareCode copy that file, so an
 * image must be generated first. The visible code image serves as that check. Save and share go
 * through one storage-permission path, where saveMode records which of the two to finish once
 * permission is granted.
 */
package com.syderix.qrscanner.activity.generate;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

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
import java.io.IOException;
import java.io.InputStream;

public class GenerateCodeActivity extends BaseActivity {

    @ViewId(R.id.view_title)
    public TitleView titleView;
    @ViewId(R.id.edit_content)
    public EditText contentEdit;
    @ViewId(R.id.im_code)
    public CustomImageView codeImage;

    public String content;
    /**
     * Whether the current code, keyed by generateTime, is in the favorites; every new generation
     * resets it to false.
     */
    public boolean favorite = false;
    /**
     * Timestamp of the last generation, used as the history and favorite key for the current code.
     */
    public long generateTime;
    /**
     * Limits the settings dialog shown after a denied permission to once per screen instance.
     */
    public boolean permissionWarned = false;
    /**
     * True for save, false for share; it is read after the permission check, possibly later in
     * onRequestPermissionsResult.
     */
    public boolean saveMode = true;

    public Bitmap qrBitmap;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_generate;
    }

    /**
     * Runs in BaseActivity.onCreate after views are injected, so shared text or a shared vCard can
     * fill contentEdit and generate at once. Any other action or type leaves the screen empty.
     */
    @Override
    public void parseIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleTextIntent(intent);
            } else if ("text/x-vcard".equals(type)) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                handleVcardIntent(uri);
            }
        }
    }

    @Override
    public void initListeners() {
        titleView.setListener(this);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        titleView.setTitle(R.string.code_generate);
        titleView.setOperateWithPadding(R.drawable.ic_like,
                ScannerUtils.dpToPx(this, 13.0F));
    }

    /**
     * Without the permission it only sends the request with code 0, and the chosen action
     * continues in onRequestPermissionsResult. Below Android M the permission is granted at
     * install time, so the action runs directly.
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
    public void onGenerateCode(View view) {
        generateCode();
    }

    public final void generateCode(){
        String content = contentEdit.getText().toString();
        if(TextUtils.isEmpty(content)) {
            ToastUtils.showToast(R.string.input_barcode_tip);
        } else {
            this.content = content;
            // A new generation gets a new generateTime key, so the favorite state and the like
            // icon start over. An earlier favorite stays stored under its old time.
            favorite = false;
            titleView.setOperateWithPadding(R.drawable.ic_like, ScannerUtils.dpToPx(this, 13.0F));
            try{
                generateTime = System.currentTimeMillis();
                ScannerUtils.setKeyboardVisible(this, contentEdit, false);
                qrBitmap = ScannerUtils.createQrCode(content);
                // Retry with a trailing space when the first encoding fails
                if (qrBitmap == null) {
                    qrBitmap = ScannerUtils.createQrCode(content + " ");
                }
                if (qrBitmap != null && !qrBitmap.isRecycled()) {
                    codeImage.setVisibility(View.VISIBLE);
                    codeImage.setImageBitmap(qrBitmap);

                    // History is written only when a usable bitmap exists. The cached temp.jpg
                    // written next is the file that save and share later copy.
                    HistoryStore.addGenerated(this.content, generateTime);
                    ScannerUtils.saveBitmapToFile(R.id.cardcode_mode,
                            getCacheDir().getAbsolutePath(), qrBitmap, "temp.jpg");
                } else {
                    ToastUtils.showToast(R.string.generate_failed);
                }
                ScannerUtils.prepare();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void handleTextIntent(Intent intent) {
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            contentEdit.setText(text);
            generateCode();
        }
    }

    public final void handleVcardIntent(Uri uri) {
        try {
            final InputStream input = getContentResolver().openInputStream(uri);
            // Reads as many bytes as the stream reports available and decodes them with the
            // platform default charset. Any exception, including a failed open, is printed and
            // leaves the screen empty.
            String text = new String(FileUtils.readStreamBytes(input, input.available()));
            contentEdit.setText(text);
            generateCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void saveCodeToFile(){
        // The image becomes visible only after a successful generateCode, so this keeps the copy
        // from running before temp.jpg is written.
        if (codeImage.getVisibility() != View.VISIBLE) {
            ToastUtils.showToast(R.string.generate_first);
            return;
        }
        String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
        String sourceFile = getCacheDir().getAbsolutePath() + File.separator + "temp.jpg";
        String picturesDir = rootDir + "QR Code Scanner/Pictures" + File.separator;
        File fPicDir = new File(picturesDir);
        if (!fPicDir.exists()) {
            fPicDir.mkdirs();
        }
        // The typed content becomes the file name. A name that resolves outside picturesDir is
        // refused.
        String fileName = FileUtils.toFileName(content) + ".jpg";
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
     * Compares canonical paths, which resolve '..' and symbolic links. The separator appended to
     * base stops a sibling folder such as Pictures2 from passing as inside Pictures. For example,
     * the name '../x.jpg' resolves to the parent folder and returns false. An I/O error also
     * counts as outside.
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

    @Override
    public void onOperateClick() {
        if (codeImage.getVisibility() != View.VISIBLE) {
            ToastUtils.showToast(R.string.generate_first);
            return;
        }
        // Toggles the favorite stored under the current generateTime and swaps the like icon to
        // match.
        if(favorite) {
            favorite = false;
            titleView.setOperateWithPadding(R.drawable.ic_like,
                    ScannerUtils.dpToPx(this, 13.0F));
            HistoryStore.removeGenerateFavorite(generateTime);
        } else {
            favorite = true;
            titleView.setOperateWithPadding(R.drawable.ic_liked,
                    ScannerUtils.dpToPx(this, 13.0F));
            HistoryStore.addGenerateFavorite(content, generateTime);
        }
    }

    @Override
    public void onDestroy() {
        // Frees the bitmap pixels before the activity goes away; BaseActivity.onDestroy then
        // dismisses any loading dialog.
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked because this screen sends only one request. A grant
        // resumes whichever action saveMode names, and a denial shows the settings dialog the
        // first time only.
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

    public void onSaveClick(View view) {
        saveMode = true;
        checkStoragePermission();
    }

    /**
     * Unlike save, share checks for a generated code here, before permission is asked.
     */
    public void onShareClick(View view) {
        if (codeImage.getVisibility() != View.VISIBLE) {
            ToastUtils.showToast(R.string.generate_first);
            return;
        }
        saveMode = false;
        checkStoragePermission();
    }

    public void shareCode() {
        String sourceFile = getCacheDir().getAbsolutePath() + File.separator + "temp.jpg";
        // temp.jpg is copied out of the private cache into the pictures folder under the same
        // name. The share target is then given that file through FileUtils.getUriForFile.
        String picturesDir = ContactFieldKeys.rootDir + "QR Code Scanner/Pictures" + File.separator;

        // The folder may not exist yet when nothing has been saved.
        new File(picturesDir).mkdirs();
        FileUtils.copyFileToDir(sourceFile, picturesDir, "temp.jpg");

        Intent intent=new Intent(Intent.ACTION_SEND);
        File file = new File(picturesDir + "temp.jpg");
        // If the copy produced no file, the intent carries no type or image and offers only the
        // subject and text.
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
}
