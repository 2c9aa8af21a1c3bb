/*
 * Stand-in for the device camera under Robolectric: the Camera2 device. Closing it stops the
 * frames of its sessions, as on a device.
 */
package camerastandin;

import android.hardware.camera2.impl.CameraDeviceImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class StandInCameraDevice extends ShadowCameraDeviceImpl {

    @RealObject
    private CameraDeviceImpl device;

    @Implementation
    @Override
    protected void close() {
        StandInCameraSession.stopAll(device);
        super.close();
    }
}
