/*
 * Passes one preview frame to the handler last set, with the raw bytes as obj and the chosen
 * camera width and height as arg1 and arg2.
 */
package camera.scan;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

public class PreviewFrameCallback implements Camera.PreviewCallback {

    public Handler handler;
    public int message;
    public CameraConfigurationManager configManager;

    public PreviewFrameCallback(CameraConfigurationManager configManager) {
        this.configManager = configManager;
    }

    public void setHandler(Handler handler, int message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (handler != null) {
            Point cameraResolution = configManager.getCameraResolution();
            // cameraResolution must already be set by CameraConfigurationManager, or this
            // dereferences null.
            Message msg = handler.obtainMessage(message, cameraResolution.x, cameraResolution.y, data);
            msg.sendToTarget();
            // Clearing the handler makes each setHandler good for one frame; frames arriving
            // before the next setHandler are dropped.
            handler = null;
        }
    }

}
