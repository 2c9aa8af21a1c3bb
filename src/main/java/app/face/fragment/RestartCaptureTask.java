package app.face.fragment;

/**
 * Closes the camera before reopening it, so the open always starts from a closed state.
 */
public class RestartCaptureTask implements Runnable {
    public final CaptureController controller;

    public RestartCaptureTask(CaptureController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.closeCamera();
        controller.openCamera();
    }
}
