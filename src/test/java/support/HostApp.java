package support;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.provider.Settings;

import com.telviren.idg.sdk.utils.KeyIntentConstants;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import camerastandin.CameraStandIn;
import ekycserver.StandInEkycServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part in the tests: a stand-in eKYC server on a free port, the camera permission,
 * the pictures the camera stand-in shows, and the Intent a host app starts a screen with.
 */
public final class HostApp {
    public static final String ACCESS_TOKEN = "access-token";
    public static final String TOKEN_ID = "token-id";
    public static final String TOKEN_KEY = "token-key";

    public final StandInEkycServer server;
    public final Application app = RuntimeEnvironment.getApplication();

    public HostApp() throws IOException {
        server = StandInEkycServer.start(0, ACCESS_TOKEN, TOKEN_ID, TOKEN_KEY);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A device has an ANDROID_ID (the library sends it as mac-address); Robolectric's has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "host-device");
        // ... and a screen brightness (the face screens save it before raising their own).
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** The Intent a host app starts the screen with: tokens, the server's URL, then the given extras. */
    public Intent intent(Class<? extends Activity> screen, Bundle extras) {
        Intent intent = new Intent(app, screen);
        intent.putExtra(KeyIntentConstants.ACCESS_TOKEN, ACCESS_TOKEN);
        intent.putExtra(KeyIntentConstants.TOKEN_ID, TOKEN_ID);
        intent.putExtra(KeyIntentConstants.TOKEN_KEY, TOKEN_KEY);
        intent.putExtra(KeyIntentConstants.CHANGE_BASE_URL, baseUrl());
        if (extras != null) intent.putExtras(extras);
        return intent;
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

    /** Stops the server and the camera stand-in. */
    public void close() {
        server.stop();
        CameraStandIn.reset();
    }
}
