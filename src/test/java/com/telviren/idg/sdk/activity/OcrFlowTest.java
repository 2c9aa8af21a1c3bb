package com.telviren.idg.sdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.KeyIntentConstants;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.utils.SdkConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import camerastandin.CameraStandIn;
import support.HostApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static support.HostApp.extras;
import static support.HostApp.result;

@RunWith(RobolectricTestRunner.class)
public class OcrFlowTest {
    /**
     * Text the QR screen accepts; the shorter three-field text in
     * wrongQrFormatWarnsAndScanningGoesOn gets the invalid-format warning instead.
     */
    private static final String CHIP_CODE = "001099012345|012345678|Nguyen Van A|01011999|Nam|Ha Noi|01012021";

    private HostApp host;
    private File front, back;

    @Before
    public void setUp() throws Exception {
        host = new HostApp();
        // Cleared because wrongQrFormatWarnsAndScanningGoesOn asserts the value both before and
        // after the accept.
        SdkConfig.challengeCode = "";
        // Card-shaped 1280 x 960 pictures that differ only in inner colour, so front and back hash
        // differently.
        front = host.picture("front", 1280, 960, Color.DKGRAY, Color.WHITE, new RectF(0.2f, 0.3f, 0.8f, 0.7f));
        back = host.picture("back", 1280, 960, Color.DKGRAY, Color.LTGRAY, new RectF(0.2f, 0.3f, 0.8f, 0.7f));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** A QR code of this text, black on white, as the camera would see it on the card. */
    private File qrPicture(String name, String text) throws Exception {
        // The 480 x 480 code matrix is drawn at (240, 400) on a 960 x 1280 page, so it spans x 240
        // to 719 and y 400 to 879, centred since (960 - 480) / 2 = 240 and (1280 - 480) / 2 = 400.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480);
        Bitmap bitmap = Bitmap.createBitmap(960, 1280, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Only set modules are painted; everything else stays white from eraseColor.
                if (matrix.get(x, y)) bitmap.setPixel(240 + x, 400 + y, Color.BLACK);
            }
        }
        File file = new File(host.app.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the scanner decodes exactly the drawn pixels, and the quality
            // value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private VnptOcrActivity launch(int documentType, boolean help, Bundle extras) {
        // The help argument is passed as IS_ENABLE_WATERMARK, which puts the help screen in front
        // of the first capture.
        Bundle all = extras(KeyIntentConstants.DOCUMENT_TYPE, documentType, KeyIntentConstants.IS_ENABLE_WATERMARK, help);
        // The caller's extras go in last and override any key given above.
        if (extras != null) all.putAll(extras);
        return host.launch(VnptOcrActivity.class, all);
    }

    private static void tap(View root, int id) {
        View view = root.findViewById(id);
        // Checks only once, with no polling, so the view must already be on screen; the 1000 ms
        // advance after every tap is what lets the next screen appear.
        assertTrue(view != null && view.isShown());
        view.performClick();
        CameraStandIn.advance(1000);
    }

    /** Capture, then next, for each side the camera sees in turn. */
    private static void captureSides(VnptOcrActivity activity, int sides) {
        for (int i = 0; i < sides; i++) {
            // Moves to the next picture before every side after the first; the first side uses
            // whichever picture is current.
            if (i > 0) CameraStandIn.nextPicture();
            tap(activity.getWindow().getDecorView(), R.id.btnCapture);
            tap(activity.getWindow().getDecorView(), R.id.btnNext);
        }
    }

    /** Waits for the QR screen's dialog (the scan runs on the scanner's camera thread). */
    private static AlertDialog qrDialog(AlertDialog previous) {
        for (int i = 0; i < 50; i++) {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // Skipping previous keeps a dialog that is still showing from being returned again as
            // the new one.
            if (dialog != null && dialog != previous && dialog.isShowing()) return dialog;
            CameraStandIn.advance(100);
        }
        throw new AssertionError("no QR dialog");
    }

    private static String content(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tvContent)).getText().toString();
    }

    @Test
    public void twoSidedCardFromHelpToResult() throws Exception {
        CameraStandIn.setPictures(front, back);
        // help is true, so the flow opens on the help screen.
        VnptOcrActivity activity = launch(SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue(), true, null);
        tap(activity.getWindow().getDecorView(), R.id.btnUnderstand);
        captureSides(activity, 2);
        Intent result = result(activity);
        String frontHash = result.getStringExtra("HASH_FRONT"), rearHash = result.getStringExtra("HASH_REAR");
        // Both hashes must be present and must differ from each other.
        assertFalse(frontHash.isEmpty() || rearHash.isEmpty() || frontHash.equals(rearHash));
        assertTrue(result.getStringExtra("INFO_RESULT").contains(frontHash));
        assertTrue(result.getStringExtra("INFO_RESULT").contains(rearHash));
        assertTrue(new File(result.getStringExtra("REAR_IMAGE_FULL")).isFile());
        assertEquals("Done", result.getStringExtra("LAST_STEP"));
        // A plain identity card has no QR step, so no QR result is returned.
        assertNull(result.getStringExtra("QR_CODE_RESULT"));
    }

    /** With OCR recording the checked pictures go on, and the side's preview shown meanwhile still draws. */
    @Test
    public void recordingOcrKeepsEachSidesPreviewDrawable() throws Exception {
        CameraStandIn.setPictures(front, back);
        Bundle extras = extras(KeyIntentConstants.IS_ENABLE_RECORDING_OCR, true);
        VnptOcrActivity activity = launch(SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue(), false, extras);
        View screen = activity.getWindow().getDecorView();
        for (int side = 0; side < 2; side++) {
            if (side > 0) CameraStandIn.nextPicture();
            tap(screen, R.id.btnCapture);
            // Next is clicked without tap's 1000 ms wait, so the draw below happens while the
            // side's preview is still on screen.
            screen.findViewById(R.id.btnNext).performClick();
            CameraStandIn.advance(0);
            // Draws the whole window into a full-size bitmap, so the test fails if the preview
            // shown at that moment can no longer be drawn.
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            CameraStandIn.advance(1000);
        }
        Intent result = result(activity);
        assertTrue(result.getStringExtra("INFO_RESULT").contains(result.getStringExtra("HASH_REAR")));
        assertFalse(result.getStringExtra("TOKEN_WATERMARK_RESULT").isEmpty());
    }

    @Test
    public void chipCardThroughAcceptedQrCodeToResult() throws Exception {
        // The QR picture comes first for the scan screen, followed by the front and the back.
        CameraStandIn.setPictures(qrPicture("qr", CHIP_CODE), front, back);
        Bundle extras = extras(KeyIntentConstants.IS_CHECK_LIVENESS_CARD, true, KeyIntentConstants.IS_SHOW_SWITCH_CAMERA, true);
        VnptOcrActivity activity = launch(SDKEnum.DocumentTypeEnum.IDENTITY_CARD_CHIP.getValue(), true, extras);
        tap(activity.getWindow().getDecorView(), R.id.btnUnderstand);
        // The first dialog shows the decoded text for the user to accept.
        AlertDialog dialog = qrDialog(null);
        assertEquals(CHIP_CODE, content(dialog));
        // Moves to the front picture before accepting, so the capture screen opens on it.
        CameraStandIn.nextPicture();
        tap(dialog.getWindow().getDecorView(), R.id.btnAccept);
        captureSides(activity, 2);
        Intent result = result(activity);
        assertEquals(CHIP_CODE, result.getStringExtra("QR_CODE_RESULT"));
        assertTrue(result.getStringExtra("INFO_RESULT").contains(result.getStringExtra("HASH_REAR")));
        assertTrue(result.getStringExtra("LIVENESS_CARD_FRONT_RESULT").contains(result.getStringExtra("HASH_FRONT")));
        // Card liveness is enabled, so there is a rear liveness answer tied to the rear hash.
        assertTrue(result.getStringExtra("LIVENESS_CARD_REAR_RESULT").contains(result.getStringExtra("HASH_REAR")));
        assertEquals("Done", result.getStringExtra("LAST_STEP"));
    }

    @Test
    public void passportEndsAfterTheFront() throws Exception {
        CameraStandIn.setPictures(front);
        VnptOcrActivity activity = launch(SDKEnum.DocumentTypeEnum.PASSPORT.getValue(), false, null);
        captureSides(activity, 1);
        Intent result = result(activity);
        assertFalse(result.getStringExtra("HASH_FRONT").isEmpty());
        assertFalse(result.hasExtra("HASH_REAR"));
        assertEquals("Done", result.getStringExtra("LAST_STEP"));
    }

    @Test
    public void wrongQrFormatWarnsAndScanningGoesOn() throws Exception {
        // The rejected text comes first, then the accepted code.
        CameraStandIn.setPictures(qrPicture("wrong", "001099012345|Nguyen Van A|01012021"), qrPicture("qr", CHIP_CODE));
        Bundle extras = extras(KeyIntentConstants.IS_CHECK_LIVENESS_CARD, true);
        VnptOcrActivity activity = launch(SDKEnum.DocumentTypeEnum.IDENTITY_CARD_CHIP.getValue(), false, extras);
        AlertDialog warning = qrDialog(null);
        assertEquals(activity.getString(R.string.ekyc_qrcode_invalid), content(warning));
        // A rejected scan leaves the challenge code untouched.
        assertEquals("", SdkConfig.challengeCode);
        // Scanning goes on under the warning: the card's own code is read, and dropped until accepted.
        CameraStandIn.nextPicture();
        CameraStandIn.advance(1000);
        // The scanner has read the good code while the warning is still up, but it is held only in
        // lastResult.
        assertEquals(CHIP_CODE, activity.qrScanFragment.lastResult);
        tap(warning.getWindow().getDecorView(), R.id.btnAccept);
        // Accepting the warning brings up a new dialog with the held code; passing warning makes
        // qrDialog skip the old one.
        assertEquals(CHIP_CODE, content(qrDialog(warning)));
        // The challenge code is set only once the scanned code is shown after the warning.
        assertEquals(CHIP_CODE, SdkConfig.challengeCode);
        // The activity keeps running and waits for that code to be accepted.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusingConsentEndsWithLastStep() throws Exception {
        CameraStandIn.setPictures(front);
        Bundle extras = extras(KeyIntentConstants.IS_COMPARE_FACES, true);
        VnptOcrActivity activity = launch(SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue(), false, extras);
        // With face compare on, the consent dialog is the one showing right after launch.
        AlertDialog consent = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.tv_allow_collect_ocr), shadowOf(consent).getMessage().toString());
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent result = result(activity);
        // Refusal ends the flow at the front-capture step without any image.
        assertEquals("Capture_Front", result.getStringExtra("LAST_STEP"));
        assertFalse(result.hasExtra("HASH_FRONT"));
    }
}
