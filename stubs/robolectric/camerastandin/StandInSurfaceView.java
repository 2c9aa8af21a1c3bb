/*
 * Stand-in for the device camera under Robolectric: the SurfaceView a preview shows in.
 * Robolectric's SurfaceView holder has no surface and never reports one; here the holder has a
 * surface that reports itself valid, and its callbacks hear surfaceCreated and surfaceChanged once the view is on a
 * window, as on a device. It extends Robolectric's VideoView shadow so that StandInVideoView, the
 * shadow of VideoView (a SurfaceView), can be both.
 */
package camerastandin;

import android.graphics.PixelFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class StandInSurfaceView extends ShadowVideoView {

    @RealObject
    private SurfaceView view;
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        CameraStandIn.clock().post(new Runnable() {
            @Override
            public void run() {
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
                }
            }
        });
    }

    static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        private Surface surface;

        @Override
        public synchronized Surface getSurface() {
            if (surface == null) {
                surface = new Surface() {
                    @Override
                    public boolean isValid() {
                        return true;
                    }
                };
            }
            return surface;
        }
    }
}
