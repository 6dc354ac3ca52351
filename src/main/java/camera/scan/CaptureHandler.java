/*
 * Runs on the UI thread and drives a decode loop that handles one frame at a time. The constructor
 * starts DecodeThread and the preview, and asks for the first frame unless history mode is on.
 * Each OCR result or barcode failure asks for the next frame. A barcode success does not, so
 * scanning pauses until restart_preview arrives. quitSynchronously stops the preview, tells the
 * decode thread to quit, waits for it, and drops pending result messages.
 */
package camera.scan;

import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import app.qr.util.ScannerUtils;

import com.syderix.qrscanner.common.camera.CameraActivity;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;

public class CaptureHandler extends Handler{

	public CameraActivity activity;
	/**
	 * Counts recent failures, wrapping at 10 for OCR and at 5 for barcodes.
	 */
	public int failCount;
	public DecodeThread decodeThread;
	public boolean stopped;

	public CaptureHandler(CameraActivity cameraActivity, boolean isHistoryMode) {
		activity = cameraActivity;
		decodeThread = new DecodeThread(activity);
		decodeThread.start();

		if (!CameraManager.getInstance().startPreview()) {
			ScannerUtils.showMessageDialog(cameraActivity,cameraActivity.getResources().getString(
					R.string.camera_open_fail));
		}

		stopped = false;
		failCount = 0;

		if(!isHistoryMode) {
			requestDecode();
		}
	}

	/**
	 * Stopping the preview first ends frame delivery before the quit message is queued behind any
	 * pending work.
	 */
	public void quitSynchronously() {
		CameraManager.getInstance().stopPreview();
		Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
		quit.sendToTarget();

		try {
			decodeThread.getHandler().removeMessages(R.id.recognise);
			// Blocks the UI thread until the decode thread's looper has ended.
			decodeThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Result messages already queued from the decode thread would otherwise still reach the
		// activity.
		removeMessages(R.id.ocr_failed);
		removeMessages(R.id.ocr_succeeded);
	}


	public void requestDecode() {
		CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), R.id.recognise);
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {

			case R.id.ocr_succeeded: {
				if (stopped) {
					return;
				}

				activity.handleDecodeMessage(message);
				requestDecode();

				failCount = 0;
				break;
			}

			case R.id.ocr_failed: {
				if (stopped) {
					return;
				}

				// Only arg1 == 0 counts as a failure; failCount runs 1 to 9 and then 0, so the
				// activity hears about every tenth such failure in a row.
				if (message.arg1 == 0) { 
					failCount = (failCount + 1) % 10;
					if (failCount == 0) {
						activity.handleDecodeMessage(message);
					}
				} else {
					failCount = 0;
				}
				requestDecode();
				break;
			}

			case R.id.barcode_succeeded: {
				if (stopped) {
					return;
				}

				activity.handleDecodeMessage(message);
				failCount = 0;

				break;
			}

			case R.id.barcode_failed: {
				if (stopped) {
					return;
				}
				// Autofocus is requested on the first of every five barcode failures: at counts 0,
				// 5, 10 and so on.
				if (failCount == 0) {
					CameraManager.getInstance().requestAutoFocus(false);
				}
				failCount = (failCount + 1) % 5;

				activity.handleDecodeMessage(message);
				requestDecode();

				break;
			}
			case R.id.restart_preview: {
				requestDecode();
				break;
			}

			case R.id.keep_screen_on:
				// Lets the screen turn off again by clearing the keep-on window flag.
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
		}
	}
}
