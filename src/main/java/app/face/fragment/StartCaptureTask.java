/*
 * Calls controller.captureFace when run. The image handler starts it on a new thread after six
 * consecutive fitting frames.
 */
package app.face.fragment;

public class StartCaptureTask implements Runnable {
    public final CaptureController controller;

    public StartCaptureTask(CaptureController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.captureFace();
    }
}
