/*
 * Runs the front-side capture step of a document check: it asks for camera permission, shows
 * either a tutorial card or the front capture screen above a camera preview, and when a capture
 * arrives it uploads it and returns the outcome to the calling activity. Captured bitmaps pass
 * through a chain of tasks on backgroundHandler. These save both images, upload one to get
 * frontHash, optionally run a card liveness check and then run OCR with a document code, before
 * handing control back to the UI thread for returnResult. The tasks share frontHash, timedOut,
 * livenessResult and resultInfo through fields, so they depend on running one after another in
 * posting order. Results go back as Intent extras under RESULT_OK, and failures show up only in
 * extra values.
 */
package com.telviren.idg.sdk.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.EkycDialogHelper;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.utils.SdkConfig;

import app.api.ApiClient;
import ekyc.Camera1Fragment;
import ekyc.CameraFragment;
import ekyc.EkycFrontFragment;
import ekyc.HelpCardFragment;
import util.DeviceUtils;
import util.ImageStore;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Serves as the callback for both the front capture fragment (onImagesCaptured) and the help card
 * (onUnderstand); initViews wires this by assigning the activity to their callback and listener
 * fields.
 */
public class VnptFrontActivity extends BaseEkycActivity implements EkycFrontFragment.CaptureCallback, HelpCardFragment.OnUnderstandListener {

    public static final int INITIAL_STATE = 0;

    /**
     * The permission checks read only index 0. The whole array is passed to requestPermissions
     * with request code 20190, which onRequestPermissionsResult matches.
     */
    public String[] permissions = {Manifest.permission.CAMERA};
    public FragmentManager fragmentManager;
    public FragmentTransaction fragmentTransaction;
    public String resultInfo = "";
    /**
     * Set by the upload task from ApiClient.storeFrontImage. It stays empty if that upload throws,
     * and is then sent as-is to cardLiveness and returned as HASH_FRONT.
     */
    public String frontHash = "";
    public String livenessResult = "";
    /**
     * Set by any background task that catches InterruptedIOException. Later tasks skip their
     * network calls while it is true, and returnResult clears it after reporting a timeout.
     */
    public boolean timedOut = false;
    /**
     * Code passed to ApiClient.ocrFront, with -1 for the plain identity card. When
     * SdkConfig.documentType matches none of the known types, it keeps its previous value.
     */
    public int documentType = -1;
    /**
     * Limits the OCR consent dialog to one showing per activity instance, although showOcrPrompt
     * is called from initViews, onUnderstand and the permission callback.
     */
    public boolean ocrPromptShown = false;

    @Override
    public void onUnderstand() {
        if (fragmentManager == null)
            fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.uiContainer, frontFragment);
        // commitNow applies the swap synchronously, so the front fragment is in place before
        // showOcrPrompt opens its dialog.
        fragmentTransaction.commitNow();
        showOcrPrompt();
    }
    @Override
    public int getLayoutId() {
        return R.layout.activity_vnpt_identity;
    }

    @Override
    public void initViews() {
        // Without camera permission, the user gets either an explanation dialog first or the
        // system request directly. Setup continues below in both cases, so the fragments are added
        // before permission is granted.
        if (ContextCompat.checkSelfPermission(this, permissions[0])
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                EkycDialogHelper.showConfirmDialog(this, getResources().getString(R.string.title_request_permission), getResources().getString(R.string.request_permission), new FrontActivityPermissionListener(this));
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, permissions, 20190);
            }
        }
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        helpCardFragment = HelpCardFragment.newInstance();
        helpCardFragment.listener = this;
        frontFragment = EkycFrontFragment.newInstance();
        frontFragment.callback = this;
        // Only one camera fragment is created, and both kinds use the same tag. cameraFragment
        // stays null on the Camera1 path, so any code that uses it must check for null.
        if (DeviceUtils.isCamera2Supported()) {
            cameraFragment = CameraFragment.newInstance();
            fragmentTransaction.add(R.id.cameraContainer, cameraFragment, "CameraFragment");
        } else {
            camera1Fragment = new Camera1Fragment();
            fragmentTransaction.add(R.id.cameraContainer, camera1Fragment, "CameraFragment");
        }
        // With the tutorial on, the help card shows first, and the front fragment and consent
        // prompt wait for onUnderstand.
        if (SdkConfig.isShowTutorial) {
            fragmentTransaction.add(R.id.uiContainer, helpCardFragment, "UIFragment");
        } else {
            fragmentTransaction.add(R.id.uiContainer, frontFragment, "UIFragment");
            showOcrPrompt();
        }
        // commitAllowingStateLoss lets the transaction go through even after the activity state
        // was saved; that saved state then does not include these fragments.
        fragmentTransaction.commitAllowingStateLoss();
        ApiClient.resetState();
    }


    @Override
    public void onImagesCaptured(final Bitmap fullBitmap, final Bitmap previewBitmap) {
        // Invalid captures are dropped silently, and no loading dialog is shown.
        if(DeviceUtils.isInvalid(fullBitmap, previewBitmap)){
            return;
        }
        showLoadingDialog();
        SdkConfig.lastStep = SDKEnum.LastStepEnum.Processing.getValue();
        // Saves both sizes under fixed keys that later tasks and returnResult read back by key.
        // The bitmaps are recycled only after both saves, so nothing may use them after this task.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageStore.saveImage(VnptFrontActivity.this, previewBitmap, "front_preview");
                ImageStore.saveImage(VnptFrontActivity.this, fullBitmap, "front_full");
                previewBitmap.recycle();
                fullBitmap.recycle();
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // isShowRequiredPermissionDecree chooses which of the two saved copies is uploaded; both are
                // always saved.
                final String imageKey = SdkConfig.isShowRequiredPermissionDecree ? "front_full" : "front_preview";
                try {
                    // The upload reads the saved image by key, so it relies on the save task
                    // having finished first.
                    frontHash = ApiClient.storeFrontImage(getApplicationContext(), imageKey);
                } catch (InterruptedIOException e) {
                    timedOut = true;
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (SdkConfig.isCheckLivenessCard) {
                    try {
                        // After a timed-out upload, the liveness call is skipped and
                        // livenessResult stays empty.
                        if (!timedOut) {
                            livenessResult = ApiClient.cardLiveness(frontHash);
                        }
                    } catch (InterruptedIOException e) {
                        timedOut = true;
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
                try {
                    // Maps the configured type to the OCR code: PASSPORT gives 5, MILITARY_CARD 7,
                    // DRIVER_LICENSE 6, IDENTITY_CARD_CHIP 9 and IDENTITY_CARD -1.
                    if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()) {
                        documentType = -1;
                    }
                    if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()) {
                        documentType = 5;
                    } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
                        documentType = 7;
                    } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
                        documentType = 6;
                    } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD_CHIP.getValue()) {
                        documentType = 9;
                    }

                    // Checks the mapped code against the configured type. On a mismatch,
                    // resultInfo gets the document_illegal message, returnResult runs from this
                    // background task, and OCR is skipped. Trace: PASSPORT maps to 5, the check
                    // sees 5 and falls through to ocrFront(5).
                    if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()) {
                        if (documentType == -1) {
                            //do nothing
                        } else {
                            resultInfo = getResources().getString(R.string.document_illegal);
                            returnResult();
                            return;
                        }
                    } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()) {
                        if (documentType == 5) {
                            //do nothing
                        } else {
                            resultInfo = getResources().getString(R.string.document_illegal);
                            returnResult();
                            return;
                        }
                    } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
                        if (documentType == 7) {
                            //do nothing
                        } else {
                            resultInfo = getResources().getString(R.string.document_illegal);
                            returnResult();
                            return;
                        }
                    } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
                        if (documentType == 6) {
                            //do nothing
                        } else {
                            resultInfo = getResources().getString(R.string.document_illegal);
                            returnResult();
                            return;
                        }
                    } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD_CHIP.getValue()) {
                        if (documentType == 9) {
                            //do nothing
                        } else {
                            resultInfo = getResources().getString(R.string.document_illegal);
                            returnResult();
                            return;
                        }
                    }
                    // After any earlier timeout, OCR is skipped and resultInfo stays as it was.
                    if (!timedOut) {
                        resultInfo = ApiClient.ocrFront(documentType);
                    }
                } catch (InterruptedIOException e) {
                    timedOut = true;
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Queued last, so it runs after the save, upload, liveness and OCR tasks. It moves to the
        // UI thread to dismiss the loading dialog before returning the result.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        returnResult();
                    }
                });
            }
        });
    }

    /**
     * Packs everything gathered so far into the result Intent and closes the activity. Fields the
     * background tasks never set go out as empty strings.
     */
    public final void returnResult() {
        releaseCardWrapper();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("INFO_RESULT", resultInfo);
        // A missing connection is reported ahead of a timeout, and in that case timedOut is not
        // cleared.
        if (!DeviceUtils.isNetworkConnected(this)) {
            returnIntent.putExtra("NETWORK_PROBLEM", "no_connected");
        } else if (timedOut) {
            returnIntent.putExtra("NETWORK_PROBLEM", "timeout");
            timedOut = false;
        }
        returnIntent.putExtra("LIVENESS_CARD_FRONT_RESULT", livenessResult);
        returnIntent.putExtra("FRONT_IMAGE", ImageStore.getImagePath(getApplicationContext(), "front_preview"));
        returnIntent.putExtra("FRONT_IMAGE_FULL", ImageStore.getImagePath(getApplicationContext(), "front_full"));
        returnIntent.putExtra("HASH_FRONT", frontHash);
        // Sends the two values joined by a comma; for example, values 12 and 30 give 12,30.
        returnIntent.putExtra("CROP_PARAM", cropParam[0] + "," + cropParam[1]);

        // lastStep moves from Processing, set in onImagesCaptured, to Done before it is copied
        // into the Intent.
        SdkConfig.lastStep = SDKEnum.LastStepEnum.Done.getValue();
        returnIntent.putExtra("LAST_STEP", SdkConfig.lastStep);
        returnIntent.putExtra("CLIENT_SESSION_RESULT", SdkConfig.clientSession);

        if (SdkConfig.isRecordingOcr) {
            returnIntent.putExtra("TOKEN_WATERMARK_RESULT", SdkConfig.tokenWatermark);
        }
        // Every outcome here uses RESULT_OK, so callers must inspect INFO_RESULT and
        // NETWORK_PROBLEM to tell success from failure.
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    public final void showOcrPrompt() {
        // Does nothing until camera permission is granted; the permission callback calls it again
        // once it is.
        if (ContextCompat.checkSelfPermission(this, permissions[0])
                == PackageManager.PERMISSION_GRANTED) {

            if (SdkConfig.isCompareFaces && !ocrPromptShown) {
                ocrPromptShown = true;
                EkycDialogHelper.showDecreeThirteenDialog(this, getString(R.string.tv_allow_collect_ocr), new EkycDialogHelper.ChoiceListener() {
                    @Override
                    public void onYes() {
                        // cameraFragment is null on the Camera1 path, so Yes enables capture only
                        // on the Camera2 fragment.
                        CameraFragment ocrCameraFrag = cameraFragment;
                        if (ocrCameraFrag != null) {
                            ocrCameraFrag.setCaptureEnabled(true);
                        }
                    }

                    @Override
                    public void onNo() {
                        // Declining OCR collection ends the step through finishWithResult instead
                        // of returnResult.
                        finishWithResult();
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly; the step ends only through Yes in the exit
        // dialog, via finishWithResult.
        EkycDialogHelper.showConfirmExitDialog(this, new EkycDialogHelper.ChoiceListener() {
            @Override
            public void onNo() {
                // do nothing
            }

            @Override
            public void onYes() {
                finishWithResult();
            }
        });
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Matches the code used in initViews and in the retry dialog below.
            case 20190: {
                // If request is cancelled, the result arrays are empty.
                int failPermission = 0;
                final Map<String, Integer> perms = new HashMap<>();
                // Collects only denied entries. An empty grantResults array counts as zero denials
                // and takes the granted branch.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        perms.put(permissions[i], grantResults[i]);
                        failPermission++;
                    }
                }
                if (failPermission == 0) {
                    // Starts the camera here only on the Camera2 path and only when the tutorial
                    // is off; with the tutorial on, showOcrPrompt waits for onUnderstand.
                    if (cameraFragment != null) {
                        CameraFragment ocr = cameraFragment;
                        if (!SdkConfig.isShowTutorial) {
                            ocr.startCamera();
                            showOcrPrompt();
                        }
                    }
                } else {
                    for (Map.Entry<String, Integer> entry : perms.entrySet()) {
                        // If a rationale may still be shown, Yes asks again with the same request
                        // code. Otherwise the system will not ask again, so Yes opens this app's
                        // details page in Settings.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, entry.getKey())) {
                            EkycDialogHelper.showConfirmDialog(this, getResources().getString(R.string.title_request_permission), getResources().getString(R.string.request_permission), new EkycDialogHelper.ChoiceListener() {
                                @Override
                                public void onYes() {
                                    // Uses the callback's permissions parameter rather than the
                                    // field, so the same set is requested again.
                                    ActivityCompat.requestPermissions(VnptFrontActivity.this, permissions, 20190);
                                }

                                @Override
                                public void onNo() {
                                    // Refusing ends the activity with finish alone, so no result
                                    // extras are set on this path.
                                    releaseCardWrapper();
                                    finish();
                                }
                            });
                        } else {
                            EkycDialogHelper.showConfirmDialog(this, getResources().getString(R.string.title_request_permission), getResources().getString(R.string.request_permission_denied), new EkycDialogHelper.ChoiceListener() {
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
                        // Only the first denied permission is handled
                        break;
                    }
                }
            }
        }
    }
}
