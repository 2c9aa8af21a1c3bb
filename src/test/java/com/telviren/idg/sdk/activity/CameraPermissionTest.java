/*
 * Tests the screens' answer to a refused camera permission. refuse feeds a denial to the screen's
 * permission request and presses the positive button of the dialog that follows. It also sets
 * whether the system would still show a rationale. On the rear screen, when a rationale can still
 * be shown, the screen asks again with the same request code. On the portrait screen, when asking
 * again is no longer possible, it opens the app's settings page.
 */
package com.telviren.idg.sdk.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.RectF;
import android.provider.Settings;

import com.telviren.idg.sdk.utils.EkycDialogHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import camerastandin.CameraStandIn;
import support.HostApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraPermissionTest {
    private HostApp host;

    @Before
    public void setUp() throws Exception {
        host = new HostApp();
        // A 1280x720 picture with a card region, so the camera has something to deliver once it
        // opens.
        CameraStandIn.setPictures(host.picture("card", 1280, 720, Color.WHITE, Color.LTGRAY, new RectF(0.2f, 0.25f, 0.8f, 0.75f)));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The system's answer to the screen's camera request: refused, asked again or not. */
    private ShadowActivity.PermissionsRequest refuse(Activity activity, boolean askAgain) {
        // The request the screen made on start, captured before the denial is delivered.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The rationale flag decides the screen's branch: true leads to asking again, false leads
        // to offering the settings page.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, askAgain);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED});
        // The permission request shows up as the next started activity. receiveResult hands the
        // denied answer back to the screen through that request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, answer);
        CameraStandIn.advance(0);
        // The refusal dialog must be showing by this point, so the advance above runs first.
        EkycDialogHelper.currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CameraStandIn.advance(0);
        return asked;
    }

    @Test
    public void refusedCameraIsAskedAgain() {
        // Denying the permission up front makes the screen request it on launch.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        VnptRearActivity activity = host.start(VnptRearActivity.class, null).get();
        ShadowActivity.PermissionsRequest asked = refuse(activity, true);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // A second, separate request must follow, carrying the first request's code.
        assertNotSame(asked, again);
        assertEquals(asked.requestCode, again.requestCode);
    }

    @Test
    public void cameraRefusedForGoodOffersSettings() {
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        VnptPortraitActivity activity = host.start(VnptPortraitActivity.class, null).get();
        refuse(activity, false);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The intent opens this app's details page, addressed by a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
    }
}
