package app.face.fragment;

/**
 * Closes the camera once the capture is over, then reports the captured files.
 */
public class RestartCaptureTask implements Runnable {
    public final CaptureController controller;

    public RestartCaptureTask(CaptureController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.closeCamera();
        controller.processCapturedFiles();
    }
}
