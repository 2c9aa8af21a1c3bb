/*
 * Static helpers the screens share: string checks, dp conversion, bitmap-to-JPEG conversion,
 * device and camera probing, connectivity, and a logo download. The camera check takes no Context.
 * It reaches the running application through applicationContext and answers false, meaning
 * Camera1, when that application or the camera service is missing or the lookup fails. loadLogo is
 * the only asynchronous method: it returns at once, downloads on an OkHttp thread and hands the
 * decoded bitmap to the activity's UI thread. No state is kept between calls.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Checks and conversions the screens share: strings, bitmaps, the device and its cameras.
 */
public class DeviceUtils {

    /**
     * Null and "" both count as empty, so callers such as isNumeric and loadLogo need no separate
     * null check.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Only characters Character.isDigit accepts pass, so "-1", "1.5" and " 1" are false. Java's
     * isDigit also accepts non-ASCII decimal digits. An empty or null string is false, not
     * vacuously true.
     */
    public static boolean isNumeric(String value) {
        if (isEmpty(value)) return false;
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) return false;
        }
        return true;
    }

    public static int dpToPx(int dp) {
        // Density comes from the system resources, not from any activity's context. For example,
        // 16 dp at density 2.75 is 44.0, which rounds to 44 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * A recycled bitmap can no longer be drawn or compressed, so it is treated the same as a
     * missing one.
     */
    public static boolean isNullOrRecycled(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }

    /** True when either bitmap is null or recycled. */
    public static boolean isInvalid(Bitmap first, Bitmap second) {
        return isNullOrRecycled(first) || isNullOrRecycled(second);
    }

    /** The bitmap as JPEG bytes, the image input of CardWrapper.validate; null for no bitmap. */
    public static byte[] toBytes(Bitmap bitmap) {
        if (isNullOrRecycled(bitmap)) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps as much detail as JPEG allows, at the cost of larger byte arrays.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** Decodes image bytes such as CardWrapper.Result.getArray(); null when there are none. */
    public static Bitmap toBitmap(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Camera2 is used when the device lists at least one camera and none of them is a LEGACY
     * (Camera1-only) camera; otherwise the screens use Camera1.
     */
    public static boolean isCamera2Supported() {
        Context context = applicationContext();
        // With no reachable application there is no way to ask the camera service, so the Camera1
        // path is chosen.
        if (context == null) return false;
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) return false;
        try {
            String[] ids = manager.getCameraIdList();
            // A device that lists no cameras also falls back to Camera1, rather than returning the
            // loop's vacuous true.
            if (ids.length == 0) return false;
            for (String id : ids) {
                Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // A camera that reports no hardware level is not counted as LEGACY. A single
                // LEGACY camera is enough to rule out Camera2 for every screen.
                if (level != null && level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return false;
                }
            }
            return true;
        } catch (CameraAccessException | RuntimeException e) {
            // Any access or runtime failure while probing ends in Camera1 instead of propagating
            // out of the check.
            Log.d("DeviceUtils", "Camera2 check failed: " + e.getMessage());
            return false;
        }
    }

    public static boolean isEmulator() {
        // Heuristic match on build properties, where any single hit counts as an emulator. Brand
        // and device must both start with "generic" for that pair to count.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.startsWith("sdk");
    }

    public static boolean isTablet(Context context) {
        // Masking keeps only the size bits of screenLayout. The size constants are ordered (SMALL,
        // NORMAL, LARGE, XLARGE), so both LARGE and XLARGE screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        // getActiveNetworkInfo answers null when no network is active, which is reported as not
        // connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Downloads the logo image at url off the UI thread and shows it in the view: as the image of
     * an ImageView, as the background of any other view. A failed download leaves the view as it
     * is.
     */
    public static void loadLogo(final View view, final Activity activity, String url) {
        if (view == null || activity == null || isEmpty(url)) return;
        Request request;
        try {
            // OkHttp throws IllegalArgumentException for a URL it cannot parse, such as one with a
            // non-http scheme. Catching it keeps a bad logo URL from crashing the screen.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            Log.d("DeviceUtils", "Logo url rejected: " + url);
            return;
        }
        // Each call builds its own client. enqueue returns at once, and both callbacks run on an
        // OkHttp worker thread, never on the UI thread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("DeviceUtils", "Logo download failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A non-2xx answer or a missing body leaves the view unchanged. The return
                    // still passes through the finally block, so the response is closed.
                    if (!response.isSuccessful() || response.body() == null) return;
                    final Bitmap logo = BitmapFactory.decodeStream(response.body().byteStream());
                    // decodeStream answers null for data that is not a decodable image.
                    if (logo == null) return;
                    // Views may only be changed on the UI thread, so the bitmap is handed back
                    // through the activity.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view instanceof ImageView) {
                                ((ImageView) view).setImageBitmap(logo);
                            } else {
                                view.setBackground(new BitmapDrawable(activity.getResources(), logo));
                            }
                        }
                    });
                } finally {
                    // Closing on every path releases the connection, including after early returns
                    // and decode exceptions.
                    response.close();
                }
            }
        });
    }

    /** The running application, so the device checks need no Context argument. */
    private static Context applicationContext() {
        try {
            // ActivityThread.currentApplication is a hidden platform method reached by reflection.
            // Any reflective or runtime failure becomes null, which callers treat as having no
            // context.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
