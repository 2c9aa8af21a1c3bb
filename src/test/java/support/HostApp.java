package support;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.telviren.idg.sdk.utils.KeyIntentConstants;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;

import camerastandin.CameraStandIn;
import ekycserver.StandInEkycServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part in the tests: a stand-in eKYC server on a free port, the camera permission,
 * the pictures the camera stand-in shows, the Intent a host app starts a screen with, and the
 * user's steps on a screen (launch, tap, result) that several tests share.
 */
public final class HostApp {
    public static final String ACCESS_TOKEN = "access-token";
    public static final String TOKEN_ID = "token-id";
    public static final String TOKEN_KEY = "token-key";

    public final StandInEkycServer server;
    public final Application app = RuntimeEnvironment.getApplication();

    public HostApp() throws IOException {
        server = StandInEkycServer.start(0, ACCESS_TOKEN, TOKEN_ID, TOKEN_KEY);
        device();
    }

    /** The device as a phone has it: the camera allowed, an ANDROID_ID and a screen brightness. */
    public static void device() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A device has an ANDROID_ID (the library sends it as mac-address); Robolectric's has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "host-device");
        // ... and a screen brightness (the face screens save it before raising their own).
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
    }

    /** A device without Camera2 cameras: the screens take the Camera1 path. */
    public static void camera1Only() {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).removeCamera("0");
        shadowOf(manager).removeCamera("1");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** The Intent a host app starts the screen with: tokens, the server's URL, then the given extras. */
    public Intent intent(Class<? extends Activity> screen, Bundle extras) {
        return intent(screen, baseUrl(), extras);
    }

    /** The same Intent for the server at serverUrl. */
    public static Intent intent(Class<? extends Activity> screen, String serverUrl, Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra(KeyIntentConstants.ACCESS_TOKEN, ACCESS_TOKEN);
        intent.putExtra(KeyIntentConstants.TOKEN_ID, TOKEN_ID);
        intent.putExtra(KeyIntentConstants.TOKEN_KEY, TOKEN_KEY);
        intent.putExtra(KeyIntentConstants.CHANGE_BASE_URL, serverUrl);
        if (extras != null) intent.putExtras(extras);
        return intent;
    }

    /** Extras from name, value pairs: booleans and ints. */
    public static Bundle extras(Object... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof Boolean) bundle.putBoolean((String) pairs[i], (Boolean) value);
            else bundle.putInt((String) pairs[i], (Integer) value);
        }
        return bundle;
    }

    /** The screen created, started and resumed, as the host app starts it. */
    public <T extends Activity> ActivityController<T> start(Class<T> screen, Bundle extras) {
        return Robolectric.buildActivity(screen, intent(screen, extras)).setup();
    }

    /** The screen started, then a second for it to settle (camera open, first frames seen). */
    public <T extends Activity> T launch(Class<T> screen, Bundle extras) {
        return launch(screen, intent(screen, extras));
    }

    public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        CameraStandIn.advance(1000);
        return activity;
    }

    /** The user's tap on the view, then the time the screen takes to answer it. */
    public static void tap(View view) {
        view.performClick();
        CameraStandIn.advance(1100);
    }

    public static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** Waits up to 30 s of looper time for the screen to end, then its result. */
    public static Intent result(Activity activity) {
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            CameraStandIn.advance(100);
        }
        return okResult(activity);
    }

    /** The result of a screen that has ended: it is finishing, with RESULT_OK. */
    public static Intent okResult(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    /** The "object" of a server's JSON answer. */
    public static JSONObject answer(String json) throws Exception {
        return new JSONObject(json).getJSONObject("object");
    }

    /** The "object" of the server's answer the result holds under key. */
    public static JSONObject answer(Intent result, String key) throws Exception {
        return answer(result.getStringExtra(key));
    }

    /** The hash the server computes for a file: the SHA-256 of its bytes. */
    public static String sha256(String path) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(new File(path).toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * A picture for the camera: a plain background with a box of another colour (its bounds as
     * fractions of the picture) that holds a few dark lines, like the text of a card or a face's
     * features. A box of null gives a blank picture.
     */
    public File picture(String name, int width, int height, int background, int box, RectF bounds) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(background);
        if (bounds != null) {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            RectF r = new RectF(bounds.left * width, bounds.top * height, bounds.right * width, bounds.bottom * height);
            paint.setColor(box);
            canvas.drawRect(r, paint);
            paint.setColor(Color.DKGRAY);
            float line = r.height() / 9;
            for (int i = 1; i < 8; i += 2) {
                canvas.drawRect(r.left + r.width() / 8, r.top + i * line, r.right - r.width() / 8, r.top + i * line + line / 2, paint);
            }
        }
        File file = new File(app.getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** A face for the face screens: skin-coloured, its bounds as fractions of a 480x640 picture. */
    public File face(String name, RectF bounds) throws IOException {
        return picture(name, 480, 640, Color.WHITE, Color.rgb(222, 180, 150), bounds);
    }

    /** Stops the server and the camera stand-in. */
    public void close() {
        server.stop();
        CameraStandIn.reset();
    }
}
