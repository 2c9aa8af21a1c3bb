/*
 * Wraps a call to owner.startCapture in a Runnable so it can be posted or scheduled.
 */
package ekyc;

public class CaptureStarter implements Runnable {

    public final CameraFragment owner;

    public CaptureStarter(CameraFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.startCapture();
    }
}
