package app.face.callback;

/**
 * Hook with no arguments, so it carries no reason or state.
 */
public interface CancelListener {
    void onCancel();
}
