/*
 * Stand-in for the device camera under Robolectric: the Camera1 camera. Robolectric's Camera
 * hands no preview frames by itself and empty JPEG stills; here, while the preview runs, the
 * preview callback gets an NV21 frame of the picture at the parameters' preview size every
 * FRAME_MILLIS of UI-looper time (a one-shot callback once), the preview texture shows the
 * picture, and takePicture hands the jpeg callback the picture's JPEG at the picture size. Frames
 * are as the sensor gives them (turned back by the camera's orientation); callbacks run on the
 * looper of the thread that opened the camera, else on the UI looper, as on a device.
 */
package camerastandin;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {

    @RealObject
    private Camera camera;
    private int cameraId;
    private Handler events;
    private volatile SurfaceTexture texture;
    private volatile Camera.PreviewCallback callback;
    private volatile boolean oneShot;
    private volatile boolean previewing;
    private final Runnable frameTick = new Runnable() {
        @Override
        public void run() {
            if (!previewing) {
                return;
            }
            final Camera.PreviewCallback current = callback;
            if (current != null) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                final byte[] data = CameraStandIn.nv21(size.width, size.height,
                        CameraStandIn.camera1Orientation(cameraId)).clone();
                if (oneShot) {
                    setPreviewCallback(null);
                }
                events().post(new Runnable() {
                    @Override
                    public void run() {
                        current.onPreviewFrame(data, camera);
                    }
                });
            }
            CameraStandIn.clock().postDelayed(this, CameraStandIn.FRAME_MILLIS);
        }
    };

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        StandInCamera shadow = Shadow.extract(camera);
        shadow.cameraId = cameraId;
        shadow.events = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        return camera;
    }

    private Handler events() {
        return events != null ? events : CameraStandIn.clock();
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture surfaceTexture) {
        texture = surfaceTexture;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        if (previewing) {
            return;
        }
        previewing = true;
        if (texture != null) {
            CameraStandIn.showing.add(texture);
        }
        CameraStandIn.clock().postDelayed(frameTick, CameraStandIn.FRAME_MILLIS);
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        previewing = false;
        CameraStandIn.clock().removeCallbacks(frameTick);
        if (texture != null) {
            CameraStandIn.showing.remove(texture);
        }
    }

    @Implementation
    @Override
    protected void release() {
        stopPreview();
        super.release();
    }

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        super.setPreviewCallback(previewCallback);
        callback = previewCallback;
        oneShot = false;
    }

    @Implementation
    @Override
    protected void setOneShotPreviewCallback(Camera.PreviewCallback previewCallback) {
        super.setOneShotPreviewCallback(previewCallback);
        callback = previewCallback;
        oneShot = true;
    }

    /** The preview stops for the still, as on a device; the app starts it again. */
    @Implementation
    @Override
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        stopPreview();
        Camera.Size size = camera.getParameters().getPictureSize();
        final byte[] data = CameraStandIn.jpeg(size.width, size.height, CameraStandIn.camera1Orientation(cameraId)).clone();
        events().post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (raw != null) {
                    raw.onPictureTaken(null, camera);
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(data, camera);
                }
            }
        });
    }
}
