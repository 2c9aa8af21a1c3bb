/*
 * Runs a portrait capture step: it asks for the camera, then picks a help fragment, a UI fragment
 * and a capture fragment from SdkConfig.sdkVersion, helpOvalMode, isEnableWatermark and Camera2
 * support, and places them in uiContainer and cameraContainer under the tags "UIFragment" and
 * "CameraFragment". The capture callbacks are onCapturesConfirmed for STANDARD and onResult for
 * ADVANCED. Each queues image uploads and face checks on backgroundHandler and ends in
 * returnResult, which packs the results into the activity result and finishes. The networkTimeout
 * field is shared across those queued steps: once it is set, later checks are skipped and the
 * result reports "timeout". Touch, sensor, connectivity and lifecycle events are appended as lines
 * to SdkConfig.logBuffer, and onPause writes that buffer to a private file.
 */
package com.telviren.idg.sdk.activity;

import ai.icenter.face3d.native_lib.Utils;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.utils.SdkConfig;
import com.telviren.idg.sdk.utils.EkycDialogHelper;

import ekyc.BaseFragment;
import ekyc.Camera1Fragment;
import ekyc.CaptureFragment;
import ekyc.HelpPortraitFragment;
import ekyc.PortraitFragment;

import app.face.callback.CancelListener;
import app.face.callback.FinishListener;
import app.face.fragment.FaceCaptureFragment;
import app.face.fragment.HelpOvalFragment;
import app.face.fragment.HelpVideoOvalFragment;
import app.face.fragment.CaptureController;
import app.face.fragment.OvalFarFragment;

import sdk.callback.StatusCallback;
import sdk.callback.StringCallback;
import sdk.callback.TripleResultCallback;

import app.api.ApiClient;

import util.DeviceUtils;
import util.ImageStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

public class VnptPortraitActivity extends BaseEkycActivity implements
        PortraitFragment.PortraitCallback,
        CancelListener,
        FinishListener,
        StatusCallback,
        TripleResultCallback,
        StringCallback,
        HelpVideoOvalFragment.GuideCallback,
        HelpOvalFragment.UnderstandCallback
{

    public static final int dummyIndex = 0;
    public FragmentManager fragmentManager;
    /**
     * Only the camera is requested, and the code reads it as requiredPermissions[0] both before
     * asking and when checking the grant.
     */
    public String[] requiredPermissions = new String[]{Manifest.permission.CAMERA};

    /**
     * Looked up once in initViews; onResume registers sensorListener for each non-null sensor, and
     * onPause unregisters it.
     */
    public SensorManager sensorManager;
    public Sensor accelerometer;
    /**
     * getDefaultSensor returns null when the device lacks that sensor type, which is why onResume
     * checks each one before registering.
     */
    public Sensor gyroscope, proximitySensor, lightSensor, rotationVectorSensor;

    public FrameLayout uiLayout;

    /**
     * Result strings start empty, so a check that is skipped, or that fails with an exception,
     * puts "" into the returned intent rather than leaving the extra out.
     */
    public String compareResult = "";
    public String livenessResult = "";
    /**
     * Set by a failed upload or check on the background queue and read by every later load method.
     * While true, those methods make no further calls. returnResult reports it as "timeout" and
     * clears it.
     */
    public boolean networkTimeout = false;
    public String portraitHash = "";
    /**
     * The three ADVANCED hashes are set to null instead of uploaded when SdkConfig.isEnableScanQr
     * is on, and returnResult adds a hash extra only when DeviceUtils.isEmpty says it has content.
     */
    public String nearPortraitHash = "";
    public String farPortraitHash = "";
    public String scan3dPortraitHash = "";
    public String maskedFaceResult = "";

    /**
     * Guards requestFaceCollection so the consent dialog is shown at most once per activity
     * instance, even though refreshFragments and the permission callback call it again.
     */
    public boolean permissionRequested = false;

    @Override
    public int getLayoutId() {
        return R.layout.activity_vnpt_identity;
    }

    @Override
    public void initViews() {
        // If the camera is not yet granted, a rationale dialog or the system prompt is shown, but
        // the fragment setup below still runs right away. The grant is picked up later in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, requiredPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, requiredPermissions[0])) {
                EkycDialogHelper.showConfirmDialog(this,
                        getResources().getString(R.string.title_request_permission),
                        getResources().getString(R.string.request_permission),
                        new PortraitActivityPermissionListener(this));
            } else {
                // 20190 is the request code that onRequestPermissionsResult matches before it
                // handles the answer.
                ActivityCompat.requestPermissions(this, requiredPermissions, 20190);
            }
        }

        uiLayout = findViewById(R.id.uiContainer);

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The help fragment is built first for every mode so later calls such as
        // onSupportRequested and restartCapture have an instance to show. Any sdkVersion other
        // than STANDARD or ADVANCED builds none.
        if (SdkConfig.sdkVersion == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
            HelpPortraitFragment helpFragment = new HelpPortraitFragment();
            helpFragment.setArguments(new Bundle());
            helpPortraitFragment = helpFragment;
            helpFragment.guideListener = this;
        } else if (SdkConfig.sdkVersion == SDKEnum.VersionSDKEnum.ADVANCED.getValue()) {
            // HELP_V1 and DEFAULT share the video help; only HELP_V2 uses HelpOvalFragment. A
            // helpOvalMode outside these three leaves both help fields unset.
            if (SdkConfig.helpOvalMode == SDKEnum.ModelHelpOvalEnum.HELP_V1.getValue() ||
                    SdkConfig.helpOvalMode == SDKEnum.ModelHelpOvalEnum.DEFAULT.getValue()) {
                HelpVideoOvalFragment helpVideoFragment = new HelpVideoOvalFragment();
                helpVideoFragment.setArguments(new Bundle());
                helpVideoOvalFragment = helpVideoFragment;
                helpVideoFragment.callback = this;
            } else if (SdkConfig.helpOvalMode == SDKEnum.ModelHelpOvalEnum.HELP_V2.getValue()) {
                HelpOvalFragment helpOvalFragment = new HelpOvalFragment();
                helpOvalFragment.setArguments(new Bundle());
                this.helpOvalFragment = helpOvalFragment;
                helpOvalFragment.callback = this;
            }
        }

        // Any version other than STANDARD gets the oval flow, so ovalFarFragment is created even
        // for an unknown sdkVersion.
        if (SdkConfig.sdkVersion == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
            PortraitFragment portraitFragment = new PortraitFragment();
            portraitFragment.setArguments(new Bundle());
            this.portraitFragment = portraitFragment;
            portraitFragment.callback = this;
            portraitFragment.cameraSwitchListener = this;
        } else {
            ovalFarFragment = OvalFarFragment.newInstance();
            ovalFarFragment.listener = this;
        }

        // The capture implementation depends on both the SDK version and whether Camera2 is
        // available. For example, ADVANCED on a device without Camera2 ends up with
        // faceCaptureFragment, and captureController stays null.
        if (SdkConfig.sdkVersion == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
            if (DeviceUtils.isCamera2Supported()) {
                CaptureFragment captureFragment = new CaptureFragment();
                captureFragment.setArguments(new Bundle());
                this.captureFragment = captureFragment;
            } else {
                camera1Fragment = new Camera1Fragment();
            }
        } else if (SdkConfig.sdkVersion == SDKEnum.VersionSDKEnum.ADVANCED.getValue()) {
            if (DeviceUtils.isCamera2Supported()) {
                captureController = CaptureController.newInstance();
                // captureController reports state, results and camera errors back to this
                // activity, which implements the matching callbacks (onStatus, onResult, onMessage
                // and so on).
                captureController.stateListener = this;
                captureController.resultListener = this;
                captureController.cameraErrorListener = this;
            } else {
                faceCaptureFragment = FaceCaptureFragment.newInstance();
                faceCaptureFragment.stateListener = this;
                faceCaptureFragment.resultListener = this;
            }
        }

        // STANDARD always attaches its camera fragment here. ADVANCED with a watermark attaches
        // none, so its camera only appears when refreshFragments runs after the help screen.
        if (SdkConfig.sdkVersion == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
            if (DeviceUtils.isCamera2Supported()) {
                transaction.add(R.id.cameraContainer, captureFragment, "CameraFragment");
            } else {
                transaction.add(R.id.cameraContainer, camera1Fragment, "CameraFragment");
            }
        } else if (SdkConfig.sdkVersion == SDKEnum.VersionSDKEnum.ADVANCED.getValue() && !SdkConfig.isEnableWatermark) {
            if (DeviceUtils.isCamera2Supported()) {
                transaction.add(R.id.cameraContainer, captureController, "CameraFragment");
            } else {
                transaction.add(R.id.cameraContainer, faceCaptureFragment, "CameraFragment");
            }
        }

        // With a watermark, the help fragment is shown first, and consent is asked later through
        // refreshFragments. Without one, the capture UI goes straight in and consent is requested
        // now.
        if (SdkConfig.isEnableWatermark) {
            if (SdkConfig.sdkVersion == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
                transaction.add(R.id.uiContainer, helpPortraitFragment, "UIFragment");
            } else if (SdkConfig.sdkVersion == SDKEnum.VersionSDKEnum.ADVANCED.getValue()) {
                if (SdkConfig.helpOvalMode == SDKEnum.ModelHelpOvalEnum.HELP_V1.getValue() ||
                        SdkConfig.helpOvalMode == SDKEnum.ModelHelpOvalEnum.DEFAULT.getValue()) {
                    transaction.add(R.id.uiContainer, helpVideoOvalFragment, "UIFragment");
                } else if (SdkConfig.helpOvalMode == SDKEnum.ModelHelpOvalEnum.HELP_V2.getValue()) {
                    transaction.add(R.id.uiContainer, helpOvalFragment, "UIFragment");
                }
            }
        } else {
            if (SdkConfig.sdkVersion == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
                transaction.add(R.id.uiContainer, portraitFragment, "UIFragment");
            } else if (SdkConfig.sdkVersion == SDKEnum.VersionSDKEnum.ADVANCED.getValue()) {
                transaction.add(R.id.uiContainer, ovalFarFragment, "UIFragment");
            }
            // requestFaceCollection does nothing until the camera is granted; if the prompt is
            // still open, onRequestPermissionsResult calls it again after the grant.
            requestFaceCollection();
        }

        // commitAllowingStateLoss lets the transaction go through even if the activity state has
        // already been saved, at the price of the change being lost on restore.
        transaction.commitAllowingStateLoss();

        // Sensor lookup failures are printed and ignored. The fields then stay null, and onResume
        // skips them.
        try {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiClient.resetState();
        // Every touch on uiContainer is logged through touchListener.
        uiLayout.setOnTouchListener(touchListener);
    }

    /**
     * Asks for face collection consent only when the camera is granted and
     * SdkConfig.isCompareFaces is set. Declining ends the flow through finishWithResult. Accepting
     * enables detection on captureController when one exists.
     */
    public final void requestFaceCollection() {
        // All three conditions must hold. Camera not granted, face comparison off, or the dialog
        // already shown: each skips the dialog silently.
        if (ContextCompat.checkSelfPermission(this, requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED && SdkConfig.isCompareFaces && !permissionRequested) {
            permissionRequested = true;

            EkycDialogHelper.showDecreeThirteenDialog(this, getString(R.string.tv_allow_collect_face), new EkycDialogHelper.ChoiceListener() {
                @Override
                public void onNo() {
                    // Declining consent ends the step through finishWithResult instead of
                    // continuing capture.
                    finishWithResult();
                }

                @Override
                public void onYes() {
                    if (captureController != null) {
                        // On Camera1 devices captureController is null, so consent turns nothing
                        // on here.
                        captureController.detectionEnabled = true;
                    }
                }
            });
        }
    }

    @Override
    public void onText(String text) {
        // Any text callback is treated as a request to retry the capture; the text itself is not
        // read.
        restartCapture();
    }

    /**
     * Sets SdkConfig.isRetryCapture and removes the current capture fragment. It then builds fresh
     * capture and ovalFarFragment instances with this activity as listener, and shows the help
     * fragment. refreshFragments later attaches these new instances.
     */
    public final void restartCapture() {
        // The retry flag is global in SdkConfig, so it outlives this activity instance and is seen
        // by any code that reads it later.
        SdkConfig.isRetryCapture = true;

        if (DeviceUtils.isCamera2Supported()) {
            fragmentManager.beginTransaction()
                    .remove(captureController)
                    .commitAllowingStateLoss();
        } else {
            fragmentManager.beginTransaction()
                    .remove(faceCaptureFragment)
                    .commitAllowingStateLoss();
        }

        if (DeviceUtils.isCamera2Supported()) {
            fragmentManager.beginTransaction()
                    .remove(captureController)
                    .commitAllowingStateLoss();

            // A new controller is created because the removed fragment is not reused; the
            // listeners are set again since the new instance starts without them.
            captureController = CaptureController.newInstance();
            captureController.stateListener = this;
            captureController.resultListener = this;
            captureController.cameraErrorListener = this;
        } else {
            fragmentManager.beginTransaction()
                    .remove(faceCaptureFragment)
                    .commitAllowingStateLoss();

            faceCaptureFragment = FaceCaptureFragment.newInstance();
            faceCaptureFragment.stateListener = this;
            faceCaptureFragment.resultListener = this;
        }

        // ovalFarFragment is rebuilt too, so the UI that refreshFragments attaches after the help
        // screen starts fresh.
        ovalFarFragment = OvalFarFragment.newInstance();
        ovalFarFragment.listener = this;

        // Only the help screen is shown now. The capture and oval fragments are attached when the
        // help fragment reports back through onFinished or onUnderstood, which call
        // refreshFragments.
        if (SdkConfig.helpOvalMode == SDKEnum.ModelHelpOvalEnum.HELP_V1.getValue() ||
                SdkConfig.helpOvalMode == SDKEnum.ModelHelpOvalEnum.DEFAULT.getValue()) {
            showUiFragment(helpVideoOvalFragment);
        } else if (SdkConfig.helpOvalMode == SDKEnum.ModelHelpOvalEnum.HELP_V2.getValue()) {
            showUiFragment(helpOvalFragment);
        }
    }

    @Override
    public void onResult(final String nearPortraitPath, final String farPortraitPath, final String scan3dObjectPath) {
        // All three paths empty means nothing was captured, so capture restarts rather than
        // producing an empty result.
        if (DeviceUtils.isEmpty(nearPortraitPath) && DeviceUtils.isEmpty(farPortraitPath) && DeviceUtils.isEmpty(scan3dObjectPath)) {
            restartCapture();
            return;
        }

        // lastStep records Processing while the background work runs; returnResult sets it to
        // Done.
        SdkConfig.lastStep = SDKEnum.LastStepEnum.Processing.getValue();
        showLoadingDialog();

        // Four runnables are posted in order: uploads, masked-face check, liveness and compare,
        // then the result. The checks and the result therefore rely on backgroundHandler running
        // posts in the order they were queued.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (SdkConfig.isEnableScanQr) {
                        farPortraitHash = null;
                    } else {
                        // The far image is uploaded in every face mode; near and 3D images are
                        // uploaded only in FACE_FULL. In FACE_FAR, for example, only
                        // farPortraitHash is set, and near and 3D stay at "".
                        farPortraitHash = ApiClient.uploadImageAtPath(farPortraitPath, "far_portrait");
                        ApiClient.faceImage = farPortraitHash;
                    }

                    if (SdkConfig.faceOvalMode == SDKEnum.ModeVersionFaceOval.FACE_FULL.getValue()) {
                        if (SdkConfig.isEnableScanQr) {
                            nearPortraitHash = null;
                        } else {
                            nearPortraitHash = ApiClient.uploadImageAtPath(nearPortraitPath, "near_portrait");
                            ApiClient.nearImage = nearPortraitHash;
                        }

                        if (SdkConfig.isEnableScanQr) {
                            scan3dPortraitHash = null;
                        } else {
                            scan3dPortraitHash = ApiClient.uploadImageAtPath(scan3dObjectPath, "3d_portrait");
                            ApiClient.scan3d = scan3dPortraitHash;
                        }
                    }
                } catch (IOException e) {
                    // Here any IOException, not only an interrupted one, marks a timeout. The
                    // later check runnables then skip their calls, and the result reports
                    // "timeout".
                    setNetworkTimeout(VnptPortraitActivity.this, true);
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // The masked-face check runs only when SdkConfig.isShowTutorial is set.
                if (SdkConfig.isShowTutorial) {
                    loadMaskedFaceResult(VnptPortraitActivity.this);
                }
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Liveness is skipped only when livenessMode is NONE. The compare check is gated
                // by isCheckMaskedFace, the same flag returnResult uses to decide whether to
                // include COMPARE_RESULT.
                if (SdkConfig.livenessMode != SDKEnum.ModeCheckLiveNessFace.NONE.getValue()) {
                    loadLivenessResult(VnptPortraitActivity.this);
                }
                if (SdkConfig.isCheckMaskedFace) {
                    loadCompareResult(VnptPortraitActivity.this);
                }
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // The final runnable hops back to the UI thread, because dismissing the dialog and
                // finishing the activity are UI operations.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        returnResult(VnptPortraitActivity.this);
                    }
                });
            }
        });
    }

    @Override
    public void onCapturesConfirmed(final Bitmap fullBitmap, final Bitmap previewBitmap) {
        // Invalid bitmaps return without showing the loading dialog, so the capture screen stays
        // up.
        if (DeviceUtils.isInvalid(fullBitmap, previewBitmap)) {
            return;
        }

        SdkConfig.lastStep = SDKEnum.LastStepEnum.Processing.getValue();
        showLoadingDialog();

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // The full image must be saved before the upload runnable reads it back from
                // storage under the same "portrait_full" name, which is why saving is posted
                // first.
                ImageStore.saveImage(VnptPortraitActivity.this, fullBitmap, "portrait_full");
                ImageStore.saveImage(VnptPortraitActivity.this, previewBitmap, "portrait_preview");

                // The bitmaps are recycled only after both saves, since saving reads their pixels.
                // Nothing may touch them after this runnable.
                previewBitmap.recycle();
                fullBitmap.recycle();
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (SdkConfig.isEnableScanQr) {
                        portraitHash = null;
                    } else {
                        // The upload reads the file saved by the previous runnable, not the
                        // in-memory bitmap.
                        portraitHash = ApiClient.uploadImageFile(getApplicationContext(), "portrait_full");
                        ApiClient.faceImageHash = portraitHash;
                    }
                } catch (InterruptedIOException e) {
                    // Unlike onResult, only an interrupted read counts as a timeout here; other
                    // exceptions are printed and the hash stays "".
                    networkTimeout = true;
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (SdkConfig.isShowTutorial) {
                    loadMaskedFaceResult(VnptPortraitActivity.this);
                }
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (SdkConfig.livenessMode != SDKEnum.ModeCheckLiveNessFace.NONE.getValue()) {
                    loadLivenessResult(VnptPortraitActivity.this);
                }
                if (SdkConfig.isCheckMaskedFace) {
                    loadCompareResult(VnptPortraitActivity.this);
                }
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        returnResult(VnptPortraitActivity.this);
                    }
                });
            }
        });
    }

    /**
     * Switches cameras. On Camera1, cameraFacing toggles between back and front, and the camera is
     * released before it is reopened with the new facing.
     */
    @Override
    public void onSwitchCamera() {
        // The switch follows SdkConfig.cameraApi, while initViews chose the fragment from
        // DeviceUtils.isCamera2Supported. The matching fragment field is the one used.
        if (SdkConfig.cameraApi == SDKEnum.CameraEnum.CAMERA1.getValue()) {
            // The camera is released before the facing changes and reopened after, so openCamera
            // opens the opposite lens. For example, BACK becomes FRONT and FRONT becomes BACK.
            camera1Fragment.releaseCamera();
            camera1Fragment.cameraFacing = camera1Fragment.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK
                    ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            camera1Fragment.openCamera();
        } else if (SdkConfig.cameraApi == SDKEnum.CameraEnum.CAMERA2.getValue()) {
            captureFragment.switchCamera();
        }
    }

    @Override
    public void onMessage(Utils.MESSAGE message) {
        // Feedback messages from the capture side are forwarded to the oval UI for display.
        ovalFarFragment.showFeedback(message);
    }

    @Override
    public void onStatus(int status) {
        // The capture status is passed on unchanged as the oval UI's capture mode.
        ovalFarFragment.setCaptureMode(status);
    }

    @Override
    public void onFinished() {
        // When a help fragment finishes, the capture fragments are put back in place.
        refreshFragments();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared here; showUiFragment and showCameraAndUiFragments fetch it again if they are
        // called while it is null.
        fragmentManager = null;
    }

    @Override
    public void onBackPressed() {
        // Back does not leave directly: Yes ends through finishWithResult, and No turns detection
        // back on for captureController when one exists, as the consent dialog's Yes does.
        EkycDialogHelper.showConfirmExitDialog(VnptPortraitActivity.this, new EkycDialogHelper.ChoiceListener() {
            @Override
            public void onNo() {
                if (captureController != null) {
                    captureController.detectionEnabled = true;
                }
            }

            @Override
            public void onYes() {
                finishWithResult();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each lifecycle change adds a line of the form LIFE_CIRCLE id, timestamp, event,
        // separated by underscores.
        logLifeCycleEvent(SDKEnum.ValueIdEnum.ON_PAUSE.getValue());
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        // This unregisters the receiver that onResume registered; the two must stay paired, since
        // unregisterReceiver throws for a receiver that is not registered.
        unregisterReceiver(connectivityReceiver);

        // The whole buffer is written on each pause. FileOutputStream opens without append, so the
        // file always holds the latest full buffer rather than a growing series of copies.
        String text = SdkConfig.logBuffer.toString();
        ContextWrapper cw = new ContextWrapper(this);
        try {
            // getDir creates or opens an app-private directory named "LogFile".
            File file = new File(cw.getDir("LogFile", Context.MODE_PRIVATE), "log_collect_value.txt");
            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.write("");
            myOutWriter.write(text);
            myOutWriter.close();
        } catch (Exception e) {
            // Write failures are swallowed, so a failed log write never interrupts pausing.
            e.getStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        logLifeCycleEvent(SDKEnum.ValueIdEnum.ON_RESUME.getValue());
        // SENSOR_DELAY_NORMAL keeps the log rate moderate. Each present sensor gets its own
        // registration with the same listener, which tells them apart by type.
        if (accelerometer != null) {
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (gyroscope != null) {
            sensorManager.registerListener(sensorListener, gyroscope, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (proximitySensor != null) {
            sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (lightSensor != null) {
            sensorManager.registerListener(sensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (rotationVectorSensor != null) {
            sensorManager.registerListener(sensorListener, rotationVectorSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Both network and Wi-Fi state broadcasts are received, but connectivityReceiver only logs
        // on CONNECTIVITY_ACTION.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(connectivityReceiver, filter);
    }

    @Override
    public void onPortraitHelpFinished() {
        refreshFragments();
    }

    @Override
    public void onUnderstood() {
        refreshFragments();
    }

    @Override
    public void onSupportRequested() {
        // The help shown matches the one chosen in initViews. An unknown helpOvalMode in ADVANCED
        // shows nothing.
        if (SdkConfig.sdkVersion == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
            showUiFragment(helpPortraitFragment);
        } else if (SdkConfig.sdkVersion == SDKEnum.VersionSDKEnum.ADVANCED.getValue()) {
            if (SdkConfig.helpOvalMode == SDKEnum.ModelHelpOvalEnum.HELP_V1.getValue() ||
                    SdkConfig.helpOvalMode == SDKEnum.ModelHelpOvalEnum.DEFAULT.getValue()) {
                showUiFragment(helpVideoOvalFragment);
            } else if (SdkConfig.helpOvalMode == SDKEnum.ModelHelpOvalEnum.HELP_V2.getValue()) {
                showUiFragment(helpOvalFragment);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers with any other request code are left to the superclass.
        if (requestCode == 20190) {
            Map<String, Integer> perms = new HashMap<>();
            int failedPermissions = 0;
            // Only denied entries go into perms, so perms plus failedPermissions describe just the
            // refusals. With a single camera permission, the result is either 0 or 1.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    perms.put(permissions[i], grantResults[i]);
                    failedPermissions++;
                }
            }
            if (failedPermissions == 0) {
                // Each branch is skipped in watermark mode, because there the camera and consent
                // come later through refreshFragments after the help screen.
                if (captureController != null && !SdkConfig.isEnableWatermark) {
                    // The controller was attached before the grant, so its camera is started
                    // explicitly now.
                    captureController.startCamera();
                    requestFaceCollection();
                } else if (faceCaptureFragment != null && !SdkConfig.isEnableWatermark) {
                    // FaceCaptureFragment opens its camera when its preview comes up: a camera
                    // refused before the grant needs the preview brought up again.
                    if (faceCaptureFragment.camera == null) {
                        fragmentManager.beginTransaction().detach(faceCaptureFragment).attach(faceCaptureFragment).commitAllowingStateLoss();
                    }
                    requestFaceCollection();
                } else if (!SdkConfig.isEnableWatermark) {
                    // STANDARD has neither fragment; its consent waits for the grant too.
                    requestFaceCollection();
                }
            } else {
                // Only the first denied permission is handled
                Iterator<Map.Entry<String, Integer>> iterator = perms.entrySet().iterator();
                if (iterator.hasNext()) {
                    Map.Entry<String, Integer> entry = iterator.next();
                    // A true rationale result means the user refused but may still be asked again,
                    // so the dialog offers a fresh request with the same permissions.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, entry.getKey())) {
                        EkycDialogHelper.showConfirmDialog(this,
                                getResources().getString(R.string.title_request_permission),
                                getResources().getString(R.string.request_permission),
                                new EkycDialogHelper.ChoiceListener() {
                                    @Override
                                    public void onNo() {
                                        // Refusing in either dialog releases the card wrapper and
                                        // finishes without setting a result.
                                        releaseCardWrapper();
                                        finish();
                                    }

                                    @Override
                                    public void onYes() {
                                        ActivityCompat.requestPermissions(VnptPortraitActivity.this, permissions, 20190);
                                    }
                                });
                    } else {
                        // No rationale after a denial generally means the system will not show the
                        // prompt again, so the dialog points to the app's settings page instead.
                        EkycDialogHelper.showConfirmDialog(this,
                                getResources().getString(R.string.title_request_permission),
                                getResources().getString(R.string.request_permission_denied),
                                new EkycDialogHelper.ChoiceListener() {
                                    @Override
                                    public void onNo() {
                                        releaseCardWrapper();
                                        finish();
                                    }

                                    @Override
                                    public void onYes() {
                                        // This opens the system details screen for this package,
                                        // where the user can grant the camera by hand.
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * STANDARD swaps only the UI fragment back and leaves the camera fragment in place. ADVANCED
     * puts the current capture instance and ovalFarFragment in together.
     */
    public final void refreshFragments() {
        if (SdkConfig.sdkVersion == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
            // In STANDARD, the camera fragment added in initViews stays in place; only the UI
            // fragment is swapped.
            showUiFragment(portraitFragment);
        } else if (SdkConfig.sdkVersion == SDKEnum.VersionSDKEnum.ADVANCED.getValue()) {
            // The capture fragment is chosen again by Camera2 support, so after restartCapture the
            // newly built instance is the one attached here.
            showCameraAndUiFragments(DeviceUtils.isCamera2Supported() ? captureController : faceCaptureFragment, ovalFarFragment);
        }
        // This is where watermark mode and each return from help get the consent dialog;
        // permissionRequested keeps it to one showing.
        requestFaceCollection();
    }

    /**
     * Shows the given fragment in uiContainer under the "UIFragment" tag, replacing whatever holds
     * that tag or adding it when none does.
     */
    public final void showUiFragment(BaseFragment uiFragment) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The tag lookup decides between replace and add, since replace on an empty container
        // would also work but add keeps the two cases explicit.
        Fragment fragment = fragmentManager.findFragmentByTag("UIFragment");

        if (fragment != null) {
            transaction.replace(R.id.uiContainer, uiFragment, "UIFragment");
        } else {
            transaction.add(R.id.uiContainer, uiFragment, "UIFragment");
        }

        transaction.commitAllowingStateLoss();
    }

    /**
     * Same replace-or-add rule as showUiFragment, applied to both containers in one transaction so
     * the camera and UI fragments change together.
     */
    public final void showCameraAndUiFragments(BaseFragment cameraFragment, BaseFragment uiFragment) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        FragmentTransaction transaction =
                fragmentManager.beginTransaction();

        {
            //Check if CameraFragment:
            Fragment fragment =
                    fragmentManager
                            .findFragmentByTag("CameraFragment");

            if (fragment != null) {
                transaction.replace(R.id.cameraContainer, cameraFragment, "CameraFragment");
            } else {
                transaction.add(R.id.cameraContainer, cameraFragment, "CameraFragment");
            }
        }

        {
            //Check if UIFragment:
            Fragment fragment =
                    fragmentManager
                            .findFragmentByTag("UIFragment");

            if (fragment != null) {
                transaction.replace(R.id.uiContainer, uiFragment, "UIFragment");
            } else {
                transaction.add(R.id.uiContainer, uiFragment, "UIFragment");
            }
        }

        transaction.commitAllowingStateLoss();
    }

    public final void logLifeCycleEvent(String lifeCycle) {
        // Example line: the LIFE_CIRCLE id, then the current milliseconds, then the ON_PAUSE
        // value, each joined by "_" and ending in a newline.
        String line = SDKEnum.StepIdEnum.LIFE_CIRCLE.getValue() + "_" + System.currentTimeMillis() + "_" + lifeCycle + "\n";
        SdkConfig.logBuffer.append(line);
    }

    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Coordinates are truncated to ints relative to uiContainer and logged as a
            // two-element array after the current step id and the ON_TOUCH id.
            int X = (int) event.getX();
            int Y = (int) event.getY();

            int[] xy = {X, Y};

            String line = SdkConfig.currentStepId + "_" + System.currentTimeMillis() + "_" + SDKEnum.ValueIdEnum.ON_TOUCH.getValue() + "_" + Arrays.toString(xy) + "\n";
            SdkConfig.logBuffer.append(line);

            // Returning true keeps the rest of the gesture coming to this listener, so moves and
            // the lift are logged as well as the first touch.
            return true;
        }
    };

    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // wifis and mobiles act as flags with the values 1 and 2. mostPopular then maps them
            // to a connection type: an active Wi-Fi network gives 1 (WIFI), mobile gives 2
            // (MOBILE), and no active network or another type gives 0 (NO_CONNECTED).
            int wifis = 0;
            int mobiles = 0;

            // getActiveNetworkInfo returns null when there is no active network, which leaves both
            // flags at 0.
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    wifis = 1;
                else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                    mobiles = 2;
            }

            int mostPopular;

            if (wifis == 1)
                mostPopular = 1;
            else if (mobiles == 2)
                mostPopular = 2;
            else
                mostPopular = 0;

            // Wi-Fi state broadcasts pass the lookup above but write nothing; only connectivity
            // changes produce a log line.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                String connectType = "";

                if (mostPopular == 0) {
                    connectType = SDKEnum.InternetEnum.NO_CONNECTED.getValue();
                } else if (mostPopular == 2) {
                    connectType = SDKEnum.InternetEnum.MOBILE.getValue();
                } else if (mostPopular == 1) {
                    connectType = SDKEnum.InternetEnum.WIFI.getValue();
                }

                String line = SdkConfig.currentStepId + "_" + System.currentTimeMillis() + "_" + SDKEnum.ValueIdEnum.INTERNET.getValue() + "_" + connectType + "\n";
                SdkConfig.logBuffer.append(line);
            }
        }
    };

    public SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // The event array is cloned before logging, so the line captures the values as
                // they were in this callback.
                String line = SdkConfig.currentStepId + "_" + System.currentTimeMillis() + "_" + SDKEnum.ValueIdEnum.ACCELEROMETER.getValue() + "_" + Arrays.toString(event.values.clone()) + "\n";
                SdkConfig.logBuffer.append(line);
            }

            if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                // Only the three axis values are logged for the gyroscope, even if the event
                // carries more.
                String line = SdkConfig.currentStepId + "_" + System.currentTimeMillis() + "_" + SDKEnum.ValueIdEnum.GYROSCOPE.getValue() + "_" + Arrays.toString(new float[]{event.values[0], event.values[1], event.values[2]}) + "\n";
                SdkConfig.logBuffer.append(line);
            }

            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                String line = SdkConfig.currentStepId + "_" + System.currentTimeMillis() + "_" + SDKEnum.ValueIdEnum.LIGHT.getValue() + "_" + event.values[0] + "\n";
                SdkConfig.logBuffer.append(line);
            }

            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                float distance = event.values[0]; // Khoảng cách đến cảm biến (đơn vị cm)
                // Only the fact of a near reading is logged, without the distance itself.
                if (distance < 5.0f) { // Điều chỉnh khoảng cách dựa vào yêu cầu của bạn
                    String line = SdkConfig.currentStepId + "_" + System.currentTimeMillis() + "_" + SDKEnum.ValueIdEnum.PROXIMITY.getValue() + "\n";
                    SdkConfig.logBuffer.append(line);
                }
            }

            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                // Both matrices are 4x4 (16 floats), a size the SensorManager rotation calls
                // accept. getOrientation then writes azimuth, pitch and roll in radians into
                // orientation.
                float[] rotationMatrix = new float[16];
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
// Lấy ra ma trận quay từ vector quay
                float[] remapedRotationMatrix = new float[16];
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapedRotationMatrix);
// Thực hiện ánh xạ (remap) ma trận quay từ hệ tọa độ thiết bị sang hệ tọa độ màn hình
                float[] orientation = new float[3];
                SensorManager.getOrientation(remapedRotationMatrix, orientation);

                String line = SdkConfig.currentStepId + "_" + System.currentTimeMillis() + "_" + SDKEnum.ValueIdEnum.ROTATION_VECTOR.getValue() + "_" + Arrays.toString(orientation) + "\n";
                SdkConfig.logBuffer.append(line);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Runs on the background queue. It makes the call only while no timeout has been recorded, and
     * an interrupted read marks one so the following checks skip their calls.
     */
    public static void loadMaskedFaceResult(VnptPortraitActivity activity) {
        try {
            if (!activity.networkTimeout) {
                activity.maskedFaceResult = ApiClient.faceMask();
            }
        } catch (InterruptedIOException e) {
            activity.networkTimeout = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void loadLivenessResult(VnptPortraitActivity activity) {
        try {
            if (!activity.networkTimeout) {
                // STANDARD or FACE_FAR uses the 2D liveness call; other ADVANCED face modes, such
                // as FACE_FULL, use the 3D one. For example, ADVANCED with FACE_FULL calls
                // faceLiveness3d.
                activity.livenessResult = (SdkConfig.sdkVersion == SDKEnum.VersionSDKEnum.STANDARD.getValue() ||
                        SdkConfig.faceOvalMode == SDKEnum.ModeVersionFaceOval.FACE_FAR.getValue()) ? ApiClient.faceLiveness() : ApiClient.faceLiveness3d();
            }
        } catch (InterruptedIOException e) {
            activity.networkTimeout = true;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void loadCompareResult(VnptPortraitActivity activity) {
        try {
            if (!activity.networkTimeout) {
                // With isUseExternalServer, the general compare call is used; otherwise the
                // default compare call is.
                activity.compareResult = SdkConfig.isUseExternalServer ? ApiClient.faceCompareGeneral() : ApiClient.faceCompare();
            }
        } catch (InterruptedIOException e) {
            activity.networkTimeout = true;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the value it stored, so a caller can set and test the flag in one expression.
     */
    public static boolean setNetworkTimeout(VnptPortraitActivity activity, boolean timeout) {
        activity.networkTimeout = timeout;
        return timeout;
    }

    public static void returnResult(VnptPortraitActivity activity) {
        // The card wrapper is released before the intent is built, on each path that reaches a
        // result.
        activity.releaseCardWrapper();
        Intent intent = new Intent();
        if (SdkConfig.isCheckMaskedFace) {
            intent.putExtra("COMPARE_RESULT", activity.compareResult);
        }
        intent.putExtra("LIVENESS_FACE_RESULT", activity.livenessResult);
        intent.putExtra("MASKED_FACE_RESULT", activity.maskedFaceResult);
        intent.putExtra("CLIENT_SESSION_RESULT", SdkConfig.clientSessionResult);
        // A missing connection takes priority: with no network the result says "no_connected" and
        // networkTimeout is left as it is; only when connected is a timeout reported and then
        // cleared.
        if (!DeviceUtils.isNetworkConnected(activity)) {
            intent.putExtra("NETWORK_PROBLEM", "no_connected");
        } else if (activity.networkTimeout) {
            intent.putExtra("NETWORK_PROBLEM", "timeout");
            activity.networkTimeout = false;
        }

        // STANDARD returns the single saved portrait's preview and full paths; ADVANCED returns
        // near, far and 3D paths. Path extras are added even when the matching hash is absent.
        if (SdkConfig.sdkVersion == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
            intent.putExtra("PORTRAIT_IMAGE", ImageStore.getImagePath(activity.getApplicationContext(), "portrait_preview"));
            intent.putExtra("PORTRAIT_IMAGE_FULL", ImageStore.getImagePath(activity.getApplicationContext(), "portrait_full"));
            if (!DeviceUtils.isEmpty(activity.portraitHash)) {
                intent.putExtra("HASH_PORTRAIT", activity.portraitHash);
            }
        } else {
            if (!DeviceUtils.isEmpty(activity.nearPortraitHash)) {
                intent.putExtra("HASH_NEAR_PORTRAIT", activity.nearPortraitHash);
            }
            intent.putExtra("PORTRAIT_NEAR_IMAGE", ImageStore.getImagePath(activity.getApplicationContext(), "near_portrait_preview"));

            if (!DeviceUtils.isEmpty(activity.farPortraitHash)) {
                intent.putExtra("HASH_FAR_PORTRAIT", activity.farPortraitHash);
            }
            intent.putExtra("PORTRAIT_FAR_IMAGE", ImageStore.getImagePath(activity.getApplicationContext(), "far_portrait_preview"));

            if (!DeviceUtils.isEmpty(activity.scan3dPortraitHash)) {
                intent.putExtra("HASH_SCAN3D_PORTRAIT", activity.scan3dPortraitHash);
            }
            // The 3D object path comes from a "3DFace_portrait" name with the "3dobj" extension,
            // read through ImageStore like the image paths.
            intent.putExtra("PORTRAIT_SCAN3D", ImageStore.getFilePath(activity.getApplicationContext(), "3DFace_portrait", "3dobj"));

        }

        if (SdkConfig.isEnableGotIt) {
            intent.putExtra("VIDEO_RECORDING_PATH", ImageStore.getVideoPath(activity, "video_face.mp4"));
        }
        // lastStep is set to Done in SdkConfig before being copied into the intent, so both hold
        // the same value.
        SdkConfig.lastStep = SDKEnum.LastStepEnum.Done.getValue();
        intent.putExtra("LAST_STEP", SdkConfig.lastStep);

        if (SdkConfig.isRecordingOcr) {
            intent.putExtra("TOKEN_WATERMARK_RESULT", SdkConfig.appSecret);
        }

        // RESULT_OK is sent whenever this method runs, including when uploads or checks failed;
        // callers learn of failures from NETWORK_PROBLEM and the empty result strings.
        activity.setResult(RESULT_OK, intent);
        activity.finish();
    }
}
