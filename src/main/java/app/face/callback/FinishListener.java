package app.face.callback;

/**
 * Single hook with no arguments, so implementers receive no result data.
 */
public interface FinishListener {
    void onFinished2();
}
