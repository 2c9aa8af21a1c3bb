package app.face.callback;

/**
 * Told when the user has read the portrait help and taps its understand button.
 */
public interface FinishListener {
    void onPortraitHelpFinished();
}
