package app.face.fragment;

import recorder.Callbacks;

/**
 * Closes the camera before reopening it, so the open always starts from a closed state.
 */
public class RestartCallback implements Callbacks.ActionCallback {
    public final CaptureController controller;

    public RestartCallback(CaptureController controller) {
        this.controller = controller;
    }

    @Override
    public void onAction() {
        controller.closeCamera();
        controller.openCamera();
    }
}
