/*
 * Robolectric tests that drive the identity activity from launch through card capture and face
 * capture to its result intent. Each test builds launch extras, starts the activity through
 * HostApp, and steps through the screens with tap and capture, which move the CameraStandIn clock
 * forward. They then check that each hash in the result equals the SHA-256 of the matching image
 * extra and the hash echoed in the server answers. setUp queues the front, back and face pictures
 * in that order, and capture() moves to the next picture after each screen. Two tests also call
 * the server themselves through hostSdk and require the activity's similarity to match exactly.
 */
package com.telviren.idg.sdk.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.service.SDKServiceUtils;
import com.telviren.idg.sdk.utils.KeyIntentConstants;
import com.telviren.idg.sdk.utils.KeyResultConstants;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.utils.SdkConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.api.FaceApi;
import camerastandin.CameraStandIn;
import ekyc.Camera1Fragment;
import ekyc.PortraitFragment;
import support.HostApp;

import static org.junit.Assert.*;
import static support.HostApp.answer;
import static support.HostApp.camera1Only;
import static support.HostApp.sha256;

/** Job 7: the full identity check, card sides then face, with every server answer. */
@RunWith(RobolectricTestRunner.class)
public class IdentityJobTest {
    /**
     * Enum values read as ints, the form the activity receives in its launch bundle.
     */
    private static final int ID_CARD = SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue();
    private static final int PASSPORT = SDKEnum.DocumentTypeEnum.PASSPORT.getValue();
    private static final int STANDARD = SDKEnum.VersionSDKEnum.STANDARD.getValue();
    private static final int ADVANCED = SDKEnum.VersionSDKEnum.ADVANCED.getValue();

    private HostApp host;
    /**
     * Kept in a field because externalServerComparesWithTheGivenFace hashes this file to use as
     * the compare reference.
     */
    private File face;
    /**
     * Set by launch; tap, capture and result all read it, so each test must launch first.
     */
    private VnptIdentityActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new HostApp();
        // The front and back pictures differ only in the inner rectangle's colour (white against
        // light grey), so the two sides are different images with different hashes.
        File front = host.picture("front", 1600, 1000, Color.rgb(40, 90, 60), Color.WHITE, new RectF(0.2f, 0.25f, 0.8f, 0.75f));
        File back = host.picture("back", 1600, 1000, Color.rgb(40, 90, 60), Color.LTGRAY, new RectF(0.2f, 0.25f, 0.8f, 0.75f));
        // The face picture is upright (1000 x 1600), while both card pictures lie flat (1600 x
        // 1000).
        face = host.picture("face", 1000, 1600, Color.rgb(200, 200, 220), Color.rgb(230, 180, 150), new RectF(0.3f, 0.25f, 0.7f, 0.75f));
        // The order here is the order in which screens see the pictures; each nextPicture call
        // moves one step along it.
        CameraStandIn.setPictures(front, back, face);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static Bundle extras(int documentType, int version) {
        Bundle extras = new Bundle();
        extras.putInt(KeyIntentConstants.DOCUMENT_TYPE, documentType);
        extras.putInt(KeyIntentConstants.VERSION_SDK, version);
        return extras;
    }

    private void launch(Bundle extras) {
        // host.start returns a controller, and get() gives the activity it created.
        activity = host.start(VnptIdentityActivity.class, extras).get();
    }

    /** Taps the view once it shows (a capture reaches the screen from the camera's threads). */
    private void tap(int id) {
        for (int i = 0; i < 50; i++) {
            CameraStandIn.advance(i == 0 ? 1100 : 100);
            View view = activity.findViewById(id);
            // A view that is present but hidden or disabled keeps the loop waiting rather than
            // being clicked.
            if (view != null && view.isShown() && view.isEnabled()) {
                view.performClick();
                return;
            }
        }
        // The failure message names the missing view by its resource entry name.
        fail("no " + activity.getResources().getResourceEntryName(id));
    }

    /** Capture then next on the screen shown; the camera then sees the next picture. */
    private void capture() {
        tap(R.id.btnCapture);
        tap(R.id.btnNext);
        // Called after Next so the following screen's camera starts on the next queued picture.
        CameraStandIn.nextPicture();
    }

    private Intent result() {
        Intent result = HostApp.result(activity);
        // Every flow tested here must end with LAST_STEP set to "Done".
        assertEquals("Done", result.getStringExtra(KeyResultConstants.LAST_STEP));
        return result;
    }

    /** The host app's own server calls, through SDKServiceUtils. */
    private SDKServiceUtils hostSdk() {
        // Static SdkConfig and FaceApi fields are set before init so the host's own calls go to
        // host.baseUrl() with the same tokens as the activity.
        SdkConfig.accessToken = HostApp.ACCESS_TOKEN;
        SdkConfig.tokenId = HostApp.TOKEN_ID;
        SdkConfig.tokenKey = HostApp.TOKEN_KEY;
        FaceApi.baseUrl = host.baseUrl();
        return SDKServiceUtils.init(host.app, HostApp.ACCESS_TOKEN, HostApp.TOKEN_ID, HostApp.TOKEN_KEY);
    }

    @Test
    public void idCardAndStandardFaceFromLaunchToResult() throws Exception {
        Bundle extras = extras(ID_CARD, STANDARD);
        // With this flag set the flow opens on a help screen, which is why the steps below start
        // with btnUnderstand.
        extras.putBoolean(KeyIntentConstants.IS_ENABLE_WATERMARK, true);
        // The identity screen checks card liveness under this setting.
        extras.putBoolean(KeyIntentConstants.IS_SHOW_SWITCH_CAMERA, true);
        extras.putInt(KeyIntentConstants.CHECK_LIVENESS_FACE, SDKEnum.ModeCheckLiveNessFace.STANDARD.getValue());
        launch(extras);
        // The steps are the help screen, the card front, the card back, a second help screen, and
        // then the face.
        tap(R.id.btnUnderstand);
        capture();
        capture();
        tap(R.id.btnUnderstand);
        capture();
        Intent result = result();

        String front = result.getStringExtra(KeyResultConstants.HASH_FRONT);
        String rear = result.getStringExtra(KeyResultConstants.HASH_REAR);
        String portrait = result.getStringExtra(KeyResultConstants.HASH_PORTRAIT);
        // Each hash must be the SHA-256 of the string returned for that image.
        assertEquals(sha256(result.getStringExtra(KeyResultConstants.FRONT_IMAGE)), front);
        assertEquals(sha256(result.getStringExtra(KeyResultConstants.REAR_IMAGE)), rear);
        assertEquals(sha256(result.getStringExtra(KeyResultConstants.PORTRAIT_IMAGE_FULL)), portrait);
        // answer parses the named result extra as JSON.
        JSONObject ocr = answer(result, KeyResultConstants.INFO_RESULT);
        assertEquals(front, ocr.getJSONObject("img_front").getString("hash"));
        assertEquals(rear, ocr.getJSONObject("img_back").getString("hash"));
        assertEquals(front, answer(result, KeyResultConstants.LIVENESS_CARD_FRONT_RESULT).getJSONObject("img").getString("hash"));
        assertEquals(portrait, answer(result, KeyResultConstants.LIVENESS_FACE_RESULT).getJSONObject("img").getString("hash"));
        assertEquals(portrait, answer(result, KeyResultConstants.MASKED_FACE_RESULT).getJSONObject("img").getString("hash"));
        // The compare is of the card's front and the portrait, as the server computes it.
        String compare = hostSdk().callCompareIdCardWithPortrait(portrait, front, rear);
        // A delta of 0 requires the two similarities to be exactly equal.
        assertEquals(answer(compare).getDouble("similarity"),
                answer(result, KeyResultConstants.COMPARE_RESULT).getDouble("similarity"), 0);
    }

    @Test
    public void passportSkipsTheBack() throws Exception {
        // No watermark flag is set, so there is no help screen and the first capture is the
        // passport front.
        launch(extras(PASSPORT, STANDARD));
        capture();
        // After 300 ms the "UIFragment" slot must already hold the face screen, so the back side
        // is skipped.
        CameraStandIn.advance(300);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("UIFragment") instanceof PortraitFragment);
        // The face screen captures the second queued picture, which nextPicture moved to after the
        // front.
        capture();
        Intent result = result();
        assertFalse(result.hasExtra(KeyResultConstants.HASH_REAR));
        assertFalse(result.hasExtra(KeyResultConstants.REAR_IMAGE));
        JSONObject ocr = answer(result, KeyResultConstants.INFO_RESULT);
        assertEquals(5, ocr.getInt("type"));
        // isNull is true when the key is absent or holds JSON null.
        assertTrue(ocr.isNull("img_back"));
    }

    @Test
    public void advancedFaceUploadsFarNearAnd3dScan() throws Exception {
        Bundle extras = extras(SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue(), ADVANCED);
        extras.putInt(KeyIntentConstants.CHECK_LIVENESS_FACE, SDKEnum.ModeCheckLiveNessFace.STANDARD.getValue());
        launch(extras);
        // This single capture is all the test drives before it requires a finished result with
        // far, near and 3D-scan outputs.
        capture();
        Intent result = result();
        String far = result.getStringExtra(KeyResultConstants.HASH_FAR_PORTRAIT);
        assertEquals(sha256(result.getStringExtra(KeyResultConstants.PORTRAIT_FAR_IMAGE)), far);
        assertEquals(sha256(result.getStringExtra(KeyResultConstants.PORTRAIT_SCAN3D)),
                result.getStringExtra(KeyResultConstants.HASH_SCAN3D_PORTRAIT));
        JSONObject liveness = answer(result, KeyResultConstants.LIVENESS_FACE_RESULT);
        // The liveness answer names the far, near and scan3d uploads, and each must match the hash
        // extra in the result.
        assertEquals(far, liveness.getJSONObject("far_img").getString("hash"));
        assertEquals(result.getStringExtra(KeyResultConstants.HASH_NEAR_PORTRAIT), liveness.getJSONObject("near_img").getString("hash"));
        assertEquals(result.getStringExtra(KeyResultConstants.HASH_SCAN3D_PORTRAIT), liveness.getJSONObject("scan3d").getString("hash"));
        // The masked-face answer for this version is tied to the far portrait.
        assertEquals(far, answer(result, KeyResultConstants.MASKED_FACE_RESULT).getJSONObject("img").getString("hash"));
    }

    @Test
    public void camera1DeviceTakesCardsAndFaceOnCamera1() throws Exception {
        // Must run before launch so the activity chooses the Camera1 path.
        camera1Only();
        launch(extras(ID_CARD, STANDARD));
        // The steps are front, back and face, with no help screens because the watermark flag is
        // off.
        capture();
        capture();
        capture();
        Intent result = result();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("CameraFragment") instanceof Camera1Fragment);
        assertEquals(sha256(result.getStringExtra(KeyResultConstants.REAR_IMAGE)), result.getStringExtra(KeyResultConstants.HASH_REAR));
        assertEquals(sha256(result.getStringExtra(KeyResultConstants.PORTRAIT_IMAGE_FULL)), result.getStringExtra(KeyResultConstants.HASH_PORTRAIT));
    }

    @Test
    public void externalServerComparesWithTheGivenFace() throws Exception {
        // The reference hash comes from the face file through the host SDK before the activity
        // starts, and the activity is given it to compare against.
        String reference = hostSdk().getHashImage(BitmapFactory.decodeFile(face.getPath()));
        Bundle extras = extras(PASSPORT, STANDARD);
        extras.putBoolean(KeyIntentConstants.IS_USE_EXTERNAL_SERVER, true);
        // Points the activity's compare call at the test server.
        extras.putString(KeyIntentConstants.URL_COMPARE, host.baseUrl() + "/ai/v1/face/compare-general");
        extras.putString(KeyIntentConstants.HASH_IMAGE_COMPARE, reference);
        launch(extras);
        capture();
        // A passport has only two captures: the front and then the face.
        capture();
        Intent result = result();
        String portrait = result.getStringExtra(KeyResultConstants.HASH_PORTRAIT);
        String compare = hostSdk().callCompareFaceWithPortrait(reference, portrait, null, null);
        assertEquals(answer(compare).getDouble("similarity"),
                answer(result, KeyResultConstants.COMPARE_RESULT).getDouble("similarity"), 0);
    }

    /** The four answers come in on the background thread; here the OCR comes last. */
    @Test
    public void resultWaitsForTheLastOfTheFourAnswers() throws Exception {
        launch(extras(ID_CARD, STANDARD));
        // These static loaders feed answers in directly without any captures; three of the four
        // are given first.
        VnptIdentityActivity.loadCompareResult(activity);
        VnptIdentityActivity.loadMaskedFaceResult(activity);
        VnptIdentityActivity.loadLivenessFaceResult(activity);
        CameraStandIn.advance(500);
        // With the OCR answer still missing, the activity must not finish even after 500 ms.
        assertFalse(activity.isFinishing());
        // The fourth answer completes the set, and result() then expects a finished activity.
        VnptIdentityActivity.loadInfoResult(activity);
        Intent result = result();
        assertFalse(result.getStringExtra(KeyResultConstants.INFO_RESULT).isEmpty());
    }
}
