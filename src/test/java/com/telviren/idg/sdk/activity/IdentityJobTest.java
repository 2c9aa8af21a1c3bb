package com.telviren.idg.sdk.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.KeyIntentConstants;
import com.telviren.idg.sdk.utils.SDKEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import camerastandin.CameraStandIn;
import support.HostApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IdentityJobTest {
    private HostApp host;
    private VnptIdentityActivity activity;
    static long T0 = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        host = new HostApp();
        File front = host.picture("front", 1600, 1000, Color.rgb(40, 90, 60), Color.WHITE, new RectF(0.2f, 0.25f, 0.8f, 0.75f));
        File back = host.picture("back", 1600, 1000, Color.rgb(40, 90, 60), Color.LTGRAY, new RectF(0.2f, 0.25f, 0.8f, 0.75f));
        File face = host.picture("face", 1000, 1600, Color.rgb(200, 200, 220), Color.rgb(230, 180, 150), new RectF(0.3f, 0.25f, 0.7f, 0.75f));
        CameraStandIn.setPictures(front, back, face);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private String ui() {
        return activity.getSupportFragmentManager().findFragmentByTag("UIFragment") + " / " + activity.getSupportFragmentManager().findFragmentByTag("CameraFragment");
    }

    private void tap(int id) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            CameraStandIn.advance(i == 0 ? 1000 : 200);
            View view = activity.findViewById(id);
            if (view != null && view.isShown() && view.isEnabled()) {
                view.performClick();
                CameraStandIn.advance(300);
                System.out.println((System.currentTimeMillis() - T0) + " tapped " + activity.getResources().getResourceEntryName(id) + " -> " + ui());
                return;
            }
            Thread.sleep(50);
        }
        fail("no " + activity.getResources().getResourceEntryName(id) + " on " + ui());
    }

    private void launch(int documentType, int version, Bundle more) {
        Bundle extras = new Bundle();
        extras.putInt(KeyIntentConstants.DOCUMENT_TYPE, documentType);
        extras.putInt(KeyIntentConstants.VERSION_SDK, version);
        extras.putBoolean(KeyIntentConstants.IS_ENABLE_WATERMARK, true);
        if (more != null) extras.putAll(more);
        activity = Robolectric.buildActivity(VnptIdentityActivity.class, host.intent(VnptIdentityActivity.class, extras)).setup().get();
        System.out.println((System.currentTimeMillis() - T0) + " launched " + ui());
    }

    private void cardSides(boolean twoSided) throws InterruptedException {
        if (activity.findViewById(R.id.btnCapture) == null) tap(R.id.btnUnderstand);
        tap(R.id.btnCapture);
        tap(R.id.btnNext);
        CameraStandIn.nextPicture();
        if (twoSided) {
            tap(R.id.btnCapture);
            tap(R.id.btnNext);
        }
        CameraStandIn.nextPicture();
    }

    private Bundle result() throws InterruptedException {
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            CameraStandIn.advance(100);
            Thread.sleep(20);
        }
        System.out.println((System.currentTimeMillis() - T0) + " done " + ui());
        assertTrue(activity.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bundle r = shadowOf(activity).getResultIntent().getExtras();
        for (String k : r.keySet()) System.out.println(k + " = " + r.get(k));
        return r;
    }

    @Test
    public void idCardAndStandardFaceToResult() throws Exception {
        launch(SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue(), SDKEnum.VersionSDKEnum.STANDARD.getValue(), null);
        cardSides(true);
        tap(R.id.btnUnderstand);
        tap(R.id.btnCapture);
        tap(R.id.btnNext);
        Bundle r = result();
    }

    @Test
    public void camera1Standard() throws Exception {
        android.hardware.camera2.CameraManager manager = (android.hardware.camera2.CameraManager) host.app.getSystemService(android.content.Context.CAMERA_SERVICE);
        shadowOf(manager).removeCamera("0");
        shadowOf(manager).removeCamera("1");
        Bundle more = new Bundle();
        more.putBoolean(KeyIntentConstants.IS_ENABLE_WATERMARK, false);
        launch(SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue(), SDKEnum.VersionSDKEnum.STANDARD.getValue(), more);
        cardSides(true);
        tap(R.id.btnCapture);
        tap(R.id.btnNext);
        Bundle r = result();
    }

    @Test
    public void advancedFace() throws Exception {
        Bundle more = new Bundle();
        more.putBoolean(KeyIntentConstants.IS_ENABLE_WATERMARK, false);
        launch(SDKEnum.DocumentTypeEnum.PASSPORT.getValue(), SDKEnum.VersionSDKEnum.ADVANCED.getValue(), more);
        cardSides(false);
        for (int i = 0; i < 30; i++) { CameraStandIn.advance(500); System.out.println(ui()); if (activity.isFinishing()) break; }
        Bundle r = result();
    }
}
