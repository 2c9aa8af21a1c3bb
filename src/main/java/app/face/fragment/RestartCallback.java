package app.face.fragment;

import recorder.Callbacks;

/**
 * Closes the camera once the capture is over, then reports the captured files.
 */
public class RestartCallback implements Callbacks.ActionCallback {
    public final CaptureController controller;

    public RestartCallback(CaptureController controller) {
        this.controller = controller;
    }

    @Override
    public void onAction() {
        controller.closeCamera();
        controller.processCapturedFiles();
    }
}
