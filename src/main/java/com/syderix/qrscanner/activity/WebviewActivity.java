/*
 * Shows the page whose address arrives in the KEY_URL extra inside a WebView, with a title-bar
 * action for that address. initData wires the clients and settings before loading, and closes the
 * screen at once when the extra is missing. WebViewClientImpl keeps http and https navigation in
 * the view and sends other schemes to outside apps. WebChromeClientImpl answers script alerts and
 * file requests. A file request stores its callback in a field and starts a picker;
 * onActivityResult completes the request and clears that field on every path.
 */
package com.syderix.qrscanner.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import app.qr.util.FileUtils;
import app.qr.util.ScannerUtils;

import com.syderix.qrscanner.activity.base.BaseActivity;
import com.syderix.qrscanner.common.annotation.ViewId;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;
import com.syderix.qrscanner.view.TitleView;

import java.io.File;

public class WebviewActivity extends BaseActivity implements DownloadListener {
    /**
     * Intent extra key that callers use to pass the page address.
     */
    public static final String KEY_URL = "url";
    /**
     * Request code that ties the picker started in onShowFileChooser to onActivityResult.
     */
    private static final int REQUEST_FILE_PICKER = 1000;

    @ViewId(R.id.webviewshow)
    public WebView webView = null;

    @ViewId(R.id.view_title)
    public TitleView titleView;

    public String url = null;

    @Override
    public void parseIntent() {

    }

    @Override
    public void initData(Bundle savedInstanceState) {
        titleView.setOperateImage(R.drawable.ic_share, ImageView.ScaleType.CENTER);
        url = getIntent().getStringExtra(KEY_URL);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClientImpl());
        webView.setWebChromeClient(new WebChromeClientImpl());
        configureWebSettings(webView.getSettings());
        showLoading();
        // A missing extra closes the screen instead of loading an empty page.
        if (url != null) {
            webView.loadUrl(url);
        } else {
            finish();
        }
    }

    @Override
    public void initListeners() {
        titleView.setListener(this);
        webView.setDownloadListener(this);
    }

    public AudioManager.OnAudioFocusChangeListener audioFocusListener;
    public AudioManager audioMgr;

    @SuppressLint("MissingPermission")
    public final void requestAudioFocus() {
        audioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        };

        // Asks for transient focus on the music stream up to 10 times and stops at the first
        // grant. After 10 refusals it gives up without error. The listener ignores focus changes.
        if (audioMgr != null) {
            int result;
            int i = 0;
            do {
                result = audioMgr.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                i++;
            } while (AudioManager.AUDIOFOCUS_REQUEST_GRANTED != result && i < 10);
        }
    }

    public final void abandonAudioFocus() {
        if (audioMgr != null) {
            audioMgr.abandonAudioFocus(audioFocusListener);
            // Clearing the manager makes a repeated call do nothing.
            audioMgr = null;
        }
    }

    public final void destroyWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        try {
            // Detaches the view from its parent before destroying it. Failures during removal are
            // swallowed so that destroy still runs.
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
        } catch (Throwable e) {
        }
        webView.destroy();
    }

    public final void closeWebView() {
        destroyWebView(webView);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        requestAudioFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        abandonAudioFocus();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.takepicture_recogresult_info_webview;
    }

    @SuppressWarnings("deprecation")
    public void configureWebSettings(WebSettings webSettings) {
        try {
            // All setters share one try, so a setter that throws skips every setter after it.
            webSettings.setBuiltInZoomControls(false);
            // 设置保存表单的数据
            webSettings.setSaveFormData(false);
            // 设置是否应该支持使用其屏幕缩放控件和手势缩放
            webSettings.setSupportZoom(false);
            webSettings.setJavaScriptEnabled(true);

            // h5 页面放大缩小
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            // 请求区域设置
            webSettings.setGeolocationEnabled(true);

            webSettings.setDomStorageEnabled(true);
            webSettings.setSupportZoom(true);

            // 您是否应该启用支持Javascript的数据库存储API。true表示启用，false表示禁用。默认情况下，数据库存储API被禁用
            webSettings.setDatabaseEnabled(false);
            // 设置页面的默认字符编码
            webSettings.setDefaultTextEncodingName("utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class WebViewClientImpl extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // 设置完成后消失
            dismissLoading();
            // The page title replaces the title bar text each time a page finishes, including
            // pages reached by links.
            titleView.setTitle(view.getTitle());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // tel: links go to an ACTION_VIEW intent after every "//" is removed, and returning
            // true keeps the WebView from loading them.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url.replace("//", "")));
                startActivity(intent);
                return true;
            }
            // 判断外跳
            if (isExternalUrl(url)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returns true even when no app resolves or the start fails, so such links are
                // dropped and the WebView never tries them.
                return true;
            }
            // http and https fall through to the default, which lets the WebView load them in
            // place.
            return super.shouldOverrideUrlLoading(view, url);
        }

    }

    /**
     * Any scheme other than http or https counts, compared without case. For example, "mailto:"
     * gives true, an "HTTPS" scheme gives false, and a string with no scheme gives true because
     * getScheme returns null.
     */
    public static boolean isExternalUrl(String url) {
        boolean isExternalUrl = false;
        Uri uri = Uri.parse(url);
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
            isExternalUrl = true;
        }
        return isExternalUrl;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        try {
            // The download address goes to any app that handles ACTION_VIEW. The user agent,
            // headers, type and length are not used, and if no handler exists the exception is
            // caught.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class WebChromeClientImpl extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            // Shows a dialog the user cannot cancel. The page's script stays blocked until OK
            // calls confirm, and returning true tells the WebView not to show its own alert.
            new AlertDialog.Builder(WebviewActivity.this)
                    .setTitle(R.string.notice).setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    result.confirm();
                                }
                            }).setCancelable(false).create().show();
            return true;
        }

        @Override
        @SuppressLint("NewApi")
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
            }

            // The callback is kept until onActivityResult. The WebView expects an answer, with
            // null on cancel, before another chooser can open.
            fileCallbackLollipop = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null
                    && fileChooserParams.getAcceptTypes().length > 0) {
                intent.setType(fileChooserParams.getAcceptTypes()[0]);
            } else {
                intent.setType("*/*");
            }
            startActivityForResult(Intent.createChooser(intent, getString(R.string.file_chooser)), REQUEST_FILE_PICKER);
            return true;
        }
    }

    public ValueCallback<Uri> fileCallback;
    public ValueCallback<Uri[]> fileCallbackLollipop;

    /**
     * Returns the picked file's path or null. When it returns null for a non-null callback, it has
     * already answered that callback with null, so callers only need to clear their field. A
     * cancelled picker or a result without data takes that path.
     */
    public final String getFilePathFromResult(ValueCallback valueCallback, int resultCode, Intent data) {
        if (valueCallback == null) {
            return null;
        }
        Uri uri = null;
        if (data != null && resultCode == Activity.RESULT_OK) {
            uri = data.getData();
        }
        if (uri == null) {
            valueCallback.onReceiveValue(null);
            return null;
        }
        // FileUtils resolves the content Uri to a path, and an empty path counts as failure.
        String filePath = FileUtils.getFilePath(this, null, uri);
        if (TextUtils.isEmpty(filePath)) {
            valueCallback.onReceiveValue(null);
            return null;
        }
        return filePath;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FILE_PICKER) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String filePath = getFilePathFromResult(fileCallbackLollipop, resultCode, data);
                if (filePath == null) {
                    fileCallbackLollipop = null;
                    return;
                }
                // The path is turned back into a Uri through FileUtils and handed to the page as a
                // one-element array.
                Uri uri = FileUtils.getUriForFile(new File(filePath));
                fileCallbackLollipop.onReceiveValue(new Uri[]{uri});
                fileCallbackLollipop = null;
            } else {
                String filePath = getFilePathFromResult(fileCallback, resultCode, data);
                if (filePath == null) {
                    fileCallback = null;
                    return;
                }
                Uri uri = FileUtils.getUriForFile(new File(filePath));
                fileCallback.onReceiveValue(uri);
                fileCallback = null;
            }
        }
    }

    @Override
    public void onBackClick() {
        closeWebView();
    }

    @Override
    public void onOperateClick() {
        super.onOperateClick();
        // Passes ScannerUtils.openLink the address received in the extra, not the page the user
        // has navigated to since.
        ScannerUtils.openLink(this, url);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history. It closes the screen and destroys the view only
        // when no earlier page is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            closeWebView();
        }
    }
}
