/*
 * Runs decoding on a thread with its own Looper, so decode messages are handled off the main
 * thread. The creator starts the thread and then calls getHandler, which blocks on handlerReady
 * until run has built the DecodeHandler. The hints map starts empty and the handler is given this
 * same map object.
 */
package camera.scan;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.DecodeHintType;

import com.syderix.qrscanner.common.camera.CameraActivity;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The thread preview frames are decoded on. Its looper runs a DecodeHandler until that handler
 * gets R.id.quit.
 */
public class DecodeThread extends Thread {
    public CameraActivity activity;
    public Map<DecodeHintType, Object> hints;
    public Handler handler;
    /**
     * With a count of one, the single countDown in run releases every waiting caller and lets
     * later getHandler calls return at once.
     */
    public final CountDownLatch handlerReady = new CountDownLatch(1);

    public DecodeThread(CameraActivity activity) {
        this.activity = activity;
        hints = new EnumMap<>(DecodeHintType.class);
    }

    /**
     * Waits until run has created the handler.
     */
    public Handler getHandler() {
        try {
            handlerReady.await();
        } catch (InterruptedException ie) {
            // the handler is returned as it is
        }
        return handler;
    }

    @Override
    public void run() {
        // prepare must run first, so this thread has a looper when the handler is built on it.
        Looper.prepare();
        handler = new DecodeHandler(activity, hints);
        // The latch is counted down before loop, since loop does not return until the looper
        // quits.
        handlerReady.countDown();
        Looper.loop();
    }
}
