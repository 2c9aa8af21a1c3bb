/*
 * Runs a card capture flow: it picks the first screen from SdkConfig flags, swaps screens through
 * one fragment slot tagged "UIFragment", and attaches a camera fragment to its own container when
 * one is needed. Frame results from the camera are routed to the front or rear screen. Each
 * confirmed capture queues background tasks that save the images, upload them, optionally check
 * card liveness and run OCR, in that order. Those tasks write the hash, liveness, OCR and
 * isNetworkTimeout fields, and returnResult packs them with the image paths into the result Intent
 * before the activity finishes.
 */
package com.telviren.idg.sdk.activity;

import ai.icenter.face3d.native_lib.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.ApiClient;
import app.face.callback.FrameResultListener;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.EkycDialogHelper;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.utils.SDKEnum.DocumentTypeEnum;
import com.telviren.idg.sdk.utils.SDKEnum.LastStepEnum;
import com.telviren.idg.sdk.utils.SdkConfig;

import ekyc.BaseFragment;
import ekyc.Camera1Fragment;
import ekyc.CameraFragment;
import ekyc.EkycFrontFragment;
import ekyc.HelpCardFragment;
import ekyc.QrScanFragment;
import ekyc.RearCaptureFragment;

import util.DeviceUtils;
import util.ImageStore;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class VnptOcrActivity extends BaseEkycActivity implements EkycFrontFragment.CaptureCallback, RearCaptureFragment.ImageCallback, HelpCardFragment.OnUnderstandListener, QrScanFragment.QrAcceptListener, FrameResultListener {
    public static final int DEFAULT_INDEX = 0;
    /**
     * Only index 0 is read, both for the permission check and for the rationale test.
     */
    public String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};
    public String infoResult = "";
    /**
     * Stays empty until the front upload task succeeds; the front liveness call and the result
     * Intent read it afterwards.
     */
    public String frontHash = "";
    public String rearHash = "";
    public String frontLivenessResult = "";
    public String rearLivenessResult = "";
    /**
     * Set by any background network step that gets an InterruptedIOException. Most later network
     * steps skip their call while it is true, and returnResult reports it and clears it.
     */
    public boolean isNetworkTimeout = false;
    /**
     * One-shot flag: the next replaceUiFragment call adds the camera fragment and clears it, so
     * the camera is attached only once per reset.
     */
    public boolean needCameraFragment = false;

    public FragmentManager fragmentManager;
    public FragmentTransaction fragmentTransaction;
    /**
     * Makes showCollectOcrDialog show its dialog at most once per activity instance, although it
     * is called from several paths.
     */
    public boolean isCollectOcrDialogShown = false;

    @Override
    public int getLayoutId() {
        return R.layout.activity_vnpt_identity;
    }

    @Override
    public void initViews() {
        // Check camera permissions, and ask for grant if user not yet grant
        if (ContextCompat.checkSelfPermission(this, cameraPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(VnptOcrActivity.this, cameraPermissions[0])) {
                EkycDialogHelper.showConfirmDialog(VnptOcrActivity.this,
                        getResources().getString(R.string.title_request_permission),
                        getResources().getString(R.string.request_permission),
                        new OcrActivityPermissionListener(VnptOcrActivity.this));
            } else {
                ActivityCompat.requestPermissions(VnptOcrActivity.this, cameraPermissions, 20190);
            }
        }

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        // All screens are created up front with this activity as their listener, so later swaps
        // reuse the same instances.
        frontFragment = EkycFrontFragment.newInstance();
        frontFragment.callback = this;

        rearFragment = RearCaptureFragment.newInstance();
        rearFragment.imageCallback = this;

        qrScanFragment = QrScanFragment.newInstance();
        qrScanFragment.acceptListener = this;

        helpCardFragment = HelpCardFragment.newInstance();
        helpCardFragment.listener = this;

        // Only the Camera2-based fragment gets the frame listener; which kind is created here also
        // decides which kind resetCamera and replaceUiFragment use.
        if (DeviceUtils.isCamera2Supported()) {
            cameraFragment = CameraFragment.newInstance();
            cameraFragment.frameResultListener = this;
        } else {
            camera1Fragment = new Camera1Fragment();
        }

        // With the watermark flag on, only the help screen is added and no camera fragment; the
        // camera is attached later through needCameraFragment when onUnderstand moves on.
        if (SdkConfig.isEnableWatermark) {
            fragmentTransaction.add(R.id.uiContainer, helpCardFragment, "UIFragment");
        } else {
            // For chip identity cards with card liveness enabled, the QR screen comes first and
            // the camera is attached only when onAccepted runs.
            if (SdkConfig.documentType == DocumentTypeEnum.IDENTITY_CARD_CHIP.getValue() && SdkConfig.isCheckLivenessCard) {
                fragmentTransaction.add(R.id.uiContainer, qrScanFragment, "UIFragment");
            } else {
                if (DeviceUtils.isCamera2Supported()) {
                    fragmentTransaction.add(R.id.cameraContainer, cameraFragment, "CameraFragment");
                } else {
                    fragmentTransaction.add(R.id.cameraContainer, camera1Fragment, "CameraFragment");
                }
                fragmentTransaction.add(R.id.uiContainer, frontFragment, "UIFragment");
            }
            showCollectOcrDialog();
        }

        // Commits even after state is saved, so the transaction is not rejected if the activity is
        // already stopping.
        fragmentTransaction.commitAllowingStateLoss();
        ApiClient.resetState();
    }

    /**
     * Drops the current camera fragment and creates a fresh one without adding it. The new camera
     * is attached only when a later replaceUiFragment call runs with needCameraFragment set, as
     * onUnderstand does for the front screen.
     */
    public void resetCamera() {
        if (DeviceUtils.isCamera2Supported()) {
            fragmentManager.beginTransaction().remove(cameraFragment).commitAllowingStateLoss();
            cameraFragment = CameraFragment.newInstance();
            cameraFragment.frameResultListener = this;
        } else {
            fragmentManager.beginTransaction().remove(camera1Fragment).commitAllowingStateLoss();
            camera1Fragment = new Camera1Fragment();
        }

        if (SdkConfig.isCheckLivenessCard) {
            if (qrScanFragment != null) {
                // The QR screen is rebuilt only when it has lost its listener; otherwise the
                // existing instance is kept.
                if (qrScanFragment.acceptListener == null) {
                    qrScanFragment = QrScanFragment.newInstance();
                    qrScanFragment.acceptListener = this;
                }
            }
        }
        // Back to the help screen, whose understand callback restarts the flow through
        // onUnderstand.
        replaceUiFragment(helpCardFragment);
    }

    @Override
    public void onUnderstand() {
        BaseFragment baseFragment;
        // Same branch as in initViews. Only the front-screen path asks for the camera, because
        // after a QR scan onAccepted asks for it instead.
        if (SdkConfig.documentType == DocumentTypeEnum.IDENTITY_CARD_CHIP.getValue() && SdkConfig.isCheckLivenessCard) {
            baseFragment = qrScanFragment;
        } else {
            needCameraFragment = true;
            baseFragment = frontFragment;
        }
        replaceUiFragment(baseFragment);
        showCollectOcrDialog();
    }

    @Override
    public void onAccepted() {
        needCameraFragment = true;
        replaceUiFragment(frontFragment);
    }

    /**
     * Replaces the screen in the "UIFragment" slot, or adds it when the slot is empty, for example
     * after onDestroy or before any screen was added. The camera fragment is added in the same
     * transaction when needCameraFragment is set.
     */
    public final void replaceUiFragment(BaseFragment baseFragment) {
        if (fragmentManager == null) {
            // fragmentManager is cleared in onDestroy, so it is looked up again here instead of
            // being assumed non-null.
            fragmentManager = getSupportFragmentManager();
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag("UIFragment");

        if (needCameraFragment) {
            if (DeviceUtils.isCamera2Supported()) {
                transaction.add(R.id.cameraContainer, cameraFragment, "CameraFragment");
            } else {
                transaction.add(R.id.cameraContainer, camera1Fragment, "CameraFragment");
            }
            // Cleared at once so a second call does not add the same camera fragment twice.
            needCameraFragment = false;
        }

        if (fragment != null) {
            transaction.replace(R.id.uiContainer, baseFragment, "UIFragment");
        } else {
            transaction.add(R.id.uiContainer, baseFragment, "UIFragment");
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onFrameResult(Utils.MESSAGE message, boolean isValid, int cardType) {
        // A TIME_EXCEED message restarts capture from the help screen instead of going to either
        // capture screen.
        if (message == Utils.MESSAGE.TIME_EXCEED) {
            resetCamera();
        } else {
            if (SdkConfig.documentValidateType == SDKEnum.TypeValidateDocument.Advance.getValue()) {
                // Card type 0 goes to the front capture screen and 1 to the rear one. In Advance
                // mode any other type is ignored.
                if (cardType == 0) {
                    frontFragment.handleCardMessage(message, isValid);
                } else if (cardType == 1) {
                    rearFragment.handleCardStatus(message, isValid);
                }
            } else if (SdkConfig.documentValidateType == SDKEnum.TypeValidateDocument.MediumFlip.getValue()) {
                if (cardType == 0) {
                    frontFragment.showFlipMessage(message);
                }
            }
        }
    }

    @Override
    public void onImagesConfirmed(Bitmap full, Bitmap preview) {
        if (DeviceUtils.isInvalid(full, preview)) {
            return;
        }

        // Marked as Processing before the work starts; returnResult later sets it to Done.
        SdkConfig.lastStep = LastStepEnum.Processing.getValue();
        showLoadingDialog();
        if (cameraFragment != null) cameraFragment.stopPreview();

        // Save captured images to storage
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageStore.saveImage(VnptOcrActivity.this, preview, "rear_preview");
                ImageStore.saveImage(VnptOcrActivity.this, full, "rear_full");
                // The bitmaps are recycled inside this task once saved, so the caller must not
                // draw them after handing them over.
                preview.recycle();
                full.recycle();
            }
        });

        // Upload rear image to server
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag picks which saved copy is uploaded: "rear_full" when set,
                // "rear_preview" otherwise. The name must match the one used by the save task
                // above.
                String imgName = SdkConfig.isShowRequiredPermissionDecree ? "rear_full" : "rear_preview";
                try {
                    if (!isNetworkTimeout) {
                        // Reads the file written by the earlier task, so it relies on the queued
                        // tasks running one after another. Skipped entirely if an earlier step
                        // timed out, which leaves rearHash empty.
                        rearHash = ApiClient.storeBackImage(getApplicationContext(), imgName);
                    }
                } catch (InterruptedIOException e) {
                    isNetworkTimeout = true;
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Rear image Liveness card
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (SdkConfig.isShowSwitchCamera) {
                    try {
                        if (!isNetworkTimeout) {
                            // Uses rearHash set by the upload task, which was queued earlier.
                            rearLivenessResult = ApiClient.cardLiveness(rearHash);
                        }
                    } catch (InterruptedIOException e) {
                        isNetworkTimeout = true;
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                fetchOcrIdCard(VnptOcrActivity.this);
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Queued last, so the result is built only after the OCR task has filled
                // infoResult, or left it unchanged on failure.
                dismissLoadingDialog();
                returnResult();
            }
        });
    }

    @Override
    public void onImagesCaptured(Bitmap full, Bitmap preview) {
        if (DeviceUtils.isInvalid(full, preview)) {
            return;
        }

        // Save captured images to storage
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageStore.saveImage(VnptOcrActivity.this, preview, "front_preview");
                ImageStore.saveImage(VnptOcrActivity.this, full, "front_full");
                preview.recycle();
                full.recycle();
            }
        });

        // Upload front image to server
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                String imgName = SdkConfig.isShowRequiredPermissionDecree ? "front_full" : "front_preview";
                try {
                    // Unlike the other network steps, this upload runs even when isNetworkTimeout
                    // is already set.
                    frontHash = ApiClient.storeFrontImage(getApplicationContext(), imgName);
                } catch (InterruptedIOException e) {
                    isNetworkTimeout = true;
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Front Image Liveness card
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (SdkConfig.isShowSwitchCamera) {
                    try {
                        if (!isNetworkTimeout) {
                            frontLivenessResult = ApiClient.cardLiveness(frontHash);
                        }
                    } catch (InterruptedIOException e) {
                        isNetworkTimeout = true;
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        if (SdkConfig.documentType == DocumentTypeEnum.IDENTITY_CARD.getValue() || SdkConfig.documentType == DocumentTypeEnum.IDENTITY_CARD_CHIP.getValue() || SdkConfig.documentType == DocumentTypeEnum.MILITARY_CARD.getValue()) {
            // The rear screen reuses the attached camera fragment, so no camera is added here.
            replaceUiFragment(rearFragment);
        } else if (SdkConfig.documentType == DocumentTypeEnum.PASSPORT.getValue() || SdkConfig.documentType == DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
            if (cameraFragment != null) {
                cameraFragment.stopPreview();
            }

            SdkConfig.lastStep = LastStepEnum.Processing.getValue();
            showLoadingDialog();
            // These tasks are queued after the front save, upload and liveness tasks, so OCR sees
            // the front upload already done.
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    fetchOcrIdCard(VnptOcrActivity.this);
                }
            });

            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    returnResult();
                }
            });
        }
    }

    /**
     * Builds the RESULT_OK Intent from the fields filled by the background tasks and finishes. Any
     * field whose step failed or was skipped is sent as its starting value, which is an empty
     * string.
     */
    public final void returnResult() {
        releaseCardWrapper();

        Intent intentResult = new Intent();
        intentResult.putExtra("INFO_RESULT", infoResult);
        // A missing connection takes precedence. For example, if the device is offline and a
        // timeout also happened, "no_connected" is sent and isNetworkTimeout stays true.
        if (!DeviceUtils.isNetworkConnected(this)) {
            intentResult.putExtra("NETWORK_PROBLEM", "no_connected");
        } else if (isNetworkTimeout) {
            intentResult.putExtra("NETWORK_PROBLEM", "timeout");
            // Cleared after reporting, so a later result does not repeat the timeout.
            isNetworkTimeout = false;
        }

        intentResult.putExtra("LIVENESS_CARD_FRONT_RESULT", frontLivenessResult);
        intentResult.putExtra("LIVENESS_CARD_REAR_RESULT", rearLivenessResult);
        intentResult.putExtra("FRONT_IMAGE", ImageStore.getImagePath(getApplicationContext(), "front_preview"));
        intentResult.putExtra("FRONT_IMAGE_FULL", ImageStore.getImagePath(getApplicationContext(), "front_full"));
        intentResult.putExtra("HASH_FRONT", frontHash);

        // Only include rear image for two-sided card documents
        if ((SdkConfig.documentType == DocumentTypeEnum.IDENTITY_CARD.getValue()) || (SdkConfig.documentType == DocumentTypeEnum.IDENTITY_CARD_CHIP.getValue()) || SdkConfig.documentType == DocumentTypeEnum.MILITARY_CARD.getValue()) {
            intentResult.putExtra("REAR_IMAGE", ImageStore.getImagePath(getApplicationContext(), "rear_preview"));
            intentResult.putExtra("REAR_IMAGE_FULL", ImageStore.getImagePath(getApplicationContext(), "rear_full"));
            intentResult.putExtra("HASH_REAR", rearHash);
        }

        // Crop parameters of the capture area
        String cropVal = String.format(Locale.ENGLISH, "%s,%s", cropParam[0], cropParam[1]);
        intentResult.putExtra("CROP_PARAM", cropVal);
        if (SdkConfig.isHiddenDiplomaIbeta) {
            intentResult.putExtra("VIDEO_RECORDING_OCR_PATH", ImageStore.getVideoPath(this, "video_ocr.mp4"));
        }
        intentResult.putExtra("CLIENT_SESSION_RESULT", SdkConfig.clientSessionResult);
        if (!DeviceUtils.isEmpty(SdkConfig.challengeCode)) {
            intentResult.putExtra("QR_CODE_RESULT", SdkConfig.challengeCode);
        }
        // Set before it is copied, so the extra always carries Done.
        SdkConfig.lastStep = LastStepEnum.Done.getValue();
        intentResult.putExtra("LAST_STEP", SdkConfig.lastStep);

        if (SdkConfig.isRecordingOcr) {
            intentResult.putExtra("TOKEN_WATERMARK_RESULT", SdkConfig.appSecret);
        }
        setResult(Activity.RESULT_OK, intentResult);
        finish();
    }

    @Override
    public void onBackPressed() {
        // On the result screen, back sends the result directly instead of asking to exit.
        if (BaseFragment.uiState == SDKEnum.UIFragmentEnum.RESULT.getValue()) {
            returnResult();
        } else {
            // Capture is paused while the exit dialog is open and resumed only if the user stays.
            if (cameraFragment != null) cameraFragment.setCaptureEnabled(false);
            EkycDialogHelper.showConfirmExitDialog(this, new EkycDialogHelper.ChoiceListener() {
                @Override
                public void onYes() {
                    finishWithResult();
                }

                @Override
                public void onNo() {
                    if (cameraFragment != null) cameraFragment.setCaptureEnabled(true);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so replaceUiFragment fetches a fresh manager if it runs after destruction.
        fragmentManager = null;
        fragmentTransaction = null;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 20190) {
            // Counts the denied entries. An empty grantResults array leaves count at 0 and takes
            // the granted branch.
            int count = 0;
            final HashMap<String, Integer> mapPermission = new HashMap<>();

            for (int i = 0; i < grantResults.length; i++) {
                final int grantResult = grantResults[i];
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    mapPermission.put(permissions[i], grantResult);
                    count++;
                }
            }

            if (count == 0) {
                // In the watermark flow the help screen is shown first, so the camera start and
                // the collect dialog are left to later steps. The camera is also not started here
                // when only the Camera1 fragment exists.
                if (cameraFragment != null && !SdkConfig.isEnableWatermark) {
                    cameraFragment.startCamera();
                    showCollectOcrDialog();
                }
            } else {
                for (Map.Entry<String, Integer> permission : mapPermission.entrySet()) {
                    //Check if deny request is not show again, then should show alert to let user can open setting permission screen
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.getKey())) {
                        EkycDialogHelper.showConfirmDialog(VnptOcrActivity.this,
                                getResources().getString(R.string.title_request_permission),
                                getResources().getString(R.string.request_permission),
                                new EkycDialogHelper.ChoiceListener() {
                                    @Override
                                    public void onYes() {
                                        // Asks again for the same permission array with the same
                                        // code, so the answer comes back to this method.
                                        ActivityCompat.requestPermissions(VnptOcrActivity.this, permissions, 20190);
                                    }

                                    @Override
                                    public void onNo() {
                                        // Declining in either dialog ends the activity without
                                        // calling setResult here.
                                        releaseCardWrapper();
                                        finish();
                                    }
                                });
                    } else {
                        EkycDialogHelper.showConfirmDialog(VnptOcrActivity.this,
                                getResources().getString(R.string.title_request_permission),
                                getResources().getString(R.string.request_permission_denied),
                                new EkycDialogHelper.ChoiceListener() {
                                    @Override
                                    public void onYes() {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void onNo() {
                                        releaseCardWrapper();
                                        finish();
                                    }
                                });
                    }
                    // Only the first denied permission gets a dialog, so at most one dialog is
                    // shown per result.
                    break;
                }
            }
        }
    }

    /**
     * Does nothing until camera access is granted; the granted branch of
     * onRequestPermissionsResult calls it again. When isCompareFaces is set, this dialog gates
     * capture: yes enables it and no ends the flow.
     */
    public final void showCollectOcrDialog() {
        if (ContextCompat.checkSelfPermission(this, cameraPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
            if (SdkConfig.isCompareFaces && !isCollectOcrDialogShown) {
                isCollectOcrDialogShown = true;
                EkycDialogHelper.showDecreeThirteenDialog(VnptOcrActivity.this,
                        this.getString(R.string.tv_allow_collect_ocr),
                        new EkycDialogHelper.ChoiceListener() {
                            @Override
                            public void onYes() {
                                if (cameraFragment != null) {
                                    cameraFragment.setCaptureEnabled(true);
                                }
                            }

                            @Override
                            public void onNo() {
                                finishWithResult();
                            }
                        });
            }
        }
    }

    /**
     * Opened by the support text of the front capture screen. Confirming restarts the camera and
     * goes back to the help screen, as restartCapture does in the identity flow.
     */
    public final void showSupportDialog() {
        EkycDialogHelper.showResetProcessDialog(VnptOcrActivity.this, new EkycDialogHelper.ChoiceListener() {
            @Override
            public void onYes() {
                // Discards the current camera and restarts from the help screen.
                resetCamera();
            }

            @Override
            public void onNo() {
            }
        });
    }

    /**
     * Static and given the activity explicitly so the background tasks can call it. It skips the
     * request after an earlier timeout. On a timeout it sets the flag that returnResult reports,
     * and on other IO or JSON errors it leaves infoResult unchanged.
     */
    public static void fetchOcrIdCard(VnptOcrActivity activity) {
        try {
            if (!activity.isNetworkTimeout) {
                activity.infoResult = ApiClient.ocrIdCard();
            }
        } catch (InterruptedIOException e) {
            activity.isNetworkTimeout = true;
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
