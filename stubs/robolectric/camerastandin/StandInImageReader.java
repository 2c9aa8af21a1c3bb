/*
 * Stand-in for the device camera under Robolectric: the ImageReader side. Robolectric's
 * ImageReader images have no planes; here a camera frame arrives as an Image with the planes a
 * device fills (YUV_420_888 as NV21-backed planes, JPEG as one plane of the file's bytes), and the
 * reader's listener hears of it on its own handler.
 */
package camerastandin;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(ImageReader.class)
public class StandInImageReader extends ShadowImageReader {

    private static final Map<Surface, ImageReader> readers =
            Collections.synchronizedMap(new WeakHashMap<Surface, ImageReader>());

    @RealObject
    private ImageReader reader;
    private final ArrayDeque<Image> queued = new ArrayDeque<>();
    private int acquired;
    private boolean closed;

    /** The reader this surface belongs to, or null. */
    static ImageReader readerOf(Surface surface) {
        return readers.get(surface);
    }

    @Implementation
    @Override
    protected Surface nativeGetSurface() {
        Surface surface = super.nativeGetSurface();
        readers.put(surface, reader);
        return surface;
    }

    @Implementation
    protected synchronized Image acquireLatestImage() {
        Image latest = null;
        while (!queued.isEmpty()) {
            if (latest != null) {
                latest.close();
            }
            latest = acquireNextImage();
        }
        return latest;
    }

    @Implementation
    protected synchronized Image acquireNextImage() {
        Image image = queued.poll();
        if (image != null) {
            acquired++;
        }
        return image;
    }

    /**
     * Images already acquired stay valid after this close, unlike the framework ImageReader, whose
     * close invalidates them so that later calls on them throw IllegalStateException.
     */
    @Implementation
    @Override
    protected synchronized void close() {
        super.close();
        closed = true;
        queued.clear();
    }

    private synchronized void released() {
        acquired--;
    }

    /**
     * A frame the camera wrote at this timestamp, turned back by turnBack degrees. Like a device,
     * the camera drops it while the reader holds maxImages frames.
     */
    static void deliver(ImageReader reader, long timestamp, int turnBack) {
        StandInImageReader shadow = Shadow.extract(reader);
        int width = reader.getWidth(), height = reader.getHeight(), format = reader.getImageFormat();
        Image.Plane[] planes;
        if (format == ImageFormat.YUV_420_888) {
            byte[] nv21 = CameraStandIn.nv21(width, height, turnBack);
            int chroma = width * height;
            // These plane buffers come from ByteBuffer.wrap, so they are heap buffers backed by an
            // array, unlike the direct buffers a framework Image returns.
            planes = new Image.Plane[]{
                    new FramePlane(ByteBuffer.wrap(nv21, 0, chroma).slice(), width, 1),
                    new FramePlane(ByteBuffer.wrap(nv21, chroma + 1, nv21.length - chroma - 1).slice(), width, 2),
                    new FramePlane(ByteBuffer.wrap(nv21, chroma, nv21.length - chroma - 1).slice(), width, 2)};
        } else if (format == ImageFormat.JPEG) {
            planes = new Image.Plane[]{new FramePlane(ByteBuffer.wrap(CameraStandIn.jpeg(width, height, turnBack)), 0, 0)};
        } else {
            return;
        }
        synchronized (shadow) {
            if (shadow.closed || shadow.queued.size() + shadow.acquired >= reader.getMaxImages()) {
                return;
            }
            shadow.queued.add(new FrameImage(shadow, width, height, format, timestamp, planes));
        }
        // The device's way in: the reader's listener runs on the handler it was given.
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(Object.class, new WeakReference<>(reader)));
    }

    static class FrameImage extends Image {
        private final StandInImageReader owner;
        private final int width, height, format;
        private final long timestamp;
        private final Plane[] planes;

        FrameImage(StandInImageReader owner, int width, int height, int format, long timestamp, Plane[] planes) {
            this.owner = owner;
            this.width = width;
            this.height = height;
            this.format = format;
            this.timestamp = timestamp;
            this.planes = planes;
            mIsImageValid = true;
        }

        @Override
        public int getFormat() {
            throwISEIfImageIsInvalid();
            return format;
        }

        @Override
        public int getWidth() {
            throwISEIfImageIsInvalid();
            return width;
        }

        @Override
        public int getHeight() {
            throwISEIfImageIsInvalid();
            return height;
        }

        @Override
        public long getTimestamp() {
            throwISEIfImageIsInvalid();
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            throwISEIfImageIsInvalid();
            return planes.clone();
        }

        @Override
        public void close() {
            if (mIsImageValid) {
                mIsImageValid = false;
                owner.released();
            }
        }
    }

    static class FramePlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride, pixelStride;

        FramePlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
