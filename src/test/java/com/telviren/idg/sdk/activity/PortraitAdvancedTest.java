/*
 * Robolectric tests of the portrait activity launched in the ADVANCED version with STANDARD
 * liveness. They cover the choice of help screen, oval capture of a far and then a near face, the
 * Camera1 path, a camera permission granted after launch, a camera that fails to open, pausing and
 * resuming, far-only mode, image metadata, video recording and the time limit. The pictures queued
 * on CameraStandIn decide how capture proceeds: the far face fits only the far oval, and the near
 * face fits the near one. start merges default and per-test extras and lets 500 ms pass. runUntil
 * and feedback poll the oval screen's state and text.
 */
package com.telviren.idg.sdk.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.camera2.CameraManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.EkycDialogHelper;
import com.telviren.idg.sdk.utils.KeyIntentConstants;
import com.telviren.idg.sdk.utils.KeyResultConstants;
import com.telviren.idg.sdk.utils.SDKEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.face.fragment.CaptureController;
import app.face.fragment.FaceCaptureFragment;
import app.face.fragment.HelpOvalFragment;
import app.face.fragment.HelpVideoOvalFragment;
import app.face.fragment.OvalFarFragment;
import camerastandin.CameraStandIn;
import support.HostApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static support.HostApp.camera1Only;
import static support.HostApp.extras;
import static support.HostApp.result;

@RunWith(RobolectricTestRunner.class)
public class PortraitAdvancedTest {
    private HostApp host;
    /** A face that fits the far oval and is too small for the near one. */
    private File far;
    /** A face that fits the near oval. */
    private File near;

    @Before
    public void setUp() throws Exception {
        host = new HostApp();
        // The far face covers 0.4 x 0.4 of the frame; the near one covers 0.5 x 0.65 and sits
        // higher.
        far = host.face("far", new RectF(0.3f, 0.3f, 0.7f, 0.7f));
        near = host.face("near", new RectF(0.25f, 0.15f, 0.75f, 0.8f));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The host app's launch of the ADVANCED face step, STANDARD liveness, with the given extras. */
    private VnptPortraitActivity launch(Object... pairs) {
        return start(pairs).get();
    }

    private ActivityController<VnptPortraitActivity> start(Object... pairs) {
        // The defaults go in first, then the caller's pairs, so a test can override either value.
        Bundle extras = extras(KeyIntentConstants.VERSION_SDK, SDKEnum.VersionSDKEnum.ADVANCED.getValue(),
                KeyIntentConstants.CHECK_LIVENESS_FACE, SDKEnum.ModeCheckLiveNessFace.STANDARD.getValue());
        extras.putAll(extras(pairs));
        ActivityController<VnptPortraitActivity> controller = host.start(VnptPortraitActivity.class, extras);
        // Lets 500 ms pass so the first screen is in place before the test inspects it.
        CameraStandIn.advance(500);
        return controller;
    }

    private static Fragment shown(VnptPortraitActivity activity, int container) {
        // Returns whatever fragment the given container holds right now.
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    /** The user reads the help for a second, then taps its understand button. */
    private static void tapUnderstand(Activity activity) {
        CameraStandIn.advance(1000);
        View understand = activity.findViewById(R.id.btnUnderstand);
        assertTrue(understand.isShown() && understand.isEnabled());
        understand.performClick();
        CameraStandIn.advance(500);
    }

    /** Runs the device until done, up to 30 s of looper time. */
    private static void runUntil(BooleanSupplier done) {
        // Checks up to 300 times at 100 ms each, which is 30 s of looper time.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            CameraStandIn.advance(100);
        }
        // Fails the test if the condition never held within that time.
        assertTrue(done.getAsBoolean());
    }

    private static String feedback(VnptPortraitActivity activity) {
        // The 300 ms wait lets feedback for the current frame be posted before the text is read.
        CameraStandIn.advance(300);
        return activity.ovalFarFragment.txtFeedback.getText().toString();
    }

    @Test
    public void ovalFaceFromHelpToResult() throws Exception {
        CameraStandIn.setPictures(far, near);
        // The watermark flag brings up a help screen; in the default help mode that screen is
        // HelpVideoOvalFragment.
        VnptPortraitActivity activity = launch(KeyIntentConstants.IS_ENABLE_WATERMARK, true,
                KeyIntentConstants.IS_ENABLE_RECORDING_VIDEO, true);
        assertTrue(shown(activity, R.id.uiContainer) instanceof HelpVideoOvalFragment);
        tapUnderstand(activity);
        assertTrue(shown(activity, R.id.cameraContainer) instanceof CaptureController);

        // captureMode becomes 1 once the far still is taken; the near oval then asks to move
        // closer because the far face is too small for it.
        runUntil(() -> activity.ovalFarFragment.captureMode == 1);
        assertEquals(activity.getString(R.string.ekyc_feedback_move_phone_closer), feedback(activity));
        // The near face now reaches the camera, which lets the near capture and the 3D scan
        // finish.
        CameraStandIn.nextPicture();

        Intent result = result(activity);
        String farHash = result.getStringExtra(KeyResultConstants.HASH_FAR_PORTRAIT);
        String nearHash = result.getStringExtra(KeyResultConstants.HASH_NEAR_PORTRAIT);
        String scanHash = result.getStringExtra(KeyResultConstants.HASH_SCAN3D_PORTRAIT);
        // The hash is 64 characters long, as a SHA-256 digest is in hex (32 bytes x 2).
        assertEquals(64, farHash.length());
        assertNotEquals(farHash, nearHash);
        assertTrue(new File(result.getStringExtra(KeyResultConstants.PORTRAIT_FAR_IMAGE)).isFile());
        assertTrue(new File(result.getStringExtra(KeyResultConstants.PORTRAIT_NEAR_IMAGE)).isFile());
        // The scan file is read as text and must contain a stage 2 entry.
        String scan = new String(Files.readAllBytes(new File(result.getStringExtra(KeyResultConstants.PORTRAIT_SCAN3D)).toPath()));
        assertTrue(scan.contains("\"stage\":2"));
        String liveness = result.getStringExtra(KeyResultConstants.LIVENESS_FACE_RESULT);
        // The liveness answer must name all three uploads.
        assertTrue(liveness.contains(farHash) && liveness.contains(nearHash) && liveness.contains(scanHash));
        assertEquals("Done", result.getStringExtra(KeyResultConstants.LAST_STEP));
        // Unlike recordingWritesTheVideo, which registers a video/avc encoder first, this test
        // expects no video path.
        assertFalse(result.hasExtra(KeyResultConstants.VIDEO_RECORDING_PATH));
    }

    @Test
    public void camera1AfterTheOtherHelpScreen() throws Exception {
        // A face covering 0.9 of the frame comes first, then the far and near faces.
        CameraStandIn.setPictures(host.face("tooNear", new RectF(0.05f, 0.05f, 0.95f, 0.95f)), far, near);
        camera1Only();
        VnptPortraitActivity activity = launch(KeyIntentConstants.IS_ENABLE_WATERMARK, true,
                KeyIntentConstants.IS_ENABLE_RECORDING_VIDEO, true,
                KeyIntentConstants.MODE_HELP_OVAL, SDKEnum.ModelHelpOvalEnum.HELP_V2.getValue());
        assertTrue(shown(activity, R.id.uiContainer) instanceof HelpOvalFragment);
        tapUnderstand(activity);
        // On a Camera1-only device the camera container holds FaceCaptureFragment rather than
        // CaptureController.
        assertTrue(shown(activity, R.id.cameraContainer) instanceof FaceCaptureFragment);
        assertTrue(shown(activity, R.id.uiContainer) instanceof OvalFarFragment);

        // The face that fills the frame draws the move-away prompt.
        assertEquals(activity.getString(R.string.ekyc_feedback_move_phone_away), feedback(activity));
        CameraStandIn.nextPicture();
        runUntil(() -> activity.ovalFarFragment.captureMode == 1);
        // Once the far still is taken, the near face is queued for the near oval.
        CameraStandIn.nextPicture();

        Intent result = result(activity);
        assertNotEquals(result.getStringExtra(KeyResultConstants.HASH_FAR_PORTRAIT),
                result.getStringExtra(KeyResultConstants.HASH_NEAR_PORTRAIT));
        assertTrue(result.getStringExtra(KeyResultConstants.LIVENESS_FACE_RESULT).contains("scan3d"));
        assertEquals("Done", result.getStringExtra(KeyResultConstants.LAST_STEP));
    }

    @Test
    public void camera1GrantedLaterOpensAndAsksConsent() throws Exception {
        CameraStandIn.setPictures(far);
        camera1Only();
        // Denied before launch, so the activity has to ask for the permission.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        VnptPortraitActivity activity = launch(KeyIntentConstants.IS_COMPARE_FACES, true);
        // The request is kept so that the grant can be replayed with its code and permissions.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // A device refuses the camera before the grant (Robolectric's camera opens anyway).
        activity.faceCaptureFragment.camera.release();
        // Left null so the test can see whether the grant opens the camera again.
        activity.faceCaptureFragment.camera = null;

        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        // Replays the user's answer as a grant.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        CameraStandIn.advance(500);
        assertNotNull(activity.faceCaptureFragment.camera);
        // Face compare is on, so the consent dialog follows the grant.
        assertTrue(EkycDialogHelper.currentDialog.isShowing());
        // Accepting consent lets capture run until the far still is taken.
        EkycDialogHelper.currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> activity.ovalFarFragment.captureMode == 1);
    }

    @Test
    public void cameraThatFailsToOpenLetsTheScreenStop() throws Exception {
        CameraStandIn.setPictures(far);
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<VnptPortraitActivity> controller = start();
        VnptPortraitActivity activity = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The front camera is gone by the time the user allows it: opening it throws.
        shadowOf((CameraManager) host.app.getSystemService(Context.CAMERA_SERVICE)).removeCamera("1");

        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        CameraStandIn.advance(500);
        // One free permit shows the failed open gave the camera lock back, which lets pause and
        // stop below run to completion.
        assertEquals(1, activity.captureController.cameraLock.availablePermits());
        controller.pause().stop();
    }

    @Test
    public void camera1OpensAgainWhenTheScreenComesBack() throws Exception {
        CameraStandIn.setPictures(host.face("tooNear", new RectF(0.05f, 0.05f, 0.95f, 0.95f)), far);
        camera1Only();
        ActivityController<VnptPortraitActivity> controller = start();
        VnptPortraitActivity activity = controller.get();
        assertEquals(activity.getString(R.string.ekyc_feedback_move_phone_away), feedback(activity));
        // Stops and then restarts the screen; the Camera1 camera has to reopen for the far still
        // to be taken.
        controller.pause().stop();
        controller.restart().resume();
        CameraStandIn.nextPicture();

        runUntil(() -> activity.ovalFarFragment.captureMode == 1);
        controller.pause().stop();
    }

    @Test
    public void faceFarEndsAfterTheFarStill() throws Exception {
        CameraStandIn.setPictures(far);
        // Far-only mode ends once the far still is taken: there is no near hash and no scan3d.
        VnptPortraitActivity activity = launch(KeyIntentConstants.MODE_VERSION_FACE_OVAL,
                SDKEnum.ModeVersionFaceOval.FACE_FAR.getValue());

        Intent result = result(activity);
        String farHash = result.getStringExtra(KeyResultConstants.HASH_FAR_PORTRAIT);
        assertEquals(64, farHash.length());
        assertFalse(result.hasExtra(KeyResultConstants.HASH_NEAR_PORTRAIT));
        String liveness = result.getStringExtra(KeyResultConstants.LIVENESS_FACE_RESULT);
        // The far hash sits under "img" in the liveness answer.
        assertTrue(liveness.contains("\"img\":{\"hash\":\"" + farHash));
        assertFalse(liveness.contains("scan3d"));
        // Without the metadata flag the saved picture has no Make tag.
        assertNull(new ExifInterface(result.getStringExtra(KeyResultConstants.PORTRAIT_FAR_IMAGE)).getAttribute(ExifInterface.TAG_MAKE));
    }

    @Test
    public void addMetadataImageTagsTheFacePicture() throws Exception {
        CameraStandIn.setPictures(far);
        VnptPortraitActivity activity = launch(KeyIntentConstants.MODE_VERSION_FACE_OVAL,
                SDKEnum.ModeVersionFaceOval.FACE_FAR.getValue(), KeyIntentConstants.IS_ADD_METADATA_IMAGE, true);
        String picture = result(activity).getStringExtra(KeyResultConstants.PORTRAIT_FAR_IMAGE);
        assertNotNull(new ExifInterface(picture).getAttribute(ExifInterface.TAG_MAKE));
    }

    @Test
    public void recordingWritesTheVideo() throws Exception {
        // A shadow video/avc encoder with 1 << 18 = 262144-byte buffers that copies its input to
        // its output, so recording can produce data.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 18, 1 << 18,
                (in, out) -> out.put(in)));
        CameraStandIn.setPictures(near);
        VnptPortraitActivity activity = launch(KeyIntentConstants.IS_ENABLE_GOT_IT, true);

        Intent result = result(activity);
        File video = new File(result.getStringExtra(KeyResultConstants.VIDEO_RECORDING_PATH));
        assertTrue(video.length() > 0);
        assertEquals("Done", result.getStringExtra(KeyResultConstants.LAST_STEP));
    }

    @Test
    public void timeExceededRestartsFromTheHelpScreen() throws Exception {
        // A plain white 480 x 640 picture with no face, which draws the frame-your-face prompt
        // after the far still.
        CameraStandIn.setPictures(far, host.picture("nobody", 480, 640, Color.WHITE, 0, null));
        VnptPortraitActivity activity = launch(KeyIntentConstants.IS_ENABLE_RECORDING_VIDEO, true,
                KeyIntentConstants.IS_ENABLE_RECORDING_OCR, true);
        CaptureController first = activity.captureController;
        runUntil(() -> activity.ovalFarFragment.captureMode == 1);
        CameraStandIn.nextPicture();
        assertEquals(activity.getString(R.string.ekyc_feedback_frame_your_face), feedback(activity));
        // Only the far still is taken when the time runs out: the screen hears of it once.
        int[] results = {0};
        // Wraps the listener to count its calls while still passing each one on to the activity.
        first.resultListener = (nearPath, farPath, scanPath) -> {
            results[0]++;
            activity.onResult(nearPath, farPath, scanPath);
        };

        // Moves the system clock 121 s ahead so the capture's time limit passes.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(121));
        CameraStandIn.advance(300);
        // Accepts the dialog shown when time runs out.
        EkycDialogHelper.currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CameraStandIn.advance(300);
        assertEquals(1, results[0]);
        // The screen goes back to the video help, and the camera container is empty.
        assertTrue(shown(activity, R.id.uiContainer) instanceof HelpVideoOvalFragment);
        assertNull(shown(activity, R.id.cameraContainer));

        tapUnderstand(activity);
        // The restart builds a new CaptureController instead of reusing the first one.
        assertNotSame(first, shown(activity, R.id.cameraContainer));
        assertTrue(shown(activity, R.id.cameraContainer) instanceof CaptureController);
        assertFalse(activity.isFinishing());
    }
}
