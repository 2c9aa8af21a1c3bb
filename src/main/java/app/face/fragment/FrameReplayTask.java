package app.face.fragment;

/**
 * Feeds collected frames to frameCollector in order. status is set to 2 just before the final
 * frame, and an empty list adds nothing and never sets it.
 */
public class FrameReplayTask implements Runnable {
    public final CaptureController controller;

    public FrameReplayTask(CaptureController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        for (int i = 0; i < controller.collectedFrames.size(); i++) {
            // Mark the last frame before handing it over
            if (i == controller.collectedFrames.size() - 1) {
                controller.frameCollector.status = 2;
            }
            controller.frameCollector.addFrame(controller.collectedFrames.get(i));
        }
    }
}
