package app.face.callback;

import ai.icenter.face3d.native_lib.Utils;

/**
 * Per-frame hook of the card camera: the native verdict, whether the card is valid, and the
 * card type (0 front, 1 back).
 */
public interface FrameResultListener {
    void onFrameResult(Utils.MESSAGE message, boolean isValid, int cardType);
}
