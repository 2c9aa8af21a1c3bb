/*
 * Hosts the rear-side card capture step. It asks for camera permission, then places a camera
 * fragment under a RearCaptureFragment overlay and receives the confirmed images through the
 * ImageCallback; the camera fragment uses Camera2 or Camera1 depending on device support.
 * onImagesConfirmed queues saving, upload, an optional card liveness check and result delivery on
 * backgroundHandler. Later steps read rearHash, networkTimeout and livenessCardResult, which
 * earlier steps write. The collected data goes back to the caller as extras of a RESULT_OK intent
 * before the activity finishes.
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
import androidx.fragment.app.FragmentTransaction;

import app.api.ApiClient;

import ekyc.Camera1Fragment;
import ekyc.CameraFragment;
import ekyc.RearCaptureFragment;

import util.DeviceUtils;
import util.ImageStore;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.EkycDialogHelper;
import com.telviren.idg.sdk.utils.SdkConfig;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Registers itself as the imageCallback of RearCaptureFragment in initViews, so confirmed captures
 * arrive in onImagesConfirmed.
 */
public class VnptRearActivity
        extends BaseEkycActivity
        implements RearCaptureFragment.ImageCallback {

    /**
     * Only index 0 is read when checking and explaining the permission, so CAMERA is the one
     * checked; the whole array is passed to the system request.
     */
    public String[] requiredPermissions = new String[]{
            Manifest.permission.CAMERA,
    };
    /**
     * Upload hash of the rear image. It stays empty until the store step succeeds, and it is
     * passed both to the liveness call and to the HASH_REAR extra.
     */
    public String rearHash = "";
    /**
     * Set by either network step on InterruptedIOException. Once set, later network steps are
     * skipped, and the result step reports a timeout and clears the flag.
     */
    public boolean networkTimeout = false;
    /**
     * Raw response of the card liveness call; it stays empty when the check is off, skipped or
     * failed.
     */
    public String livenessCardResult = "";

    public FragmentTransaction fragmentTransaction;

    @Override
    public int getLayoutId() {
        return R.layout.activity_vnpt_identity;
    }

    @Override
    public void onBackPressed() {
        // Exit happens only on a confirmed yes; choosing no leaves the capture screen as it is.
        EkycDialogHelper.showConfirmExitDialog(this, new EkycDialogHelper.ChoiceListener() {
            @Override
            public void onYes() {
                finishWithResult();
            }

            @Override
            public void onNo() {
                // do nothing
            }
        });
    }

    @Override
    public void initViews() {
        // init permissions
        if (ContextCompat.checkSelfPermission(this, requiredPermissions[0]) !=
                PackageManager.PERMISSION_GRANTED) {
            // A true rationale means the user denied the permission before, so a dialog explains
            // it first. Otherwise the system prompt is shown at once, with the request code 20210
            // that onRequestPermissionsResult checks for.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, requiredPermissions[0])) {
                EkycDialogHelper.showConfirmDialog(this,
                        getResources().getString(R.string.title_request_permission),
                        getResources().getString(R.string.request_permission),
                        new RearActivityPermissionListener(this));
            } else {
                ActivityCompat.requestPermissions(this, requiredPermissions, 20210);
            }
        }
        // end init permission

        /**
         * Init Camera
         */
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The capture UI goes into uiContainer above the camera preview in cameraContainer.
        // Setting imageCallback routes confirmed images back to onImagesConfirmed.
        rearFragment = RearCaptureFragment.newInstance();
        rearFragment.imageCallback = this;

        // is support camera2
        if (DeviceUtils.isCamera2Supported()) {
            // Both branches add the fragment under the tag CameraFragment. Only the Camera2
            // fragment is kept in cameraFragment, the field onRequestPermissionsResult later
            // starts.
            cameraFragment = CameraFragment.newInstance();
            fragmentTransaction.add(R.id.cameraContainer, cameraFragment, "CameraFragment");
        } else {
            camera1Fragment = new Camera1Fragment();
            fragmentTransaction.add(R.id.cameraContainer, camera1Fragment, "CameraFragment");
        }
        fragmentTransaction.add(R.id.uiContainer, rearFragment, "UIFragment");
        fragmentTransaction.commit();

        ApiClient.resetState();
    }

    /**
     * Processing rear task
     */
    @Override
    public void onImagesConfirmed(final Bitmap fullBitmap, final Bitmap previewBitmap) {
        // An invalid pair returns here, before any loading dialog or background work is started.
        if (DeviceUtils.isInvalid(fullBitmap, previewBitmap)) {
            return;
        }
        showLoadingDialog();
        // Four tasks are posted in order, and each later one reads files or fields produced by
        // earlier ones. The step therefore relies on backgroundHandler running them one after
        // another.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageStore.saveImage(VnptRearActivity.this, previewBitmap,
                        "rear_preview");

                ImageStore.saveImage(VnptRearActivity.this, fullBitmap,
                        "rear_full");

                // The bitmaps are recycled only after both saves; later steps work from the saved
                // files by name, not from these bitmaps.
                previewBitmap.recycle();
                fullBitmap.recycle();
            }
        });
        // start background thread
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!networkTimeout) {
                        // The flag picks which saved file is uploaded: rear_full when
                        // isShowRequiredPermissionDecree is true, otherwise rear_preview. The
                        // returned hash is kept for the liveness step and the result.
                        rearHash = ApiClient.storeBackImage(getApplicationContext(),
                                SdkConfig.isShowRequiredPermissionDecree
                                        ? "rear_full"
                                        : "rear_preview");
                    }
                } catch (InterruptedIOException e) {
                    // A timeout sets the flag so the liveness step below is skipped. Any other
                    // failure is only logged and leaves rearHash unchanged.
                    networkTimeout = true;
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // LIVENESS CARD
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (SdkConfig.isCheckLivenessCard) {
                    try {
                        if (!networkTimeout) {
                            // Uses whatever rearHash holds at this point, which is still empty if
                            // the store step never succeeded.
                            livenessCardResult = ApiClient.cardLiveness(rearHash);
                        }
                    } catch (InterruptedIOException e) {
                        networkTimeout = true;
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
                // Dialog dismissal, setResult and finish run on the UI thread, after the preceding
                // background tasks.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        releaseCardWrapper();
                        Intent responseIntent = new Intent();

                        // The missing connection is checked first and wins over a timeout; in that
                        // case networkTimeout stays set.
                        if (!DeviceUtils.isNetworkConnected(VnptRearActivity.this)) {
                            responseIntent.putExtra("NETWORK_PROBLEM", "no_connected");
                        } else if (networkTimeout) { // show timeout notification to user
                            responseIntent.putExtra("NETWORK_PROBLEM", "timeout");
                            networkTimeout = false; // reset state
                        }

                        responseIntent.putExtra(
                                "LIVENESS_CARD_REAR_RESULT",
                                livenessCardResult);

                        // REAR_IMAGE and REAR_IMAGE_FULL carry the paths of the files saved in the
                        // first task, not the images themselves.
                        responseIntent.putExtra(
                                "REAR_IMAGE",
                                ImageStore.getImagePath(getApplicationContext(), "rear_preview"));

                        responseIntent.putExtra(
                                "REAR_IMAGE_FULL",
                                ImageStore.getImagePath(getApplicationContext(), "rear_full"));

                        // return result to the calling activity
                        responseIntent.putExtra("HASH_REAR", rearHash);
                        // CLIENT_SESSION_RESULT carries SdkConfig.clientSessionResult.
                        responseIntent.putExtra("CLIENT_SESSION_RESULT", SdkConfig.clientSessionResult);
                        setResult(Activity.RESULT_OK, responseIntent);
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the reply to the request code 20210 used in initViews is handled.
        if (requestCode == 20210) {
            HashMap<String, Integer> mapPermissions = new HashMap<>();
            int deniedCount = 0;
            // Denied entries are collected by name. An empty grant array leaves deniedCount at 0,
            // which counts as all granted.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    mapPermissions.put(permissions[i], grantResults[i]);
                    deniedCount++;
                }
            }

            // if all permissions are granted
            if (deniedCount == 0) {
                // The camera is started here only for the Camera2 fragment, and only when
                // watermarking is disabled.
                if (cameraFragment != null && !SdkConfig.isEnableWatermark) {
                    cameraFragment.startCamera();
                }
            } else {
                for (Map.Entry<String, Integer> entry : mapPermissions.entrySet()) {
                    String permissionName = entry.getKey();
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName);
                    // permission denied, but not check "Never ask again"
                    if (showRationale) {
                        // show dialog again to request permission
                        EkycDialogHelper.showConfirmDialog(
                                this,
                                getResources().getString(R.string.title_request_permission),
                                getResources().getString(R.string.request_permission),
                                new EkycDialogHelper.ChoiceListener() {
                                    @Override
                                    public void onNo() {
                                        releaseCardWrapper();
                                        finish();
                                    }

                                    @Override
                                    public void onYes() {
                                        // Asks again for the same permissions passed into this
                                        // callback, so the reply comes back to this method.
                                        ActivityCompat.requestPermissions(
                                                VnptRearActivity.this,
                                                permissions,
                                                20210);
                                    }
                                });
                    } else {
                        // permission denied and check "Never ask again"
                        EkycDialogHelper.showConfirmDialog(
                                this,
                                getResources().getString(R.string.title_request_permission),
                                getResources().getString(R.string.request_permission_denied),
                                new EkycDialogHelper.ChoiceListener() {
                                    @Override
                                    public void onYes() {
                                        // go to settings application
                                        Intent intent = new Intent();
                                        // Opens this app's details page in system settings,
                                        // because the system prompt will no longer appear.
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
                    // Only the first denied permission gets a dialog; the loop exits after it.
                    break;
                }
            }
        }
    }
}
