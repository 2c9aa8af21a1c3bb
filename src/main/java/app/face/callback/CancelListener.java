package app.face.callback;

/**
 * Told when the user taps the portrait screen's switch-camera button.
 */
public interface CancelListener {
    void onSwitchCamera();
}
