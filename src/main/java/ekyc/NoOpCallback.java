/*
 * Action callback whose onAction does nothing; the fragment argument is ignored.
 */
package ekyc;

import recorder.Callbacks;

public class NoOpCallback implements Callbacks.ActionCallback {

    public NoOpCallback(CameraFragment fragment) {

    }

    @Override
    public void onAction() {
    }
}
