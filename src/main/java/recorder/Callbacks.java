package recorder;

/**
 * Callbacks of the video recorder.
 */
public class Callbacks {

    /** Called once the recorder is done with its last frame. */
    public interface ActionCallback {
        void onAction();
    }
}
