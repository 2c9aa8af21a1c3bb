package app.face.callback;

import ai.icenter.face3d.native_lib.Utils;

/**
 * Per-frame hook that receives the native verdict, a capture flag and the fit count.
 */
public interface FrameResultListener {
    void onFrameResult(Utils.MESSAGE result, boolean shouldCapture, int fitCount);
}
