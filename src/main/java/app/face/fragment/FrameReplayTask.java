package app.face.fragment;

/**
 * Feeds collected frames to videoRecorder in order. state is set to 2 just before the final
 * frame, and an empty list adds nothing and never sets it.
 */
public class FrameReplayTask implements Runnable {
    public final CaptureController controller;

    public FrameReplayTask(CaptureController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        for (int i = 0; i < controller.frameBitmaps.size(); i++) {
            // Mark the last frame before handing it over
            if (i == controller.frameBitmaps.size() - 1) {
                controller.videoRecorder.state = 2;
            }
            controller.videoRecorder.addFrame(controller.frameBitmaps.get(i));
        }
    }
}
