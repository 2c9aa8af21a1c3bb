/*
 * End-to-end tests of the front and back card screens. Each test launches a screen with intent
 * extras, taps through capture and confirm, and reads the result Intent. Reported hashes are
 * checked against the saved images, and server answers are checked against those hashes. Other
 * cases cover repeat on Camera1, the retry dialog in basic validation, a timeout reported as a
 * network problem, the exit confirmation, and how the guide texts and the scanner crop area
 * behave. setUp queues two pictures of a card filling the scanner frame, with distinct colours.
 */
package com.telviren.idg.sdk.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.KeyIntentConstants;
import com.telviren.idg.sdk.utils.KeyResultConstants;
import com.telviren.idg.sdk.widget.BasicGuideText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.ServerSocket;

import camerastandin.CameraStandIn;
import ekyc.CameraFragment;
import support.HostApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static support.HostApp.answer;
import static support.HostApp.camera1Only;
import static support.HostApp.result;
import static support.HostApp.sha256;
import static support.HostApp.tap;

/** Jobs 1 and 2: the front of a document and the back of a card, from launch to result. */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {
    private HostApp host;
    private File card, otherCard;

    @Before
    public void setUp() throws Exception {
        host = new HostApp();
        // A card held upright in front of the camera, where the screen's scanner frame is.
        card = host.picture("card", 720, 1280, Color.rgb(40, 90, 40), Color.rgb(230, 230, 220), new RectF(0.15f, 0.26f, 0.85f, 0.5f));
        // Its background has a blue of 110, against 40 in the first picture. The repeat test uses
        // this to tell which capture was uploaded.
        otherCard = host.picture("other", 720, 1280, Color.rgb(60, 60, 110), Color.rgb(240, 220, 200), new RectF(0.15f, 0.26f, 0.85f, 0.5f));
        CameraStandIn.setPictures(card, otherCard);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Document type, tutorial and card liveness check are the extras most tests vary. Individual
     * tests add other keys on top.
     */
    private static Bundle extras(int documentType, boolean help, boolean livenessCard) {
        Bundle extras = new Bundle();
        extras.putInt(KeyIntentConstants.DOCUMENT_TYPE, documentType);
        extras.putBoolean(KeyIntentConstants.IS_SHOW_TUTORIAL, help);
        extras.putBoolean(KeyIntentConstants.IS_CHECK_LIVENESS_CARD, livenessCard);
        return extras;
    }

    @Test
    public void frontOfADocumentFromLaunchToResult() throws Exception {
        // With the tutorial on, btnUnderstand must be tapped before capture is possible.
        VnptFrontActivity activity = host.launch(VnptFrontActivity.class, extras(1, true, true));
        tap(activity, R.id.btnUnderstand);
        tap(activity, R.id.btnCapture);
        tap(activity, R.id.btnNext);
        Intent result = result(activity);
        String hash = result.getStringExtra(KeyResultConstants.HASH_FRONT);
        // The reported hash must be the sha256 of the saved front image, and the full frame must
        // exist as a file.
        assertEquals(sha256(result.getStringExtra(KeyResultConstants.FRONT_IMAGE)), hash);
        assertTrue(new File(result.getStringExtra(KeyResultConstants.FRONT_IMAGE_FULL)).isFile());
        JSONObject ocr = answer(result, KeyResultConstants.INFO_RESULT);
        // OCR and card liveness both received the same upload, identified by its hash.
        assertEquals(hash, ocr.getJSONObject("img_front").getString("hash"));
        assertEquals(-1, ocr.getInt("type"));
        assertEquals(hash, answer(result, KeyResultConstants.LIVENESS_CARD_FRONT_RESULT).getJSONObject("img").getString("hash"));
        // A clean run ends at "Done" with no network problem.
        assertEquals("Done", result.getStringExtra(KeyResultConstants.LAST_STEP));
        assertNull(result.getStringExtra(KeyResultConstants.NETWORK_PROBLEM));
    }

    /** With IS_SHOW_REQUIRED_PERMISSION_DECREE the full frame is uploaded, with the card's margins as crop_param. */
    @Test
    public void cropParamGoesWithTheFullFrameOnly() throws Exception {
        // Both settings run in one test, each on a freshly launched screen.
        for (boolean fullFrame : new boolean[]{true, false}) {
            Bundle extras = extras(1, false, false);
            extras.putBoolean(KeyIntentConstants.IS_SHOW_REQUIRED_PERMISSION_DECREE, fullFrame);
            VnptFrontActivity activity = host.launch(VnptFrontActivity.class, extras);
            tap(activity, R.id.btnCapture);
            tap(activity, R.id.btnNext);
            Intent result = result(activity);
            String cropParam = answer(result, KeyResultConstants.INFO_RESULT).getString("crop_param");
            // With the full frame, the crop_param the server saw equals the CROP_PARAM extra.
            // Without it, the crop_param is empty. In neither case may it be "0.0,0.0".
            assertEquals(fullFrame ? result.getStringExtra(KeyResultConstants.CROP_PARAM) : "", cropParam);
            assertNotEquals("0.0,0.0", cropParam);
        }
    }

    /** The part of the picture checked for the card stays put when the capture button hides. */
    @Test
    public void frontFrameStaysWhereItIsWithoutTheCaptureButton() {
        VnptFrontActivity activity = host.launch(VnptFrontActivity.class, extras(1, false, false));
        // A copy is taken so that a rect changed in place would still fail the comparison below.
        Rect withButton = new Rect(CameraFragment.cropArea);
        activity.findViewById(R.id.btnCapture).setVisibility(View.GONE);
        // The advance gives the hidden button's layout pass time to run before the area is read
        // again.
        CameraStandIn.advance(100);
        assertEquals(withButton, CameraFragment.cropArea);
    }

    /** The front's guide texts: each attribute a layout gives is applied, one missing keeps the default. */
    @Test
    public void guideTextAppliesTheAttributesItIsGiven() {
        AttributeSet colourOnly = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textColor, "#ff0000").build();
        BasicGuideText guide = new BasicGuideText(host.app, colourOnly);
        // The colour given is applied, and the size falls back to a positive default.
        assertEquals(Color.RED, guide.textView.getCurrentTextColor());
        assertTrue(guide.textView.getTextSize() > 0);

        AttributeSet noFont = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "@string/ekyc_choose_repeat")
                .addAttribute(android.R.attr.textColor, "#ff0000").build();
        guide = new BasicGuideText(host.app, noFont);
        // A text attribute holding a resource reference is resolved to that string.
        assertEquals(host.app.getString(R.string.ekyc_choose_repeat), guide.textView.getText().toString());
        assertEquals(Color.RED, guide.textView.getCurrentTextColor());
    }

    @Test
    public void backOfACardFromLaunchToResult() throws Exception {
        VnptRearActivity activity = host.launch(VnptRearActivity.class, extras(1, false, true));
        tap(activity, R.id.btnCapture);
        tap(activity, R.id.btnNext);
        Intent result = result(activity);
        String hash = result.getStringExtra(KeyResultConstants.HASH_REAR);
        assertEquals(sha256(result.getStringExtra(KeyResultConstants.REAR_IMAGE)), hash);
        assertTrue(new File(result.getStringExtra(KeyResultConstants.REAR_IMAGE_FULL)).isFile());
        assertEquals(hash, answer(result, KeyResultConstants.LIVENESS_CARD_REAR_RESULT).getJSONObject("img").getString("hash"));
    }

    @Test
    public void frontOnCamera1WithRepeat() throws Exception {
        // Camera1 is forced so the other capture path is exercised.
        camera1Only();
        // Document type 2 here; the OCR answer must report type 5.
        VnptFrontActivity activity = host.launch(VnptFrontActivity.class, extras(2, false, false));
        tap(activity, R.id.btnCapture);
        tap(activity, R.id.btnRepeat);
        // The second capture takes otherCard.
        CameraStandIn.nextPicture();
        tap(activity, R.id.btnCapture);
        tap(activity, R.id.btnNext);
        Intent result = result(activity);
        String hash = result.getStringExtra(KeyResultConstants.HASH_FRONT);
        assertEquals(sha256(result.getStringExtra(KeyResultConstants.FRONT_IMAGE)), hash);
        assertEquals(5, answer(result, KeyResultConstants.INFO_RESULT).getInt("type"));
        // The picture uploaded is the one taken after repeat.
        Bitmap uploaded = BitmapFactory.decodeFile(result.getStringExtra(KeyResultConstants.FRONT_IMAGE));
        // A blue of 110 ± 12 matches otherCard's background (rgb 60, 60, 110). The first card's
        // background has a blue of 40, so it would fail this check.
        assertEquals(110, Color.blue(uploaded.getPixel(2, 2)), 12);
    }

    @Test
    public void backOnCamera1() throws Exception {
        camera1Only();
        VnptRearActivity activity = host.launch(VnptRearActivity.class, extras(1, false, false));
        tap(activity, R.id.btnCapture);
        tap(activity, R.id.btnNext);
        Intent result = result(activity);
        assertEquals(sha256(result.getStringExtra(KeyResultConstants.REAR_IMAGE)), result.getStringExtra(KeyResultConstants.HASH_REAR));
    }

    @Test
    public void rejectedCardInBasicModeShowsTheRetryDialog() throws Exception {
        // A grey blank with no card comes first and is rejected, then the card comes up.
        CameraStandIn.setPictures(host.picture("blank", 720, 1280, Color.GRAY, 0, null), card);
        Bundle extras = extras(1, false, false);
        // Validation type 1 selects the basic mode named in the test.
        extras.putInt(KeyIntentConstants.TYPE_VALIDATE_DOCUMENT, 1);
        VnptFrontActivity activity = host.launch(VnptFrontActivity.class, extras);
        tap(activity, R.id.btnCapture);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.ekyc_retry_capture), shadowOf(dialog).getMessage().toString());
        // After retry each capture is checked again: the blank is rejected again, then the card passes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tap(activity, R.id.btnCapture);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != dialog && again.isShowing());
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CameraStandIn.nextPicture();
        CameraStandIn.advance(500);
        tap(activity, R.id.btnCapture);
        // The card passes, so no new dialog appears and the list button shows.
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnList).getVisibility());
    }

    @Test
    public void aTimeoutIsReportedAsNetworkProblem() throws Exception {
        // The silent socket never answers, so with a timeout of 1 the upload times out.
        try (ServerSocket silent = new ServerSocket(0)) {
            Bundle extras = extras(1, false, true);
            extras.putString(KeyIntentConstants.CHANGE_BASE_URL, "http://127.0.0.1:" + silent.getLocalPort());
            extras.putInt(KeyIntentConstants.TIMEOUT_CALL_API, 1);
            VnptFrontActivity activity = host.launch(VnptFrontActivity.class, extras);
            tap(activity, R.id.btnCapture);
            tap(activity, R.id.btnNext);
            Intent result = result(activity);
            assertEquals("timeout", result.getStringExtra(KeyResultConstants.NETWORK_PROBLEM));
            // After the timeout, the front hash is empty rather than absent.
            assertEquals("", result.getStringExtra(KeyResultConstants.HASH_FRONT));
        }
    }

    @Test
    public void backAsksForConfirmationThenEndsWithTheLastStep() throws Exception {
        VnptRearActivity activity = host.launch(VnptRearActivity.class, extras(1, false, false));
        activity.onBackPressed();
        CameraStandIn.advance(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ekyc_confirm_exit), shadowOf(dialog).getMessage().toString());
        // The negative button keeps the screen open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        CameraStandIn.advance(100);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        CameraStandIn.advance(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the exit reports the step it was left at, "Capture_Back".
        assertEquals("Capture_Back", result(activity).getStringExtra(KeyResultConstants.LAST_STEP));
    }
}
