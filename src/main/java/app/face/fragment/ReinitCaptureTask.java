package app.face.fragment;

/**
 * Closes the camera before reopening it, so the open always starts from a closed state.
 */
public class ReinitCaptureTask implements Runnable {
    public final CaptureController controller;

    public ReinitCaptureTask(CaptureController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.closeCamera();
        controller.openCamera();
    }
}
