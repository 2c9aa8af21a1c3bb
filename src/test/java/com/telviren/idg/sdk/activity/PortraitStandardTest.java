/*
 * Drives the portrait activity through Robolectric, from launch to its result Intent. HostApp
 * supplies the app, the server URL, taps and result reading, and CameraStandIn feeds the camera
 * the face picture made in setUp. Each test copies the base extras, changes a few keys and
 * launches through launch(). It then answers the screen in the order it asks: help, consent
 * dialog, capture, next. Results are checked by matching the portrait hash against sha256 of the
 * full image file and against the hashes in the server's JSON answers.
 */
package com.telviren.idg.sdk.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.KeyIntentConstants;
import com.telviren.idg.sdk.utils.KeyResultConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import camerastandin.CameraStandIn;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import support.HostApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static support.HostApp.camera1Only;
import static support.HostApp.result;
import static support.HostApp.sha256;
import static support.HostApp.tap;

/** Job 5: the STANDARD face step of VnptPortraitActivity, from launch to result. */
@RunWith(RobolectricTestRunner.class)
public class PortraitStandardTest {
    /**
     * Made fresh in setUp and closed in tearDown, so no test sees another test's host.
     */
    private HostApp host;
    /**
     * The only picture the camera returns in every test; the first test also uploads it as the
     * picture to compare with.
     */
    private File face;
    /**
     * Kept from the last launch so a test can drive the lifecycle afterwards, as the sensor test
     * does with pause.
     */
    private ActivityController<VnptPortraitActivity> controller;

    @Before
    public void setUp() throws Exception {
        host = new HostApp();
        face = host.face("face", new RectF(0.3f, 0.15f, 0.7f, 0.6f));
        // Set before any launch so the camera already has this picture when the activity opens it.
        CameraStandIn.setPictures(face);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Help first, mask check, liveness, compare and consent, as the host app asks. */
    private static Bundle extras() {
        Bundle extras = new Bundle();
        extras.putInt(KeyIntentConstants.VERSION_SDK, 1);
        // Tests that turn this off skip the btnUnderstand tap and meet the consent dialog first.
        extras.putBoolean(KeyIntentConstants.IS_ENABLE_WATERMARK, true);
        extras.putBoolean(KeyIntentConstants.IS_SHOW_TUTORIAL, true);
        // Liveness is an int setting, not a boolean like the others.
        extras.putInt(KeyIntentConstants.CHECK_LIVENESS_FACE, 2);
        extras.putBoolean(KeyIntentConstants.IS_CHECK_MASKED_FACE, true);
        extras.putBoolean(KeyIntentConstants.IS_COMPARE_FACES, true);
        return extras;
    }

    private VnptPortraitActivity launch(Bundle extras) {
        controller = host.start(VnptPortraitActivity.class, extras);
        // Time is moved on before the activity is returned so the screen has run its start-up work
        // before the first tap.
        CameraStandIn.advance(1000);
        return controller.get();
    }

    private static void answer(int button) {
        // Reads only the most recent AlertDialog, so call it right after the step that opens one;
        // the assertion fails if that dialog is already gone.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Lets the click's work run before the caller's next step.
        CameraStandIn.advance(200);
    }

    /** The host app's own upload of the picture to compare with; the server answers its hash. */
    private String upload(File file) throws Exception {
        // Posts the file as form field "file", with the HostApp credentials as headers. The hash
        // is read from the parsed answer inside try-with-resources, so the response is closed
        // either way.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("image/jpeg"))).build();
        Request request = new Request.Builder().url(host.baseUrl() + "/file-service/v1/addFile").post(body)
                .header("Authorization", HostApp.ACCESS_TOKEN).header("Token-id", HostApp.TOKEN_ID)
                .header("Token-key", HostApp.TOKEN_KEY).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return HostApp.answer(response.body().string()).getString("hash");
        }
    }

    @Test
    public void portraitFromHelpToResult() throws Exception {
        Bundle extras = extras();
        // Uploading the same face the camera will return gives the compare step a matching target,
        // which is why similarity must exceed 0.9 below.
        extras.putString(KeyIntentConstants.HASH_IMAGE_COMPARE, upload(face));
        VnptPortraitActivity activity = launch(extras);

        // Order matters: help, consent yes, capture, then next, which runs the checks and ends the
        // screen.
        tap(activity, R.id.btnUnderstand);
        answer(AlertDialog.BUTTON_POSITIVE);
        tap(activity, R.id.btnCapture);
        tap(activity, R.id.btnNext);

        Intent result = result(activity);
        String hash = result.getStringExtra(KeyResultConstants.HASH_PORTRAIT);
        // The liveness and mask answers must both name this same hash, showing that each check
        // used the captured picture.
        assertEquals(sha256(result.getStringExtra(KeyResultConstants.PORTRAIT_IMAGE_FULL)), hash);
        assertTrue(new File(result.getStringExtra(KeyResultConstants.PORTRAIT_IMAGE)).isFile());
        assertEquals(hash, HostApp.answer(result, KeyResultConstants.LIVENESS_FACE_RESULT).getJSONObject("img").getString("hash"));
        assertEquals(hash, HostApp.answer(result, KeyResultConstants.MASKED_FACE_RESULT).getJSONObject("img").getString("hash"));
        double similarity = HostApp.answer(result, KeyResultConstants.COMPARE_RESULT).getDouble("similarity");
        // Passing the similarity as the message prints its value when it is 0.9 or lower.
        assertTrue(String.valueOf(similarity), similarity > 0.9);
        assertEquals("Done", result.getStringExtra(KeyResultConstants.LAST_STEP));
    }

    /** With OCR recording the checked pictures go on, and the preview shown meanwhile still draws. */
    @Test
    public void recordingOcrKeepsThePreviewDrawable() throws Exception {
        Bundle extras = extras();
        extras.putBoolean(KeyIntentConstants.IS_ENABLE_RECORDING_OCR, true);
        VnptPortraitActivity activity = launch(extras);
        tap(activity, R.id.btnUnderstand);
        answer(AlertDialog.BUTTON_POSITIVE);
        tap(activity, R.id.btnCapture);
        // The click is followed only by advance(0), so the window is drawn before the result is
        // read.
        activity.findViewById(R.id.btnNext).performClick();
        CameraStandIn.advance(0);
        View screen = activity.getWindow().getDecorView();
        // Draws the whole decor view into a window-sized ARGB_8888 bitmap; the test fails if any
        // view throws while drawing.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));

        Intent result = result(activity);
        assertEquals(sha256(result.getStringExtra(KeyResultConstants.PORTRAIT_IMAGE_FULL)),
                result.getStringExtra(KeyResultConstants.HASH_PORTRAIT));
    }

    /** Without the help screen, the consent is asked once the user allows the camera. */
    @Test
    public void consentIsAskedWhenTheCameraIsAllowed() {
        // Denying CAMERA first makes the activity request it, and getLastRequestedPermission then
        // returns that request.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        Bundle extras = extras();
        extras.putBoolean(KeyIntentConstants.IS_ENABLE_WATERMARK, false);
        VnptPortraitActivity activity = launch(extras);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        // Grants CAMERA to the app, then replays the system's reply with the recorded request
        // code, so a later permission check agrees with the reply.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        CameraStandIn.advance(200);
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent != null && consent.isShowing());
        // The dialog that shows after the grant must be the face collection consent.
        assertEquals(activity.getString(R.string.tv_allow_collect_face), shadowOf(consent).getMessage().toString());
    }

    @Test
    public void touchesAndSensorReadingsAreWrittenOnPause() throws Exception {
        SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before launch so the activity can find it and be among the
        // listeners the event below reaches.
        shadowOf(sensors).addSensor(accelerometer);
        VnptPortraitActivity activity = launch(extras());

        long now = SystemClock.uptimeMillis();
        // The touch at (123.7, 45.2) must be logged as _OT_[123, 45]; the log keeps whole-number
        // coordinates.
        activity.findViewById(R.id.uiContainer).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 123.7f, 45.2f, 0));
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0.5f, 9.75f, 0.25f}).build());
        // Pausing is what writes the log file read below.
        controller.pause();

        String log = new String(Files.readAllBytes(
                new File(activity.getDir("LogFile", Context.MODE_PRIVATE), "log_collect_value.txt").toPath()));
        assertTrue(log, log.contains("_OT_[123, 45]\n"));
        assertTrue(log, log.contains("_ACC_[0.5, 9.75, 0.25]\n"));
        assertTrue(log, log.contains("_PAUSE\n"));
    }

    @Test
    public void switchButtonFlipsTheCamera2Camera() {
        VnptPortraitActivity activity = launch(extras());
        tap(activity, R.id.btnUnderstand);
        answer(AlertDialog.BUTTON_POSITIVE);
        // On the camera2 path the first camera opened has id "1"; switching must give
        // LENS_FACING_BACK and id "0".
        assertEquals("1", activity.captureFragment.cameraDevice.getId());

        tap(activity, R.id.btnSwitchCamera);
        assertEquals(CameraCharacteristics.LENS_FACING_BACK, activity.captureFragment.lensFacing);
        assertEquals("0", activity.captureFragment.cameraDevice.getId());
    }

    @Test
    public void switchButtonFlipsTheCamera1CameraAndCaptureGoesOn() throws Exception {
        // After camera1Only the test reads camera1Fragment rather than captureFragment.
        camera1Only();
        VnptPortraitActivity activity = launch(extras());
        tap(activity, R.id.btnUnderstand);
        answer(AlertDialog.BUTTON_POSITIVE);
        int before = activity.camera1Fragment.cameraFacing;

        tap(activity, R.id.btnSwitchCamera);
        assertNotEquals(before, activity.camera1Fragment.cameraFacing);
        // A non-null camera after the switch is what lets the capture that follows still produce a
        // result.
        assertNotNull(activity.camera1Fragment.camera);
        tap(activity, R.id.btnCapture);
        tap(activity, R.id.btnNext);

        Intent result = result(activity);
        assertEquals(sha256(result.getStringExtra(KeyResultConstants.PORTRAIT_IMAGE_FULL)),
                result.getStringExtra(KeyResultConstants.HASH_PORTRAIT));
    }

    @Test
    public void refusingConsentEndsWithTheLastStep() {
        Bundle extras = extras();
        extras.putBoolean(KeyIntentConstants.IS_ENABLE_WATERMARK, false);
        VnptPortraitActivity activity = launch(extras);
        // With no help screen, the first dialog is consent, and refusing it ends the screen.
        answer(AlertDialog.BUTTON_NEGATIVE);

        Intent result = result(activity);
        // LAST_STEP names the step where the flow stopped, and no portrait hash is returned.
        assertEquals("Capture_Face_Basic", result.getStringExtra(KeyResultConstants.LAST_STEP));
        assertFalse(result.hasExtra(KeyResultConstants.HASH_PORTRAIT));
    }

    @Test
    public void aServerThatDoesNotAnswerGivesTimeout() throws Exception {
        // Port 0 takes a free port. The socket is never accepted from, so connections can open but
        // get no answer, and each call runs until TIMEOUT_CALL_API is reached.
        try (ServerSocket silent = new ServerSocket(0)) {
            Bundle extras = extras();
            extras.putString(KeyIntentConstants.CHANGE_BASE_URL, "http://127.0.0.1:" + silent.getLocalPort());
            extras.putInt(KeyIntentConstants.TIMEOUT_CALL_API, 1);
            VnptPortraitActivity activity = launch(extras);
            tap(activity, R.id.btnUnderstand);
            answer(AlertDialog.BUTTON_POSITIVE);
            tap(activity, R.id.btnCapture);
            tap(activity, R.id.btnNext);

            Intent result = result(activity);
            // The timeout is reported as NETWORK_PROBLEM, again with no portrait hash.
            assertEquals("timeout", result.getStringExtra(KeyResultConstants.NETWORK_PROBLEM));
            assertFalse(result.hasExtra(KeyResultConstants.HASH_PORTRAIT));
        }
    }
}
