/*
 * Stand-in for the device camera under Robolectric: the TextureView a preview shows in.
 * Robolectric's TextureView never gets a surface texture; here it gets one once it is laid out on
 * a window, and its listener hears onSurfaceTextureAvailable on the next UI-looper turn, as after
 * a device's first draw. While a camera preview runs into it, getBitmap returns the picture the
 * camera sees, filling the view.
 */
package camerastandin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class StandInTextureView extends ShadowTextureView {

    @RealObject
    private TextureView view;

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        reflector(TextureViewReflector.class, view).onSizeChanged(width, height, oldWidth, oldHeight);
        if (view.getSurfaceTexture() != null || width <= 0 || height <= 0 || !view.isAttachedToWindow()) {
            return;
        }
        final SurfaceTexture texture = new SurfaceTexture(false);
        texture.setDefaultBufferSize(width, height);
        ReflectionHelpers.setField(view, "mSurface", texture);
        CameraStandIn.textures.add(texture);
        CameraStandIn.clock().post(new Runnable() {
            @Override
            public void run() {
                TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
                if (listener != null && view.getSurfaceTexture() == texture) {
                    listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
                }
            }
        });
    }

    @Implementation
    protected Bitmap getBitmap(Bitmap bitmap) {
        if (bitmap != null && view.isAvailable() && CameraStandIn.showing.contains(view.getSurfaceTexture())) {
            CameraStandIn.drawPicture(bitmap);
        }
        return bitmap;
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }
}
