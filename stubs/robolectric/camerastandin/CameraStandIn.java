/*
 * Stand-in for the device camera under Robolectric. Robolectric has no camera that sees anything:
 * this one sees the picture files a test or the command-line example gives it. The shadows beside
 * this class hand that picture to the library's camera code the way a device camera does (Camera2
 * frames and stills, TextureView previews, Camera1 preview frames and JPEG stills).
 */
package camerastandin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * What the camera sees. {@link #setPictures} puts a back camera (id 0, sensor turned 90 degrees)
 * and a front camera (id 1, 270 degrees) on the device, for Camera2 and Camera1 alike, both seeing
 * the first picture; {@link #nextPicture} turns them to the next one.
 */
public final class CameraStandIn {

    /** Looper time between two preview frames. */
    public static final long FRAME_MILLIS = 100;

    private static final int[] SIZES = {1920, 1080, 1440, 1080, 1280, 720, 960, 720, 640, 480, 320, 240};

    private static final List<Bitmap> pictures = new ArrayList<>();
    private static int current;
    private static final Map<String, Object> rendered = new HashMap<>();
    private static final Map<Integer, Integer> camera1Orientations = new HashMap<>();
    private static long lastTimestamp;

    /** Surface textures of laid-out TextureViews, and those a running preview draws into. */
    static final Set<SurfaceTexture> textures = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<SurfaceTexture, Boolean>()));
    static final Set<SurfaceTexture> showing = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<SurfaceTexture, Boolean>()));

    private CameraStandIn() {
    }

    /**
     * Puts the cameras on the device; they see the first of these pictures until nextPicture.
     */
    public static void setPictures(File... files) throws IOException {
        reset();
        synchronized (CameraStandIn.class) {
            for (File file : files) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (picture == null) {
                    throw new IllegalArgumentException("Not a picture: " + file);
                }
                pictures.add(picture);
            }
        }
        installCameras();
    }

    /** The cameras see the next picture from now on (the last one stays). */
    public static synchronized void nextPicture() {
        if (current < pictures.size() - 1) {
            current++;
            rendered.clear();
        }
    }

    /** Takes the cameras and pictures away again; call it after each test. */
    public static void reset() {
        synchronized (CameraStandIn.class) {
            pictures.clear();
            current = 0;
            rendered.clear();
            camera1Orientations.clear();
        }
        showing.clear();
        StandInCameraSession.stopAll(null);
        ShadowCamera.clearCameraInfo();
        ShadowCameraManager.reset();
    }

    /**
     * Runs the device for this much looper time: frames come every FRAME_MILLIS, and after each
     * frame every looper (the UI one and the camera code's own threads) finishes what is due, and
     * the plain threads the app starts (a capture's task) end.
     */
    public static void advance(long millis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        settle();
        for (long done = 0; done < millis; done += FRAME_MILLIS) {
            main.idleFor(Math.min(FRAME_MILLIS, millis - done), TimeUnit.MILLISECONDS);
            settle();
        }
    }

    private static void settle() {
        for (int pass = 0; pass < 50; pass++) {
            boolean busy = finishPlainThreads();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                ShadowLooper shadow = shadowOf(looper);
                if (looper.getThread().isAlive() && !shadow.isIdle()) {
                    busy = true;
                    shadow.idle();
                }
            }
            if (!busy) {
                return;
            }
        }
    }

    /** Waits for the app's plain threads to end; true if there were any. */
    private static boolean finishPlainThreads() {
        boolean any = false;
        Thread[] threads = new Thread[Thread.activeCount() + 16];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
            Thread thread = threads[i];
            if (thread != Thread.currentThread() && thread.getName().startsWith("Thread-")) {
                try {
                    thread.join(TimeUnit.MINUTES.toMillis(1));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                any = true;
            }
        }
        return any;
    }

    private static void installCameras() {
        Context context = RuntimeEnvironment.getApplication();
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        ShadowCameraManager shadowManager = Shadow.extract(manager);
        shadowManager.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 90));
        shadowManager.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270));
        addCamera1(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera1(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        PackageManager packageManager = context.getPackageManager();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    private static CameraCharacteristics characteristics(int facing, int orientation) {
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (int i = 0; i < SIZES.length; i += 2) {
            Size size = new Size(SIZES[i], SIZES[i + 1]);
            sizes.addOutputSize(size);
            sizes.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        return characteristics;
    }

    private static void addCamera1(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        synchronized (CameraStandIn.class) {
            camera1Orientations.put(id, orientation);
        }
    }

    /** Degrees the sensor of this Camera2 camera is turned by. */
    static int sensorOrientation(String cameraId) {
        try {
            CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CAMERA_SERVICE);
            Integer orientation = manager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SENSOR_ORIENTATION);
            return orientation != null ? orientation : 0;
        } catch (CameraAccessException | IllegalArgumentException e) {
            return 0;
        }
    }

    /** Degrees the sensor of this Camera1 camera is turned by (Robolectric's CameraInfo changes
     * its orientation on setDisplayOrientation, so the installed one is kept here). */
    static synchronized int camera1Orientation(int id) {
        Integer orientation = camera1Orientations.get(id);
        return orientation != null ? orientation : 0;
    }

    /** The UI looper's handler, whose clock paces the frames. */
    static Handler clock() {
        return new Handler(Looper.getMainLooper());
    }

    static synchronized long timestamp() {
        lastTimestamp = Math.max(SystemClock.elapsedRealtimeNanos(), lastTimestamp + 1);
        return lastTimestamp;
    }

    /** The TextureView surface texture this surface was made from, or null. */
    static SurfaceTexture textureOf(Surface surface) {
        Object name = ReflectionHelpers.getField(surface, "mName");
        synchronized (textures) {
            for (SurfaceTexture texture : textures) {
                if (texture.toString().equals(name)) {
                    return texture;
                }
            }
        }
        return null;
    }

    /**
     * The picture as the sensor gives it: turned back by the degrees that make a frame upright,
     * filling width x height (centred, the overflow cut off as a sensor crop does).
     */
    static synchronized Bitmap frame(int width, int height, int turnBack) {
        String key = "bitmap " + width + "x" + height + " " + turnBack;
        Bitmap frame = (Bitmap) rendered.get(key);
        if (frame == null) {
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            if (!pictures.isEmpty()) {
                draw(pictures.get(current), frame, turnBack);
            }
            rendered.put(key, frame);
        }
        return frame;
    }

    /** Draws what the camera sees, upright, over the whole of this bitmap. */
    static synchronized void drawPicture(Bitmap target) {
        if (!pictures.isEmpty()) {
            draw(pictures.get(current), target, 0);
        }
    }

    private static void draw(Bitmap picture, Bitmap target, int turnBack) {
        boolean turned = turnBack % 180 != 0;
        float shownWidth = turned ? picture.getHeight() : picture.getWidth();
        float shownHeight = turned ? picture.getWidth() : picture.getHeight();
        float scale = Math.max(target.getWidth() / shownWidth, target.getHeight() / shownHeight);
        Matrix matrix = new Matrix();
        matrix.postTranslate(-picture.getWidth() / 2f, -picture.getHeight() / 2f);
        matrix.postRotate(-turnBack);
        matrix.postScale(scale, scale);
        matrix.postTranslate(target.getWidth() / 2f, target.getHeight() / 2f);
        new Canvas(target).drawBitmap(picture, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    /** The frame as NV21: the Y plane, then V and U interleaved at half resolution. */
    static synchronized byte[] nv21(int width, int height, int turnBack) {
        String key = "nv21 " + width + "x" + height + " " + turnBack;
        byte[] nv21 = (byte[]) rendered.get(key);
        if (nv21 == null) {
            int[] argb = new int[width * height];
            frame(width, height, turnBack).getPixels(argb, 0, width, 0, 0, width, height);
            nv21 = new byte[width * height * 3 / 2];
            for (int i = 0; i < argb.length; i++) {
                int r = (argb[i] >> 16) & 0xff, g = (argb[i] >> 8) & 0xff, b = argb[i] & 0xff;
                nv21[i] = (byte) clamp((77 * r + 150 * g + 29 * b + 128) >> 8);
            }
            for (int y = 0; y < height - 1; y += 2) {
                for (int x = 0; x < width - 1; x += 2) {
                    int r = 0, g = 0, b = 0;
                    for (int p : new int[]{y * width + x, y * width + x + 1, (y + 1) * width + x, (y + 1) * width + x + 1}) {
                        r += (argb[p] >> 16) & 0xff;
                        g += (argb[p] >> 8) & 0xff;
                        b += argb[p] & 0xff;
                    }
                    r /= 4;
                    g /= 4;
                    b /= 4;
                    int chroma = width * height + (y / 2) * width + x;
                    nv21[chroma] = (byte) clamp(((128 * r - 107 * g - 21 * b + 128) >> 8) + 128);
                    nv21[chroma + 1] = (byte) clamp(((-43 * r - 85 * g + 128 * b + 128) >> 8) + 128);
                }
            }
            rendered.put(key, nv21);
        }
        return nv21;
    }

    /** The frame as a JPEG file's bytes. */
    static synchronized byte[] jpeg(int width, int height, int turnBack) {
        String key = "jpeg " + width + "x" + height + " " + turnBack;
        byte[] jpeg = (byte[]) rendered.get(key);
        if (jpeg == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame(width, height, turnBack).compress(Bitmap.CompressFormat.JPEG, 95, out);
            jpeg = out.toByteArray();
            rendered.put(key, jpeg);
        }
        return jpeg;
    }

    static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
