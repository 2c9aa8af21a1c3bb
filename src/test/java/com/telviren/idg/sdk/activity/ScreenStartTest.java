package com.telviren.idg.sdk.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.EkycDialogHelper;
import com.telviren.idg.sdk.utils.KeyIntentConstants;
import com.telviren.idg.sdk.utils.SDKEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.face.fragment.HelpOvalFragment;
import camerastandin.CameraStandIn;
import ekyc.EkycFrontFragment;
import ekyc.HelpCardFragment;
import ekyc.HelpPortraitFragment;
import ekyc.QrScanFragment;
import ekyc.RearCaptureFragment;
import support.HostApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static support.HostApp.extras;

@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {
    private HostApp host;

    @Before
    public void setUp() throws Exception {
        host = new HostApp();
        CameraStandIn.setPictures(host.picture("card", 1280, 720, Color.WHITE, Color.LTGRAY, new RectF(0.2f, 0.25f, 0.8f, 0.75f)));
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Fragment start(Class<? extends BaseEkycActivity> screen, Bundle extras) {
        BaseEkycActivity activity = host.start(screen, extras).get();
        CameraStandIn.advance(500);
        assertFalse(activity.isFinishing());
        return activity.getSupportFragmentManager().findFragmentById(R.id.uiContainer);
    }

    @Test
    public void frontStartsOnCardHelp() {
        assertTrue(start(VnptFrontActivity.class, extras(KeyIntentConstants.IS_SHOW_TUTORIAL, true)) instanceof HelpCardFragment);
    }

    @Test
    public void rearStartsOnCapture() {
        assertTrue(start(VnptRearActivity.class, null) instanceof RearCaptureFragment);
    }

    @Test
    public void ocrOfChipCardWithLivenessStartsOnQr() {
        assertTrue(start(VnptOcrActivity.class, extras(
                KeyIntentConstants.DOCUMENT_TYPE, SDKEnum.DocumentTypeEnum.IDENTITY_CARD_CHIP.getValue(),
                KeyIntentConstants.IS_CHECK_LIVENESS_CARD, true)) instanceof QrScanFragment);
    }

    @Test
    public void standardPortraitStartsOnFaceHelp() {
        assertTrue(start(VnptPortraitActivity.class, extras(
                KeyIntentConstants.VERSION_SDK, SDKEnum.VersionSDKEnum.STANDARD.getValue(),
                KeyIntentConstants.IS_ENABLE_WATERMARK, true)) instanceof HelpPortraitFragment);
    }

    @Test
    public void advancedPortraitStartsOnOvalHelp() {
        assertTrue(start(VnptPortraitActivity.class, extras(
                KeyIntentConstants.VERSION_SDK, SDKEnum.VersionSDKEnum.ADVANCED.getValue(),
                KeyIntentConstants.MODE_HELP_OVAL, SDKEnum.ModelHelpOvalEnum.HELP_V2.getValue(),
                KeyIntentConstants.IS_ENABLE_WATERMARK, true)) instanceof HelpOvalFragment);
    }

    @Test
    public void identityStartsOnFrontCapture() {
        assertTrue(start(VnptIdentityActivity.class, null) instanceof EkycFrontFragment);
    }

    /** The system's answer to the screen's camera request: refused, asked again or not. */
    private ShadowActivity.PermissionsRequest refuse(Activity activity, boolean askAgain) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, askAgain);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, answer);
        CameraStandIn.advance(0);
        EkycDialogHelper.currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CameraStandIn.advance(0);
        return asked;
    }

    @Test
    public void refusedCameraIsAskedAgain() {
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        VnptRearActivity activity = host.start(VnptRearActivity.class, null).get();
        ShadowActivity.PermissionsRequest asked = refuse(activity, true);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(asked, again);
        assertEquals(asked.requestCode, again.requestCode);
    }

    @Test
    public void cameraRefusedForGoodOffersSettings() {
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        VnptPortraitActivity activity = host.start(VnptPortraitActivity.class, null).get();
        refuse(activity, false);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
    }
}
