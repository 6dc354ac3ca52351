package camera.scan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.syderix.qrscanner.common.data.PoolEntry;
import app.qr.scanner.common.area.ScanBounds;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import com.syderix.qrscanner.ScannerApplication;
import com.syderix.qrscanner.common.camera.CameraActivity;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Handles the decode requests posted to the decode thread.
 */
public class DecodeHandler extends Handler {
    public static final String TAG = DecodeHandler.class.getSimpleName();
    public DecodeTask decodeTask;

    public String resultText = null;
    public String resultFormat = null;

    public byte[] frameBuffer;
    public byte[] previewData;

    public CameraActivity activity;
    public MultiFormatReader reader;
    public PoolEntry[] scanAreas;

    /**
     * The framing rect must already be computable, so CameraManager needs known screen and preview
     * sizes.
     */
    public DecodeHandler(CameraActivity activity, Map<DecodeHintType, Object> hints) {
        this.activity = activity;

        scanAreas = activity.getApp().getPrimaryPool();
        reader = new MultiFormatReader();
        reader.setHints(hints);

        Rect frame = CameraManager.getInstance().getFramingRectInPreview();
        // A 60x40 box centred in the framing rect. For a 540x240 rect: left 240, top 100, right
        // 300, bottom 140. Values are stored as char, so each must fall in 0..65535.
        ScanBounds.left = (char) (frame.width() / 2 - 30);
        ScanBounds.top = (char) (frame.height() / 2 - 20);
        ScanBounds.right = (char) (frame.width() / 2 + 30);
        ScanBounds.bottom = (char) (frame.height() / 2 + 20);

    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == R.id.quit) {
            // Waits while the current task reports running, then ends this thread's looper loop.
            while (decodeTask != null && decodeTask.running) {
                // wait for current task
            }

            Looper.myLooper().quit();
        } else if (msg.what == R.id.recognise) {

            // get current decode task
            if (decodeTask == null || !decodeTask.running) {

                removeCallbacks(decodeTask);
                decodeTask = new DecodeTask((byte[]) msg.obj, msg.arg1, msg.arg2, ScannerApplication.scanMode);
                post(decodeTask);
            } else {
                // DecodeTask is running, and then this frame is cancelled.
            }
        }
    }

    public class DecodeTask implements Runnable {

        public boolean running = false;

        public byte[] data;
        public int width;
        public int height;
        public int mode;

        public DecodeTask(byte[] data, int width, int height, int mode) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.mode = mode;
        }

        /**
         * w and h are the scan rect size, not the frame size; decoding reads frameBuffer. On
         * success, cachedBitmap is also built from the full frame. Snapshot errors are only logged
         * and the result is still sent. reset runs on every path so the next frame starts clean.
         */
        public final void decodeFrame(int w, int h) {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frameBuffer, w, h, 0, 0, w, h, false);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                Result frameResult = reader.decode(binaryBitmap);
                try {
                    YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    image.compressToJpeg(new Rect(0, 0, width, height), 80, stream);

                    ScannerApplication.cachedBitmap = BitmapFactory.decodeByteArray(stream.toByteArray(),
                            0, stream.size());
                    stream.close();
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);

                    // Columns are trimmed before rotating. A 1920x1080 frame with offset 100 crops
                    // to 1820x1080, then becomes 1080x1820.
                    ScannerApplication.cachedBitmap = Bitmap.createBitmap(ScannerApplication.cachedBitmap, 0, 0, ScannerApplication.cachedBitmap.getWidth()  - ScannerApplication.bitmapWidthOffset, ScannerApplication.cachedBitmap.getHeight(), matrix, true);
                } catch (Throwable e) {
                    Log.e("Sys", "Error:" + e.getMessage());
                }

                // output result
                Message message = Message.obtain(activity.getHandler(), R.id.barcode_succeeded);
                message.obj = frameResult;
                message.sendToTarget();
                running = false;

            } catch (ReaderException e) {
                Message message = Message.obtain(activity.getHandler(), R.id.barcode_failed);
                message.sendToTarget();
                running = false;
            } finally {
                reader.reset();
            }
        }

        // copies the area of the frame inside areaRect into imageData, rotated by 90 degrees
        public void copyRect(byte[] imageData, Rect areaRect) {

            // areaRect is in rotated preview coordinates, while data rows run along the landscape
            // frame. The output is optWidth x optHeight, row-major, so imageData needs at least
            // that many bytes. Only bytes within the first width*height of data (the Y plane) are
            // addressed for rects inside the frame.
            int optWidth = areaRect.width();
            int optHeight = areaRect.height();
            int picWidth = width;
            int pixel;

            // Frame 1920x1080, rect left 135, right 945, top 480, bottom 840: start row 1080 - 945
            // - 1 = 134, start column 480. Each of 810 rows yields 360 bytes.
            int yOffset = height - areaRect.right - 1;
            int xOffset = areaRect.top;

            int idx = yOffset * picWidth + xOffset;
            int newIdx;

            for (int y = 0; y < optWidth; y++) {
                for (int x = 0; x < optHeight; x++) {
                    newIdx = x * optWidth + optWidth - y - 1;
                    pixel = idx + x;

                    // Copying stops at the end of data. Output bytes not yet written keep the
                    // previous frame's values.
                    if (pixel >= data.length - 1) {
                        return;
                    } else {
                        pixel = data[pixel] & 0xff;
                    }
                    imageData[newIdx] = (byte) pixel;
                }
                idx += picWidth;
            }
        }

        @Override
        public void run() {
            running = true;

            Rect area = CameraManager.getInstance().getRectForMode(mode);
            // area is null until the preview resolution is known; the frame is then skipped and
            // the next one asked for.
            if (area == null) {
                running = false;
                Message.obtain(activity.getHandler(), R.id.barcode_failed).sendToTarget();
                return;
            } else {
                // These locals shadow the frame size: they are the rect size. The rect is cached,
                // so buffers allocated once keep fitting.
                int width = area.width();
                int height = area.height();

                // OCR mode only copies the area; nothing is decoded or posted from here.
                if (mode == R.id.ocr_mode) {
                    // allocate the buffer on first use
                    if (previewData == null) {
                        previewData = new byte[width * height];
                    }

                    copyRect(previewData, area);

                } else if (mode == R.id.barcode_mode) {
                    // allocate the buffer on first use
                    if (frameBuffer == null) {
                        frameBuffer = new byte[width * height];
                    }

                    // With no frame data, decodeFrame reads whatever frameBuffer already holds.
                    if (data != null) {
                        copyRect(frameBuffer, area);
                    }

                    decodeFrame(width, height);
                }
                // The task ends here in every mode, so the next frame and R.id.quit are not
                // held back by it.
                running = false;
            }
        }
    }
}
