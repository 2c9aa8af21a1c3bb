package example;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.activity.VnptFrontActivity;
import com.telviren.idg.sdk.activity.VnptIdentityActivity;
import com.telviren.idg.sdk.activity.VnptOcrActivity;
import com.telviren.idg.sdk.activity.VnptPortraitActivity;
import com.telviren.idg.sdk.activity.VnptRearActivity;
import com.telviren.idg.sdk.activity.WebViewActivity;
import com.telviren.idg.sdk.utils.KeyResultConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import camerastandin.CameraStandIn;
import support.HostApp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part, run from the command line (README, "Run a screen as a host app would"):
 * launches the screen named by -Dscreen with the extras of -Dextras and the server of -Dserver,
 * the camera seeing the files of -Dpictures in turn, taps through as a user would and prints the
 * result code and every extra of the result. Not part of the test run (pom.xml excludes it).
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    private static final Map<String, Class<? extends Activity>> SCREENS = new LinkedHashMap<>();

    static {
        SCREENS.put("front", VnptFrontActivity.class);
        SCREENS.put("rear", VnptRearActivity.class);
        SCREENS.put("ocr", VnptOcrActivity.class);
        SCREENS.put("portrait", VnptPortraitActivity.class);
        SCREENS.put("identity", VnptIdentityActivity.class);
        SCREENS.put("webview", WebViewActivity.class);
    }

    /** What the user taps when it shows: the help's button, capture, next (a side confirmed). */
    private static final int[] BUTTONS = {R.id.btnUnderstand, R.id.btnCapture, R.id.btnNext};

    private Activity activity;
    private final List<Object> tapped = new ArrayList<>();
    private long lastTap;

    @Test
    public void run() throws Exception {
        String screen = System.getProperty("screen", "");
        Class<? extends Activity> screenClass = SCREENS.get(screen);
        if (screenClass == null) {
            fail("-Dscreen must be one of " + SCREENS.keySet() + ", not '" + screen + "'");
        }
        HostApp.device();
        List<File> pictures = new ArrayList<>();
        for (String path : System.getProperty("pictures", "").split(",")) {
            if (!path.trim().isEmpty()) pictures.add(new File(path.trim()));
        }
        CameraStandIn.setPictures(pictures.toArray(new File[0]));

        Intent intent = HostApp.intent(screenClass, System.getProperty("server", "http://127.0.0.1:8080"),
                extras(System.getProperty("extras", "")));
        System.out.println("launch " + screenClass.getSimpleName() + " with " + intent.getExtras());

        try {
            activity = HostApp.launch(screenClass, intent);
            if (activity instanceof WebViewActivity) {
                readPage();
            } else {
                actAsUser();
            }
        } finally {
            CameraStandIn.reset();
        }
        printResult();
    }

    /**
     * The extras as NAME=value pairs, comma-separated: true/false go in as booleans, whole numbers
     * as ints, anything else as a string; "string:" before a value keeps it a string.
     */
    private static Bundle extras(String pairs) {
        Bundle extras = new Bundle();
        for (String pair : pairs.split(",")) {
            int equals = pair.indexOf('=');
            if (equals < 0) continue;
            String name = pair.substring(0, equals).trim(), value = pair.substring(equals + 1);
            if (value.startsWith("string:")) extras.putString(name, value.substring(7));
            else if (value.equals("true") || value.equals("false")) extras.putBoolean(name, Boolean.parseBoolean(value));
            else if (value.matches("-?\\d{1,9}")) extras.putInt(name, Integer.parseInt(value));
            else extras.putString(name, value);
        }
        return extras;
    }

    /** The policy page: what it shows, then its close button. */
    private void readPage() {
        WebView page = find(activity.getWindow().getDecorView(), WebView.class);
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.tvTitleTop)).getText());
        System.out.println("page: " + (page == null ? null : shadowOf(page).getLastLoadedUrl()));
        for (int id : new int[]{R.id.btnBack, R.id.btnForceExit}) {
            View button = activity.findViewById(id);
            if (button != null && button.isShown()) {
                tap(button, activity.getResources().getResourceEntryName(id));
                return;
            }
        }
    }

    /**
     * Until the screen ends: answers each dialog yes, taps each button a user taps when it shows,
     * and turns the camera to the next picture when a side is done, a QR code accepted, or the
     * screen asks to come closer. Stops after two minutes of the device's time.
     */
    private void actAsUser() {
        String closer = activity.getString(R.string.ekyc_feedback_move_phone_closer);
        boolean closerShown = false;
        for (int steps = 0; !activity.isFinishing(); steps++) {
            if (steps == 600) {
                fail("no result after two minutes; the screen shows " + whereItIs());
            }
            CameraStandIn.advance(200);
            if (answerDialog()) continue;
            View button = shownButton();
            if (button != null) {
                tap(button, activity.getResources().getResourceEntryName(button.getId()));
                if (button.getId() == R.id.btnNext) nextPicture();
                continue;
            }
            boolean asked = find(activity.getWindow().getDecorView(), closer) != null;
            if (asked && !closerShown) {
                System.out.println("screen: " + closer);
                nextPicture();
            }
            closerShown = asked;
        }
    }

    private View shownButton() {
        for (int id : BUTTONS) {
            View button = activity.findViewById(id);
            if (button != null && button.isShown() && button.isEnabled() && !tappedRecently(button)) return button;
        }
        return null;
    }

    /** The same button again only after three seconds, as a user waits for what a tap does. */
    private boolean tappedRecently(Object what) {
        return tapped.contains(what) && SystemClock.uptimeMillis() - lastTap < 3000;
    }

    private void tap(View view, String name) {
        System.out.println("tap " + name);
        tapped.add(view);
        lastTap = SystemClock.uptimeMillis();
        HostApp.tap(view);
    }

    /** Yes to the dialog showing (consent, retry, a QR code read); false if none asks anything. */
    private boolean answerDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing() || dialog.getWindow() == null || tappedRecently(dialog)) continue;
            View window = dialog.getWindow().getDecorView();
            View yes = window.findViewById(android.R.id.button1);
            View accept = window.findViewById(R.id.btnAccept);
            if (window.findViewById(R.id.btnYes) != null) {
                fail("the screen ends the app: " + text(window, R.id.text_message));
            } else if (yes != null && yes.isShown()) {
                System.out.println("dialog: " + text(window, android.R.id.message));
                tapped.add(dialog);
                tap(yes, ((TextView) yes).getText().toString());
                return true;
            } else if (accept != null && accept.isShown()) {
                String content = text(window, R.id.tvContent);
                System.out.println("dialog: " + text(window, R.id.tvTitle) + ": " + content);
                tapped.add(dialog);
                tap(accept, "btnAccept");
                if (!content.equals(activity.getString(R.string.ekyc_qrcode_invalid))) nextPicture();
                return true;
            }
        }
        return false;
    }

    private static void nextPicture() {
        CameraStandIn.nextPicture();
        System.out.println("camera: next picture");
    }

    private static String text(View root, int id) {
        View view = root.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /** The first view of this type, or the first shown TextView with this text, under root. */
    @SuppressWarnings("unchecked")
    private static <T> T find(View root, Object typeOrText) {
        if (typeOrText instanceof Class ? ((Class<?>) typeOrText).isInstance(root)
                : root instanceof TextView && root.isShown() && typeOrText.equals(((TextView) root).getText().toString())) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), typeOrText);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String whereItIs() {
        StringBuilder where = new StringBuilder();
        if (activity instanceof FragmentActivity) {
            FragmentActivity screen = (FragmentActivity) activity;
            where.append("ui ").append(screen.getSupportFragmentManager().findFragmentById(R.id.uiContainer))
                    .append(", camera ").append(screen.getSupportFragmentManager().findFragmentById(R.id.cameraContainer));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) where.append(", a dialog ").append(dialog);
        }
        return where.toString();
    }

    /** The result code, then each KeyResultConstants extra the result holds, then any other. */
    private void printResult() throws IllegalAccessException {
        int code = shadowOf(activity).getResultCode();
        System.out.println("result code: " + code + (code == Activity.RESULT_OK ? " (RESULT_OK)"
                : code == Activity.RESULT_CANCELED ? " (RESULT_CANCELED)" : ""));
        Intent result = shadowOf(activity).getResultIntent();
        Bundle extras = result == null ? null : result.getExtras();
        if (extras == null) {
            System.out.println("no extras");
            return;
        }
        TreeSet<String> others = new TreeSet<>(extras.keySet());
        for (Field field : KeyResultConstants.class.getFields()) {
            String key = (String) field.get(null);
            if (extras.containsKey(key)) print(key, extras.get(key));
            others.remove(key);
        }
        for (String key : others) print(key, extras.get(key));
    }

    private static void print(String key, Object value) {
        String shown = String.valueOf(value);
        File file = new File(shown);
        if (value instanceof String && !shown.isEmpty() && file.isFile()) shown += "  (a file of " + file.length() + " bytes)";
        System.out.println(key + " = " + shown);
    }
}
