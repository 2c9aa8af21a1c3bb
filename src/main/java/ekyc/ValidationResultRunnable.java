/*
 * Sends a validation message to owner.frameResultListener, always marked valid. The card type is
 * read when run rather than when the runnable was created.
 */
package ekyc;

import ai.icenter.face3d.native_lib.Utils;

public class ValidationResultRunnable implements Runnable {

    public final CameraFragment owner;
    public final Utils.MESSAGE message;

    public ValidationResultRunnable(CameraFragment owner, Utils.MESSAGE message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        if (owner.frameResultListener != null) {
            owner.frameResultListener.onFrameResult(message, true, owner.cardType);
        }
    }
}
