/*
 * Stand-in for the device camera under Robolectric: the Camera2 capture session. Robolectric's
 * session accepts requests and produces nothing; here a repeating request sends a frame of the
 * picture to each ImageReader it targets every FRAME_MILLIS of UI-looper time and makes the
 * TextureViews it targets show the picture, and a capture sends one frame plus its result.
 */
package camerastandin;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class StandInCameraSession extends ShadowCameraCaptureSessionImpl {

    private static final List<StandInCameraSession> running = new ArrayList<>();

    @RealObject
    private CameraCaptureSessionImpl session;
    private volatile Collection<Surface> repeatingTargets;
    private int sequence;
    private final Runnable frameTick = new Runnable() {
        @Override
        public void run() {
            Collection<Surface> targets = repeatingTargets;
            if (targets == null) {
                return;
            }
            sendFrames(targets, CameraStandIn.timestamp());
            CameraStandIn.clock().postDelayed(this, CameraStandIn.FRAME_MILLIS);
        }
    };

    /**
     * Unlike the framework session, this stub ignores the callback and handler of a repeating
     * request, so no capture results are reported for repeated frames. It also does not check
     * whether the session is closed, where the framework throws IllegalStateException.
     */
    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                      Handler handler) throws CameraAccessException {
        stopRepeating();
        repeatingTargets = new ArrayList<>(request.getTargets());
        for (Surface target : repeatingTargets) {
            SurfaceTexture texture = CameraStandIn.textureOf(target);
            if (texture != null) {
                CameraStandIn.showing.add(texture);
            }
        }
        synchronized (running) {
            running.add(this);
        }
        CameraStandIn.clock().postDelayed(frameTick, CameraStandIn.FRAME_MILLIS);
        return ++sequence;
    }

    @Implementation
    @Override
    protected int capture(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback,
                          Handler handler) throws CameraAccessException {
        long timestamp = CameraStandIn.timestamp();
        sendFrames(request.getTargets(), timestamp);
        if (callback != null) {
            final TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.SENSOR_TIMESTAMP, timestamp).build();
            // With no handler on a thread without a looper, this stub falls back to the main
            // looper, where the framework's capture throws IllegalArgumentException. Only
            // onCaptureCompleted is called, never onCaptureStarted, and the result carries nothing
            // but the sensor timestamp.
            Handler target = handler != null ? handler
                    : new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
            target.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCaptureCompleted(session, request, result);
                }
            });
        }
        return ++sequence;
    }

    @Implementation
    protected void stopRepeating() {
        CameraStandIn.clock().removeCallbacks(frameTick);
        if (repeatingTargets != null) {
            for (Surface target : repeatingTargets) {
                SurfaceTexture texture = CameraStandIn.textureOf(target);
                if (texture != null) {
                    CameraStandIn.showing.remove(texture);
                }
            }
            repeatingTargets = null;
        }
        synchronized (running) {
            running.remove(this);
        }
    }

    @Implementation
    @Override
    protected void close() {
        stopRepeating();
        super.close();
    }

    /** Stops the sessions of this closed device (of every device when null). */
    static void stopAll(CameraDeviceImpl device) {
        List<StandInCameraSession> sessions;
        synchronized (running) {
            sessions = new ArrayList<>(running);
        }
        for (StandInCameraSession shadow : sessions) {
            if (device == null || ReflectionHelpers.getField(shadow.session, "mDeviceImpl") == device) {
                shadow.stopRepeating();
            }
        }
    }

    private void sendFrames(Collection<Surface> targets, long timestamp) {
        CameraDeviceImpl device = ReflectionHelpers.getField(session, "mDeviceImpl");
        int orientation = CameraStandIn.sensorOrientation(device.getId());
        for (Surface target : targets) {
            ImageReader reader = StandInImageReader.readerOf(target);
            if (reader != null) {
                StandInImageReader.deliver(reader, timestamp, orientation);
            }
        }
    }
}
