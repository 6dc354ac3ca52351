/*
 * Receives the end of an autofocus run for CameraManager, takes a picture when the request asked
 * for one, and then allows the next focus request.
 */
package camera.scan;

import android.hardware.Camera;

public class FocusCallback implements Camera.AutoFocusCallback {
	public boolean pending;
	public CameraManager manager = null;
	public String savedName = null;

	public FocusCallback(CameraManager manager) {
		this.manager = manager;
	}

	public void setPending(boolean pending, String savedFileName) {
		this.pending = pending;
		this.savedName = savedFileName;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (pending) {
			manager.takePictureAndSave(savedName);
		}

		// Set after any capture and whether or not focus succeeded, so a failed focus never blocks
		// later requests.
		manager.focusReady = true;
	}
}
