/*
 * Shows the result of decoding a barcode from a still image, which comes either from a file path
 * in the launching intent or from an image shared to the app with ACTION_SEND. Loading shows the
 * full image, starts a scan animation, and starts a worker thread that downscales, recompresses
 * and decodes the image with ZXing. The worker posts a numeric code to a Handler bound to the main
 * thread. handleMessage stops the animation and then either shows the parsed result, records it in
 * history and loads a banner ad, or shows a toast. The click handlers then act on the shared
 * result fields (resultText, parsedResult, scanTime), so they only make sense after a successful
 * decode; initData relies on parseIntent having already set filePath.
 */
package com.syderix.qrscanner.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ads.callback.AdCallback;
import com.google.zxing.BinaryBitmap;
import app.barcode.scanner.common.camera.decode.BitmapLuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import app.qr.util.AdManager;
import app.qr.util.FileUtils;
import app.qr.util.HistoryStore;
import app.qr.util.ScannerUtils;
import app.qr.util.ToastUtils;

import com.syderix.qrscanner.ScannerApplication;
import com.syderix.qrscanner.activity.base.BaseActivity;
import com.syderix.qrscanner.common.annotation.ViewId;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.result.ParsedResultType;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;
import com.syderix.qrscanner.view.CustomImageView;
import com.wifi.adsdk.consts.WiFiADModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * 扫描结果界面。
 */
public class RecogResultActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {

	/**
	 * Full-size image shown in recogImageView; decoding works on a separate scaled copy, and this
	 * one is recycled in onDestroy.
	 */
	private Bitmap bitmap = null;

	@ViewId(R.id.recog_imageview)
	private CustomImageView recogImageView = null;

	@ViewId(R.id.infoRelativeLayout)
	private RelativeLayout infoLayout = null;

	@ViewId(R.id.barcodeResultLayout)
	private RelativeLayout barcodeResultLayout = null;

	@ViewId(R.id.buttonClose)
	private ImageView closeButton = null;

	@ViewId(R.id.tagTextView)
	private TextView tagTextView = null;

	@ViewId(R.id.nameTextView)
	private TextView nameTextView = null;

	@ViewId(R.id.scanMoveBarView)
	private CustomImageView scanMoveBar = null;

	@ViewId(R.id.scanBottomLayout)
	private RelativeLayout scanBottomLayout = null;

	/**
	 * Pixel width left uncovered at the end of the bottom sweeps; set to 180 in startScanAnimation
	 * before the sweep animations are built from it.
	 */
	private int scanOffset;

	private TranslateAnimation scanAnim = null;

	private TranslateAnimation rightSweepAnim = null;

	private TranslateAnimation leftSweepAnim = null;

	private TranslateAnimation buttonRightSweepAnim = null;

	private TranslateAnimation buttonLeftSweepAnim = null;

	@ViewId(R.id.scanBottomRight)
	private RelativeLayout bottomRightLayout = null;

	@ViewId(R.id.scanBottomLeft)
	private Button bottomLeftButton = null;

	/**
	 * True from startScanAnimation until stopScanAnimation; onBackPressed does nothing while it is
	 * set.
	 */
	private boolean scanning = false;

	/**
	 * Latch set on the first repeat of scanAnim so the bottom sweeps are attached only once.
	 */
	private boolean animationStarted = false;

	private Handler handler = null;

	/**
	 * Read from the "filePath" extra; when present it takes precedence over shared content in
	 * initData.
	 */
	private String filePath = null;

	private String historyJson = null;

	/**
	 * Field from the "type" extra; initData declares a local of the same name holding the intent's
	 * MIME type instead.
	 */
	private String type = null;

	/**
	 * Flipped by toggleSlide; when true, back calls toggleSlide instead of leaving the screen.
	 */
	private boolean panelOpen = false;

	/**
	 * Result fields filled together by showResult on the main thread.
	 */
	private String formatName;
	private String parsedTypeName;
	private String resultText;
	private long scanTime;
	/**
	 * Whether the current scan is in favorites; the favorite entry is keyed by scanTime.
	 */
	private boolean favorited = false;
	/**
	 * Written on the worker thread before message 0 is posted, and read by showResult when that
	 * message is handled.
	 */
	private Result decodeResult;
	private ParsedResult parsedResult;

	@ViewId(R.id.im_type_index)
	private CustomImageView typeIndexImageView;

	@ViewId(R.id.tv_action)
	private TextView actionTextView;

	@ViewId(R.id.im_favorite)
	private ImageView favoriteImageView;

	@ViewId(R.id.fl_ad_container)
	private  FrameLayout adContainerLayout;

	@ViewId(R.id.cv_ad_container)
	private CardView adContainerCard;

	@Override
	public void initData(Bundle savedInstanceState) {
		// Handler(Callback) binds to the calling thread's looper, here the main thread, so
		// worker-thread messages are handled where views can be touched.
		handler = new Handler(this);
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		// A file path from the intent wins over any shared content.
		if (filePath != null) {
			loadFromFilePath();
		} else if (Intent.ACTION_SEND.equals(action) && type != null) {
			try {
				// Only image MIME types are decoded; other shared types close the screen.
				if (type.startsWith("image/")) {
					checkPermissionAndLoad(uri);
				} else {
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Any other kind of launch has nothing to show, so the screen closes.
			finish();
		}

	}

	@Override
	public void parseIntent() {
		Intent intent = getIntent();
		filePath = intent.getStringExtra("filePath");
		historyJson = getIntent().getStringExtra("historyJson");
		type = intent.getStringExtra("type");
	}

	@Override
	public int getLayoutResId() {
		return R.layout.takepicture_recogresult;
	}

	@Override
	public void initListeners() {
		favoriteImageView.setOnClickListener(this);
		closeButton.setOnClickListener(this);
	}

	/**
	 * On API 23 and above without storage permission, the request is made with code 0 and loading
	 * resumes in onRequestPermissionsResult with the same EXTRA_STREAM uri.
	 */
	private void checkPermissionAndLoad(Uri uri) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(RecogResultActivity.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
				return;
			}
		}
		loadImageFromUri(uri);
	}

	/**
	 * Re-encodes as JPEG, lowering quality by 10 per pass until the size in whole kilobytes is at
	 * most 100. Integer division lets up to 103,423 bytes pass; a 150,000-byte output gives 146,
	 * so it is encoded again.
	 */
	private Bitmap compressBitmap(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 100;
		while (baos.toByteArray().length / 1024 > 100) {
			baos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
			options -= 10;
		}
		return BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, null);

	}

	/**
	 * Ranks formats by name: 15 for QR_CODE, AZTEC and DATA_MATRIX; 5 for the other listed
	 * formats; 1 for any other name. showResultLayout only checks for 15.
	 */
	private int getFormatScore(String format) {
		switch (format) {
			case "QR_CODE":
			case "AZTEC":
			case "DATA_MATRIX":
				return 15;
			case "RSS_14":
			case "RSS_EXPANDED":
			case "EAN_13":
			case "EAN_8":
			case "UPC_A":
			case "UPC_E":
			case "UPC_EAN_EXTENSION":
			case "CODE_128":
			case "ITF":
			case "PDF_417":
			case "CODABAR":
			case "CODE_93":
			case "CODE_39":
			case "MAXICODE":
				return  5;
			default:
				return 1;
		}
	}

	/**
	 * Used by decodeBarcode on the worker thread to post its outcome code.
	 */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * The first decode with inJustDecodeBounds reads only the dimensions. Landscape images wider
	 * than 300 px get scale width/300, and portrait images taller than 500 px get height/500. For
	 * example, 3000x4000 gives 4000/500 = 8, about 375x500. Square or small images keep scale 1.
	 */
	private Bitmap decodeScaledBitmap(String imagePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		options.inJustDecodeBounds = false;
		int width = options.outWidth;
		int height = options.outHeight;
		int scale = 1;
		if (width > height && width > 300.0f) {
			scale = (int) (width / 300.0f);
		} else if (width < height && height > 500.0f) {
			scale = (int) (height / 500.0f);
		}
		if (scale <= 0) {
			scale = 1;
		}
		options.inSampleSize = scale;
		Bitmap bd = BitmapFactory.decodeFile(imagePath, options);
		// An unreadable file yields null, which decodeBarcode reports as message 1.
		if (bd == null) {
			return null;
		}
		return compressBitmap(bd);
	}

	private void loadAd() {
		// Clearing first keeps repeated calls from stacking banners in the container.
		adContainerLayout.removeAllViews();
		AdManager.getInstance().showBannerAd(this, adContainerLayout, "scan_result_key",
				WiFiADModel.AD_MODEL_LIGHT_MIDDLE, false, new AdCallback() {
					@Override
					public void onAdLoaded() {
						// The card is made visible only once an ad has loaded, so a failed load
						// leaves its visibility as it was.
						adContainerCard.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAdFailed() {

					}

					@Override
					public void onAdClicked() {

					}
				});
	}

	private void loadImageFromUri(Uri uri) {
		// Resolves the shared content uri to a file path so both the display decode and the scaled
		// decode can read it.
		String imagePath = FileUtils.getFilePath(this, null, uri);
		// Started before the slow work so the animation runs while the worker decodes;
		// handleMessage stops it.
		startScanAnimation();
		bitmap = BitmapFactory.decodeFile(imagePath);
		recogImageView.setImageBitmap(bitmap);
		// The scaled decode and ZXing run off the main thread, and the result returns through the
		// Handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				decodeFilePath(imagePath);
			}
		}).start();
	}

	void toggleSlide() {
		// Slide distance is the screen height minus the status bar and icon size; the animations
		// move one pixel beyond it over 400 ms.
		int slideHeight = ScannerApplication.screenHeight - ScannerApplication.statusBarHeight - ScannerApplication.iconSize;
		if (panelOpen) {
			panelOpen = false;
			TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, -slideHeight - 1, 0.0f);
			animation.setDuration(400);
		} else {
			panelOpen = true;
			TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -slideHeight - 1);
			animation.setDuration(400);
		}
	}

	/**
	 * Runs on the worker thread. A null image or any exception, including ZXing finding no
	 * barcode, posts 1. Success posts 0 and then checks storage: 9 if external storage is not
	 * mounted, 10 if hasEnoughStorage(10) fails. Because 0 is queued first, the result appears
	 * before any storage toast.
	 */
	public void decodeBarcode(Bitmap image) {
		try {
			Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
			EnumSet<BarcodeFormat> possibleFormats = EnumSet.noneOf(BarcodeFormat.class);

			hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
			if (image != null) {
				BitmapLuminanceSource source = new BitmapLuminanceSource(image);
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
				MultiFormatReader reader = new MultiFormatReader();
				image.recycle();
				decodeResult = reader.decode(bitmap, hints);
				getHandler().sendEmptyMessage(0);
				if (ScannerUtils.isExternalStorageMounted()) {
					if (!ScannerUtils.hasEnoughStorage(10)) {
						getHandler().sendEmptyMessage(10);
					}
				}
				else {
					getHandler().sendEmptyMessage(9);
				}
			}
			else {
				getHandler().sendEmptyMessage(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			getHandler().sendEmptyMessage(1);
		}
	}

	/**
	 * Worker-thread entry point that chains the scaled decode into barcode decoding.
	 */
	public void decodeFilePath(String filePath) {
		Bitmap bitmap = decodeScaledBitmap(filePath);
		decodeBarcode(bitmap);
	}

	/**
	 * Sets the type icon and the action label to match onOperateClick. Types without a case get
	 * the text icon with the browser icon and label.
	 */
	private void updateTypeIcon(@NonNull ParsedResultType type) {
		switch (type) {
			case URI:
				typeIndexImageView.setBackgroundResource(R.drawable.ic_internet);
				actionTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_internet, 0, 0, 0);
				actionTextView.setText(R.string.open_in_browser);
				break;
			case EMAIL_ADDRESS:
				typeIndexImageView.setBackgroundResource(R.drawable.ic_email_white);
				actionTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_white, 0, 0, 0);
				actionTextView.setText(R.string.send_email);
				break;
			case TEL:
				typeIndexImageView.setBackgroundResource(R.drawable.ic_phone_white);
				actionTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_phone_white, 0, 0, 0);
				actionTextView.setText(R.string.call);
				break;
			case SMS:
				typeIndexImageView.setBackgroundResource(R.drawable.ic_sms_white);
				actionTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sms_white, 0, 0, 0);
				actionTextView.setText(R.string.send_message);
				break;
			case ADDRESSBOOK:
				typeIndexImageView.setBackgroundResource(R.drawable.ic_contact_white);
				actionTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_contact_white, 0, 0, 0);
				actionTextView.setText(R.string.add_contact);
				break;
			case WIFI:
				typeIndexImageView.setBackgroundResource(R.drawable.ic_wifi_white);
				actionTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wifi_white, 0, 0, 0);
				actionTextView.setText(R.string.open_in_settings);
				break;
			default:
				typeIndexImageView.setBackgroundResource(R.drawable.ic_text_white);
				actionTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_internet, 0, 0, 0);
				actionTextView.setText(R.string.open_in_browser);
				break;
		}
	}


	/**
	 * Handles message 0. It parses the raw result, stamps scanTime and writes the history entry
	 * before filling the layout. scanTime later identifies this scan for favorites.
	 */
	private void showResult() {

		if (decodeResult != null) {
			parsedResult = ResultParser.parseResult(decodeResult);
			formatName = decodeResult.getBarcodeFormat().toString();
			parsedTypeName = parsedResult.getType().toString();
			resultText = parsedResult.getDisplayResult();
			scanTime = System.currentTimeMillis();
			updateTypeIcon(parsedResult.getType());
			HistoryStore.addScanHistory(resultText, formatName, parsedTypeName, scanTime);
			showResultLayout(getFormatScore(formatName), parsedTypeName, resultText);
		}
		else {
			Toast.makeText(this, R.string.no_barcode_result, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * format is the getFormatScore value, so only the three matrix formats get the QR code label
	 * and everything else is labelled a barcode.
	 */
	private void showResultLayout(int format, String type, String result) {
		infoLayout.setVisibility(View.VISIBLE);
		barcodeResultLayout.setVisibility(View.VISIBLE);
		if (format == 15) {
			tagTextView.setText(this.getResources().getString(R.string.qrcode));
		} else {
			tagTextView.setText(this.getResources().getString(R.string.barcode));
		}
		nameTextView.setText(result);
		nameTextView.setTextColor(Color.BLUE);

		loadAd();

	}

	/**
	 * Without historyJson, filePath is a base name that gets ".jpg" appended for both display and
	 * decoding, e.g. "/x/scan_1" becomes "/x/scan_1.jpg". With historyJson the path is only
	 * displayed as given, with no animation or decode. Exceptions are printed and otherwise
	 * ignored.
	 */
	private void loadFromFilePath() {
		try {
			if (historyJson == null) {
				startScanAnimation();
				bitmap = BitmapFactory.decodeFile(filePath + ".jpg");
				recogImageView.setImageBitmap(bitmap);
				new Thread(new Runnable() {
					@Override
					public void run() {
						decodeFilePath(filePath + ".jpg");
					}
				}).start();
			}
			else {
				bitmap = BitmapFactory.decodeFile(filePath);
				recogImageView.setImageBitmap(bitmap);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// An interrupted thread returns before stopping the animation.
		if (Thread.currentThread().isInterrupted()) {
			return false;
		}

		// Every handled code ends the scan animation, including codes with no case.
		stopScanAnimation();
		switch (msg.what) {
			case 0:
				showResult();
				break;
			case 1:
				ToastUtils.showToast(R.string.no_barcode_result);
				break;
			case 9:
				Toast.makeText(this, R.string.no_sdcard_history_fail, Toast.LENGTH_LONG).show();
				break;
			case 10:
				Toast.makeText(this, R.string.sdcard_full_history_fail, Toast.LENGTH_LONG).show();
				break;
			case 11:
				Toast.makeText(this, R.string.no_sdcard_autosave_fail, Toast.LENGTH_LONG).show();
				break;
			case 12:
				Toast.makeText(this, R.string.sdcard_full_autosave_fail, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
		}
		// Every path returns false.
		return false;

	}

	/**
	 * Builds a vertical bar that loops every 3 s from -140 down to the screen height minus the
	 * status bar minus 15. Two horizontal sweeps of 2 s each bounce back and forth through the end
	 * listeners. With a 1080 px wide screen, the right layout moves from -1 to 899 and the button
	 * from -1080 to -180.
	 */
	private void startScanAnimation() {
		scanning = true;
		scanMoveBar.setVisibility(View.VISIBLE);
		scanOffset = 180;
		scanAnim = new TranslateAnimation(0.0f, 0.0f, -140.0f,
				ScannerApplication.screenHeight - ScannerApplication.statusBarHeight - 15);
		scanAnim.setDuration(3000);
		scanAnim.setRepeatCount(Animation.INFINITE);
		rightSweepAnim = new TranslateAnimation(Animation.ABSOLUTE,
				-1.0f, Animation.ABSOLUTE,
				ScannerApplication.screenWidth - scanOffset - 1, Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f);
		rightSweepAnim.setDuration(2000);
		leftSweepAnim = new TranslateAnimation(Animation.ABSOLUTE,
				ScannerApplication.screenWidth - scanOffset - 1, Animation.ABSOLUTE,
				-1.0f, Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f);
		leftSweepAnim.setDuration(2000);
		buttonRightSweepAnim = new TranslateAnimation(
				Animation.ABSOLUTE, -ScannerApplication.screenWidth,
				Animation.ABSOLUTE, -scanOffset, Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f);
		buttonRightSweepAnim.setDuration(2000);
		buttonLeftSweepAnim = new TranslateAnimation(
				Animation.ABSOLUTE, -scanOffset,
				Animation.ABSOLUTE, -ScannerApplication.screenWidth,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		buttonLeftSweepAnim.setDuration(2000);
		scanMoveBar.setAnimation(scanAnim);
		// Dark overlay shown behind the scan bar while scanning.
		findViewById(R.id.otherRecog_blackback).setVisibility(View.VISIBLE);
		scanAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			// The bottom sweeps start only after the bar completes its first 3 s pass.
			@Override
			public void onAnimationRepeat(Animation animation) {
				if (!animationStarted) {
					animationStarted = true;
					scanBottomLayout.setVisibility(View.VISIBLE);
					bottomRightLayout.setAnimation(rightSweepAnim);
					bottomLeftButton.setAnimation(buttonRightSweepAnim);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		rightSweepAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			// Each end listener swaps in the opposite sweep and starts it, producing an endless
			// ping-pong that only clearAnimation in stopScanAnimation ends.
			@Override
			public void onAnimationEnd(Animation animation) {
				bottomRightLayout.setAnimation(leftSweepAnim);
				leftSweepAnim.start();
			}
		});
		leftSweepAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bottomRightLayout.setAnimation(rightSweepAnim);
				rightSweepAnim.start();
			}
		});
		buttonRightSweepAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bottomLeftButton.setAnimation(buttonLeftSweepAnim);
				buttonLeftSweepAnim.start();
			}
		});
		buttonLeftSweepAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bottomLeftButton.setAnimation(buttonRightSweepAnim);
				buttonRightSweepAnim.start();
			}
		});
	}

	// Stop scanning animation
	private void stopScanAnimation() {
		// Hides everything startScanAnimation showed and clears all three animated views so the
		// end listeners stop re-chaining.
		scanning = false;
		scanBottomLayout.setVisibility(View.GONE);
		scanMoveBar.setVisibility(View.GONE);
		findViewById(R.id.otherRecog_blackback).setVisibility(View.GONE);
		bottomRightLayout.clearAnimation();
		bottomLeftButton.clearAnimation();
		scanMoveBar.clearAnimation();
	}

	// Back is ignored while the scan animation is running.
	@Override
	public void onBackPressed() {
		if (!scanning) {
			// While the slide panel is open, back closes it instead of finishing the activity.
			if (panelOpen) {
				toggleSlide();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Only the displayed bitmap is released here; the scaled decode copy is recycled inside
		// decodeBarcode.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		super.onDestroy();
	}

	public void onOpenBrowserClick(View view) {
		String browserPath = resultText;
		if (!"URI".equals(parsedTypeName)) {
			browserPath = String.format("http://www.google.com/#q=%s", Uri.encode(browserPath));
		}
		Intent intent = new Intent(this, WebviewActivity.class);
		intent.putExtra("url", browserPath);
		startActivity(intent);
	}

	public void onCopyClick(View view) {
		// Puts the decoded display text on the clipboard as plain text.
		ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboardManager.setPrimaryClip(ClipData.newPlainText("Label", resultText));
		ToastUtils.showToast(R.string.copy_success);
	}

	/**
	 * Dispatches on parsedResult, which is set only after a successful showResult; types without a
	 * case fall through to a Google search.
	 */
	public void onOperateClick(View view) {
		String text = resultText;

		switch (parsedResult.getType()) {
			case URI:
				ScannerUtils.openWebPage(this, text);
				break;
			case EMAIL_ADDRESS:
				ScannerUtils.sendEmail(this, text);
				break;
			case ADDRESSBOOK:
				ScannerUtils.addContact(this, text, true);
				break;
			case TEL:
				ScannerUtils.dialPhone(this, text);
				break;
			case SMS:
				ScannerUtils.sendSms(this, text);
				break;
			case WIFI:
				ScannerUtils.openWifiSettings(this);
				break;
			default:
				ScannerUtils.searchGoogle(this, text);
		}
	}

	public void onShareClick(View view) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, resultText);
		// Offers the decoded text to any app through the system share chooser.
		startActivity(Intent.createChooser(intent, "Share"));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Continues the load that checkPermissionAndLoad deferred, re-reading the uri from the
		// launching intent.
		loadImageFromUri(getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Override
	public void onClick(View v) {
		// The close button routes through onBackPressed, so it is ignored while scanning. The
		// favorite toggle flips the icon and adds or removes the HistoryStore favorite keyed by
		// scanTime.
		switch (v.getId()) {
			case R.id.buttonClose:
				onBackPressed();
				break;
			case R.id.im_favorite:
				if (favorited) {
					favorited = false;
					favoriteImageView.setImageResource(R.drawable.ic_like);
					HistoryStore.removeFavorite(scanTime);
				}
				else {
					favorited = true;
					favoriteImageView.setImageResource(R.drawable.ic_liked);
					HistoryStore.addFavorite(resultText, formatName, parsedTypeName, scanTime);
				}
				break;
		}
	}
}
