package ekyc;

/**
 * The capture button's runnable on the card screens: takes the picture through the camera
 * fragment it was given. The screens start it on a thread of its own.
 */
public class CaptureTask implements Runnable {

    public final CameraFragment fragment;

    public CaptureTask(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment != null) {
            fragment.takePicture();
        }
    }
}
