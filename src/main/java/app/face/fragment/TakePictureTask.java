/*
 * Runs on the thread FramePreviewCallback starts and requests one still with no shutter or raw
 * callbacks; PictureSaveCallback handles the JPEG.
 */
package app.face.fragment;

public class TakePictureTask implements Runnable {
    public final FaceCaptureFragment fragment;

    public TakePictureTask(FaceCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.camera.takePicture(null, null, new PictureSaveCallback(fragment));
    }
}
