/*
 * Runs an identity-capture flow: the card front, the card rear for card document types, then a
 * face step, and returns all results to the caller in one result Intent. Fragment callbacks drive
 * the flow. Each callback swaps the UI fragment in uiContainer and, when needed, the camera
 * fragment in cameraContainer, using the tags "UIFragment" and "CameraFragment". Saving, uploading
 * and server checks run as Runnables posted to backgroundHandler, and they write their results
 * into this activity's public fields. Each of the four load methods raises a done flag, and the
 * one that sees all four flags up moves to the UI thread to close the loading dialog and call
 * setResultAndFinish. A shared networkTimeout flag makes guarded network calls skip once a timeout
 * has been seen, and it is reported back as NETWORK_PROBLEM.
 */
package com.telviren.idg.sdk.activity;

import ai.icenter.face3d.native_lib.Utils.MESSAGE;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.ApiClient;
import app.face.callback.CancelListener;
import app.face.callback.FinishListener;
import app.face.callback.FrameResultListener;
import app.face.fragment.FaceCaptureFragment;
import app.face.fragment.HelpOvalFragment;
import app.face.fragment.HelpVideoOvalFragment;
import app.face.fragment.CaptureController;
import app.face.fragment.OvalFarFragment;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.EkycDialogHelper;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.utils.SDKEnum.CameraEnum;
import com.telviren.idg.sdk.utils.SDKEnum.DocumentTypeEnum;
import com.telviren.idg.sdk.utils.SDKEnum.LastStepEnum;
import com.telviren.idg.sdk.utils.SDKEnum.ModeVersionFaceOval;
import com.telviren.idg.sdk.utils.SDKEnum.TypeValidateDocument;
import com.telviren.idg.sdk.utils.SDKEnum.UIFragmentEnum;
import com.telviren.idg.sdk.utils.SDKEnum.VersionSDKEnum;
import com.telviren.idg.sdk.utils.SdkConfig;

import ekyc.BaseFragment;
import ekyc.Camera1Fragment;
import ekyc.CameraFragment;
import ekyc.CaptureFragment;
import ekyc.EkycFrontFragment;
import ekyc.HelpCardFragment;
import ekyc.HelpPortraitFragment;
import ekyc.PortraitFragment;
import ekyc.QrScanFragment;
import ekyc.RearCaptureFragment;

import util.DeviceUtils;
import util.ImageStore;

import sdk.callback.StatusCallback;
import sdk.callback.StringCallback;
import sdk.callback.TripleResultCallback;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Serves as the listener for the fragments it builds: initViews assigns this activity to their
 * callback fields, and the overridden methods below move the flow to its next screen.
 */
public class VnptIdentityActivity extends BaseEkycActivity implements
    EkycFrontFragment.CaptureCallback,
    RearCaptureFragment.ImageCallback,
    PortraitFragment.PortraitCallback,
    CancelListener,
    FinishListener, HelpCardFragment.OnUnderstandListener,
    StatusCallback, TripleResultCallback, StringCallback, QrScanFragment.QrAcceptListener,
    HelpVideoOvalFragment.GuideCallback, HelpOvalFragment.UnderstandCallback,
    FrameResultListener {

  public static final int DEFAULT_INDEX = 0;

  /**
   * Assigned in initViews and set to null in onDestroy. replaceUiFragment and replaceFragments
   * fetch it again when it is null, while restartCapture and rebuildCameraFragments use it as it
   * stands.
   */
  public FragmentManager fragmentManager;

  // Flags
  public boolean infoDone = false;
  /**
   * Completion flags for the four background loads, infoDone included. Each loader sets its flag
   * in a finally block, so the flag rises whether the call returned, threw or was skipped.
   * isAllDone needs all four to be true.
   */
  public boolean compareDone = false;
  public boolean livenessDone = false;
  public boolean maskedDone = false;

  /**
   * Only index 0 is read, both by the permission checks and by the request built from this array.
   */
  public String[] cameraPermissions = {Manifest.permission.CAMERA};
  /**
   * Result payloads start as empty strings and stay empty when their call is skipped or throws.
   * setResultAndFinish copies them into the Intent as they are.
   */
  public String infoResult = "";
  public String compareResult = "";
  public String livenessFaceResult = "";
  /**
   * Hashes returned by the uploads. hashFront and hashRear are also passed to cardLiveness, and
   * the face hashes are written to the Intent only when not empty.
   */
  public String hashFront = "";
  public String hashRear = "";
  public String maskedFaceResult = "";
  public String hashPortrait = "";
  public String hashNearPortrait = "";
  public String hashFarPortrait = "";
  public String hashScan3dPortrait = "";
  /**
   * Filled only when SdkConfig.isShowSwitchCamera is set, from cardLiveness on the matching card
   * hash.
   */
  public String livenessCardFront = "";
  public String livenessCardRear = "";

  /**
   * Raised by a timeout in any background job. While it is true, each guarded call is skipped.
   * setResultAndFinish reports it and then clears it.
   */
  public boolean networkTimeout = false;
  /**
   * Tells replaceUiFragment to add the current camera fragment in the same transaction as the next
   * UI fragment. It is cleared after one use, so the camera is added once per request.
   */
  public boolean needAddCameraFragment = false;
  /**
   * Keeps requestCollectPermission from showing its dialog more than once per activity instance.
   */
  public boolean decreeDialogShown = false;

  /**
   * Calls ApiClient.ocrIdCard unless a timeout was already seen, then marks infoDone. It runs
   * inside a background Runnable, so it writes infoResult off the UI thread and finishes through
   * finishOnUi.
   */
  public static void loadInfoResult(VnptIdentityActivity activity) {
    try {
      if (!activity.networkTimeout) {
        activity.infoResult = ApiClient.ocrIdCard();
      }
    } catch (InterruptedIOException e) {
      // InterruptedIOException also covers SocketTimeoutException, so a socket timeout lands here
      // and raises the flag. JSON and other IO errors are only printed.
      activity.networkTimeout = true;
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      activity.infoDone = true;
    }
    // Checked after the flag is set. The loader that completes last sees all four flags true and
    // closes the activity, and the earlier loaders fall through.
    if (activity.isAllDone()) {
      activity.finishOnUi();
    }
  }

  /**
   * Chooses the endpoint by SdkConfig.isUseExternalServer: false calls faceCompare, and true calls
   * faceCompareGeneral.
   */
  public static void loadCompareResult(VnptIdentityActivity activity) {
    try {
      if (!activity.networkTimeout) {
        activity.compareResult =
            !SdkConfig.isUseExternalServer ? ApiClient.faceCompare()
                : ApiClient.faceCompareGeneral();
      }
    } catch (SocketTimeoutException e) {
      // Here only SocketTimeoutException raises the timeout flag. Any other exception, including
      // other InterruptedIOException subclasses, is logged and leaves the flag unchanged.
      activity.networkTimeout = true;
    } catch (Exception e) {
      Log.e("IDG_VNPTIdentity", "Cannot compare -> " + e);
    } finally {
      activity.compareDone = true;
    }
    if (activity.isAllDone()) {
      activity.finishOnUi();
    }
  }

  /**
   * faceMask is called only when SdkConfig.isShowTutorial is set. Otherwise maskedFaceResult stays
   * as it was, but maskedDone still rises, so completion does not wait on it.
   */
  public static void loadMaskedFaceResult(VnptIdentityActivity activity) {
    try {
      if (!activity.networkTimeout) {
        if (SdkConfig.isShowTutorial) {
          activity.maskedFaceResult = ApiClient.faceMask();
        }
      }
    } catch (InterruptedIOException e) {
      activity.networkTimeout = true;
    } catch (IOException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    } finally {
      activity.maskedDone = true;
    }
    if (activity.isAllDone()) {
      activity.finishOnUi();
    }
  }

  /**
   * Skipped on timeout or when livenessMode is NONE. STANDARD calls faceLiveness. ADVANCED calls
   * faceLiveness3d unless faceOvalMode is FACE_FAR: ADVANCED with FACE_FAR gives faceLiveness, and
   * ADVANCED with FACE_FULL gives faceLiveness3d. Any other version makes no call.
   */
  public static void loadLivenessFaceResult(VnptIdentityActivity activity) {
    try {
      if (!activity.networkTimeout && SdkConfig.livenessMode != SDKEnum.ModeCheckLiveNessFace.NONE.getValue()) {
        if (SdkConfig.sdkVersion == VersionSDKEnum.STANDARD.getValue()) {
          activity.livenessFaceResult = ApiClient.faceLiveness();
        } else if (SdkConfig.sdkVersion == VersionSDKEnum.ADVANCED.getValue()) {
          activity.livenessFaceResult =
              SdkConfig.faceOvalMode != ModeVersionFaceOval.FACE_FAR.getValue()
                  ? ApiClient.faceLiveness3d() : ApiClient.faceLiveness();
        }
      }
    } catch (InterruptedIOException e) {
      activity.networkTimeout = true;
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      activity.livenessDone = true;
    }
    if (activity.isAllDone()) {
      activity.finishOnUi();
    }
  }

  /**
   * Stores the flag and returns the same value. The upload Runnable in onResult uses it to raise
   * the flag through the outer activity.
   */
  public static boolean setNetworkTimeout(VnptIdentityActivity activity, boolean value) {
    activity.networkTimeout = value;
    return value;
  }

  @Override
  public int getLayoutId() {
    return R.layout.activity_vnpt_identity;
  }

  /**
   * Builds up front every fragment the flow may need, wires this activity in as their listener,
   * and adds the first screen in one transaction. Which fields get filled depends on sdkVersion,
   * helpOvalMode and Camera2 support, so later steps choose among the same fields with matching
   * branches.
   */
  @Override
  public void initViews() {
    // Request permissions
    if (ContextCompat.checkSelfPermission(this, cameraPermissions[0])
        != PackageManager.PERMISSION_GRANTED) {
      // When camera permission is missing, a rationale case shows a dialog handled by
      // IdentityActivityPermissionListener, and otherwise the permission is requested directly
      // with code 20190, the code onRequestPermissionsResult matches. Fragment setup below carries
      // on without waiting for the answer.
      boolean showRationale =
          ActivityCompat.shouldShowRequestPermissionRationale(this, cameraPermissions[0]);
      if (showRationale) {
        EkycDialogHelper.showConfirmDialog(this, getResources().getString(
            R.string.title_request_permission), getResources().getString(
            R.string.request_permission), new IdentityActivityPermissionListener(this));
      } else {
        ActivityCompat.requestPermissions(this, cameraPermissions, 20190);
      }
    }
    //add fragment
    fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    // The fade animations apply to the fragments added by this transaction.
    transaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);

    /* FRAGMENTS */
    frontFragment = EkycFrontFragment.newInstance();
    frontFragment.callback = this;

    rearFragment = RearCaptureFragment.newInstance();
    rearFragment.imageCallback = this;

    // STANDARD uses PortraitFragment as its face UI, and every other version uses OvalFarFragment.
    // onStatus and onMessage therefore rely on the non-STANDARD branch having run.
    if (SdkConfig.sdkVersion == VersionSDKEnum.STANDARD.getValue()) {
      Bundle portraitBundle = new Bundle();
      PortraitFragment portraitFragment = new PortraitFragment();
      portraitFragment.setArguments(portraitBundle);
      this.portraitFragment = portraitFragment;
      portraitFragment.callback = this;
      portraitFragment.cameraSwitchListener = this;
    } else {
      ovalFarFragment = OvalFarFragment.newInstance();
      ovalFarFragment.listener = this;
    }

    qrScanFragment = QrScanFragment.newInstance();
    qrScanFragment.acceptListener = this;

    // Help Oval
    if (SdkConfig.helpOvalMode == SDKEnum.ModelHelpOvalEnum.HELP_V1.getValue()
        || SdkConfig.helpOvalMode == SDKEnum.ModelHelpOvalEnum.DEFAULT.getValue()) {
      // HELP_V1 and DEFAULT both use the video help. HELP_V2 uses HelpOvalFragment. Any other mode
      // leaves both help fields as they were.
      Bundle helpVideoBundle = new Bundle();
      HelpVideoOvalFragment videoFragment = new HelpVideoOvalFragment();
      videoFragment.setArguments(helpVideoBundle);
      helpVideoOvalFragment = videoFragment;
      videoFragment.callback = this;
    } else if (SdkConfig.helpOvalMode == SDKEnum.ModelHelpOvalEnum.HELP_V2.getValue()) {
      Bundle helpOvalBundle = new Bundle();
      HelpOvalFragment ovalFragment = new HelpOvalFragment();
      ovalFragment.setArguments(helpOvalBundle);
      helpOvalFragment = ovalFragment;
      ovalFragment.callback = this;
    }
    // Camera Fragment
    if (DeviceUtils.isCamera2Supported()) {
      // One of cameraFragment and camera1Fragment is created, chosen by Camera2 support. The
      // Camera2 one also gets this activity as its frame listener, which feeds onFrameResult.
      cameraFragment = CameraFragment.newInstance();
      cameraFragment.frameResultListener = this;
    } else {
      camera1Fragment = new Camera1Fragment();
    }
    // Capture Fragment
    if (SdkConfig.sdkVersion == VersionSDKEnum.STANDARD.getValue()) {
      // STANDARD creates captureFragment only when Camera2 is supported. Without it,
      // attachFragmentsForVersion uses camera1Fragment instead.
      if (DeviceUtils.isCamera2Supported()) {
        Bundle captureBundle = new Bundle();
        CaptureFragment captureFragment = new CaptureFragment();
        captureFragment.setArguments(captureBundle);
        this.captureFragment = captureFragment;
      }
    } else if (SdkConfig.sdkVersion == VersionSDKEnum.ADVANCED.getValue()) {
      if (DeviceUtils.isCamera2Supported()) {
        // ADVANCED uses CaptureController with Camera2 and FaceCaptureFragment otherwise. Both
        // report state and results back to this activity, which leads to onStatus, onMessage and
        // onResult.
        captureController = CaptureController.newInstance();
        captureController.stateListener = this;
        captureController.resultListener = this;
        captureController.cameraErrorListener = this;
      } else {
        faceCaptureFragment = FaceCaptureFragment.newInstance();
        faceCaptureFragment.stateListener = this;
        faceCaptureFragment.resultListener = this;
      }
    }
    // Help Portrait Fragment
    Bundle helpPortraitBundle = new Bundle();
    HelpPortraitFragment portraitGuideFragment = new HelpPortraitFragment();
    portraitGuideFragment.setArguments(helpPortraitBundle);
    helpPortraitFragment = portraitGuideFragment;
    portraitGuideFragment.guideListener = this;
    helpCardFragment = HelpCardFragment.newInstance();
    helpCardFragment.listener = this;
    // Chooses the first screen. With isEnableWatermark it is the card help screen. Otherwise a
    // chip identity card with isCheckLivenessCard gets the QR scan, and any other case gets the
    // camera plus front capture. For example, IDENTITY_CARD without watermark shows the camera and
    // the front fragment at once.
    if (SdkConfig.isEnableWatermark) {
      transaction.add(R.id.uiContainer, helpCardFragment, "UIFragment");
    } else {
      if (SdkConfig.documentType == DocumentTypeEnum.IDENTITY_CARD_CHIP.getValue()
          && SdkConfig.isCheckLivenessCard) {
        transaction.add(R.id.uiContainer, qrScanFragment, "UIFragment");
      } else {
        if (DeviceUtils.isCamera2Supported()) {
          transaction.add(R.id.cameraContainer, cameraFragment, "CameraFragment");
        } else {
          transaction.add(R.id.cameraContainer, camera1Fragment, "CameraFragment");
        }
        transaction.add(R.id.uiContainer, frontFragment, "UIFragment");
      }
      // On the watermark path this call is left to onUnderstand, after the help screen is
      // dismissed.
      requestCollectPermission();
    }
    // commitAllowingStateLoss lets the commit proceed even after state has been saved, in which
    // case this fragment change may be lost on restore.
    transaction.commitAllowingStateLoss();
    ApiClient.resetState();
  }

  /**
   * Called on TIME_EXCEED. It drops the current camera fragment, builds a fresh one without adding
   * it, and returns to the card help screen. The new camera fragment is added later by
   * replaceUiFragment, once onUnderstand or onAccepted sets needAddCameraFragment.
   */
  public void restartCapture() {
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
        // The QR fragment is rebuilt only when its acceptListener is null. Otherwise the existing
        // instance is reused.
        if (qrScanFragment.acceptListener == null) {
          qrScanFragment = QrScanFragment.newInstance();
          qrScanFragment.acceptListener = this;
        }
      }
    }
    replaceUiFragment(helpCardFragment);
  }

  @Override
  public void onAccepted() {
    // Accepting the QR scan moves to front capture and adds the camera fragment in the same
    // transaction.
    needAddCameraFragment = true;
    replaceUiFragment(frontFragment);
  }

  @Override
  public void onUnderstand() {
    // Leaving the card help screen. A chip identity card with card liveness goes to the QR scan,
    // which adds the camera later through onAccepted. Any other case goes straight to front
    // capture with the camera.
    BaseFragment fragment = null;
    if (SdkConfig.documentType == DocumentTypeEnum.IDENTITY_CARD_CHIP.getValue()
        && SdkConfig.isCheckLivenessCard) {
      fragment = qrScanFragment;
    } else {
      needAddCameraFragment = true;
      fragment = frontFragment;
    }
    replaceUiFragment(fragment);
    requestCollectPermission();
  }

  @Override
  public void onStatus(int status) {
    // Forwards the capture state to the oval UI. ovalFarFragment is created only outside STANDARD,
    // in initViews and rebuildCameraFragments.
    ovalFarFragment.setCaptureMode(status);
  }

  @Override
  public void onMessage(MESSAGE message) {
    ovalFarFragment.showFeedback(message);
  }

  /**
   * TIME_EXCEED restarts capture from the card help screen. cardType 0 is routed to the front
   * capture fragment and 1 to the rear one. Other values are ignored.
   */
  @Override
  public void onFrameResult(MESSAGE message, boolean isValid, int cardType) {
    if (message == MESSAGE.TIME_EXCEED) {
      restartCapture();
    } else {
      // Routing depends on documentValidateType. Advance passes the validity flag to both card
      // fragments. MediumFlip shows only the message on the front fragment. Any other type drops
      // the frame.
      if (SdkConfig.documentValidateType == TypeValidateDocument.Advance.getValue()) {
        if (cardType == 0) {
          frontFragment.handleCardMessage(message, isValid);
        } else if (cardType == 1) {
          rearFragment.handleCardStatus(message, isValid);
        }
      } else if (SdkConfig.documentValidateType == TypeValidateDocument.MediumFlip.getValue()) {
        if (cardType == 0) {
          frontFragment.showFlipMessage(message);
        }
      }
    }
  }

  @Override
  public void onText(String text) {
    // Any text received rebuilds the face step; the text itself is not read.
    rebuildCameraFragments();
  }

  /**
   * Resets the advanced face step. It removes the current face-capture fragment, creates fresh
   * capture and oval fragments wired to this activity, and then shows the help screen for
   * helpOvalMode. The new capture fragment is not added here; attachFragmentsForVersion adds it
   * when the help screen reports back.
   */
  public final void rebuildCameraFragments() {
    if (DeviceUtils.isCamera2Supported()) {
      fragmentManager.beginTransaction().remove(captureController).commitAllowingStateLoss();
    } else {
      fragmentManager.beginTransaction().remove(faceCaptureFragment).commitAllowingStateLoss();
    }

    if (DeviceUtils.isCamera2Supported()) {
      fragmentManager.beginTransaction().remove(captureController).commitAllowingStateLoss();
      captureController = CaptureController.newInstance();
      captureController.stateListener = this;
      captureController.resultListener = this;
      captureController.cameraErrorListener = this;
    } else {
      fragmentManager.beginTransaction().remove(faceCaptureFragment).commitAllowingStateLoss();
      faceCaptureFragment = FaceCaptureFragment.newInstance();
      faceCaptureFragment.stateListener = this;
      faceCaptureFragment.resultListener = this;
    }

    // A new OvalFarFragment, so that attachFragmentsForVersion, onStatus and onMessage all use the
    // fresh instance.
    ovalFarFragment = OvalFarFragment.newInstance();
    ovalFarFragment.listener = this;

    BaseFragment fragment = null;
    if (SdkConfig.helpOvalMode == SDKEnum.ModelHelpOvalEnum.HELP_V1.getValue()
        || SdkConfig.helpOvalMode == SDKEnum.ModelHelpOvalEnum.DEFAULT.getValue()) {
      fragment = helpVideoOvalFragment;
    } else if (SdkConfig.helpOvalMode == SDKEnum.ModelHelpOvalEnum.HELP_V2.getValue()) {
      fragment = helpOvalFragment;
    } else {
      // With an unrecognized helpOvalMode the fragments are rebuilt but the UI is left unchanged.
      return;
    }
    replaceUiFragment(fragment);
  }

  /**
   * When all three paths are empty, the face step is rebuilt for another try. Otherwise lastStep
   * becomes Processing, the loading dialog shows, and an upload job is queued, followed by the
   * compare, mask and liveness loaders.
   */
  @Override
  public void onResult(String nearPortraitPath, String farPortraitPath, String scan3dObjectPath) {
    if (DeviceUtils.isEmpty(nearPortraitPath)
        && DeviceUtils.isEmpty(farPortraitPath)
        && DeviceUtils.isEmpty(scan3dObjectPath)) {
      rebuildCameraFragments();
    } else {
      SdkConfig.lastStep = LastStepEnum.Processing.getValue();
      showLoadingDialog();

      backgroundHandler.post(new Runnable() {
        @Override
        public void run() {
          // This job raises no done flag. Completion waits on the three loaders queued below plus
          // infoDone, which was raised during the card step.
          try {
            if (!networkTimeout) {
              String farHash = null;
              // With isEnableScanQr set nothing is uploaded and the hashes become null. The far
              // portrait is uploaded in every mode, but near and 3D only under FACE_FULL. For
              // example, FACE_FAR uploads one image and FACE_FULL uploads three.
              if (!SdkConfig.isEnableScanQr) {
                farHash = ApiClient.uploadImageAtPath(farPortraitPath, "far_portrait");
                // Each hash is kept on ApiClient as well as in this activity. The compare and
                // liveness calls posted below take no arguments.
                ApiClient.faceImage = farHash;
              }
              hashFarPortrait = farHash;
              if (SdkConfig.faceOvalMode == ModeVersionFaceOval.FACE_FULL.getValue()) {
                String nearHash = null;
                if (!SdkConfig.isEnableScanQr) {
                  nearHash = ApiClient.uploadImageAtPath(nearPortraitPath, "near_portrait");
                  ApiClient.nearImage = nearHash;
                }
                hashNearPortrait = nearHash;
                String scan3dHash = null;
                if (!SdkConfig.isEnableScanQr) {
                  scan3dHash = ApiClient.uploadImageAtPath(scan3dObjectPath, "3d_portrait");
                  ApiClient.scan3d = scan3dHash;
                }
                hashScan3dPortrait = scan3dHash;
              }
            }
          } catch (InterruptedIOException e) {
            setNetworkTimeout(VnptIdentityActivity.this, true);
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      });

      // Posted after the upload job, so on a handler that runs posts in order the hashes are set
      // before compare, mask and liveness start.
      backgroundHandler.post(new Runnable() {
        @Override
        public void run() {
          loadCompareResult(VnptIdentityActivity.this);
        }
      });

      backgroundHandler.post(new Runnable() {
        @Override
        public void run() {
          loadMaskedFaceResult(VnptIdentityActivity.this);
        }
      });

      backgroundHandler.post(new Runnable() {
        @Override
        public void run() {
          loadLivenessFaceResult(VnptIdentityActivity.this);
        }
      });
    }
  }

  /**
   * Handles the confirmed rear image. Invalid bitmaps, as judged by DeviceUtils.isInvalid, are
   * ignored. Otherwise the preview stops and four jobs are queued: save, rear upload, card
   * liveness and OCR. The UI then moves on without waiting for them.
   */
  @Override
  public void onImagesConfirmed(Bitmap fullBitmap, Bitmap previewBitmap) {
    if (DeviceUtils.isInvalid(fullBitmap, previewBitmap)) {
      return;
    }

    if (cameraFragment != null) cameraFragment.stopPreview();
    // Saving and recycling happen in the same Runnable, so the bitmaps are written before they are
    // recycled. Later jobs read the saved file by name, not the bitmaps.
    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        ImageStore.saveImage(VnptIdentityActivity.this, previewBitmap, "rear_preview");
        ImageStore.saveImage(VnptIdentityActivity.this, fullBitmap, "rear_full");
        previewBitmap.recycle();
        fullBitmap.recycle();
      }
    });
    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {

        // isShowRequiredPermissionDecree selects the full-size file for upload, and otherwise the
        // preview file is sent.
        String name = SdkConfig.isShowRequiredPermissionDecree ?
            "rear_full" :
            "rear_preview";
        try {
          if (!networkTimeout) {
            hashRear = ApiClient.storeBackImage(getApplicationContext(), name);
          }
        } catch (InterruptedIOException e) {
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
        // Uses hashRear from the previous job, so the card liveness check sees whatever that
        // upload stored, or "" if it failed. The check runs only with isShowSwitchCamera.
        if (SdkConfig.isShowSwitchCamera) {
          try {
            if (!networkTimeout) {
              livenessCardRear = ApiClient.cardLiveness(hashRear);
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
    // Queued after both card uploads, so OCR runs after them on an in-order handler. This raises
    // infoDone for card documents.
    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        loadInfoResult(VnptIdentityActivity.this);
      }
    });
    // With watermark the face help screen comes next, and otherwise the face capture step itself.
    if (SdkConfig.isEnableWatermark) {
      attachUiFragment();
    } else {
      attachFragmentsForVersion();
    }
  }

  /**
   * The face help has been dismissed, so the face capture step begins.
   */
  @Override
  public void onUnderstood() {
    attachFragmentsForVersion();
  }

  /**
   * Chooses by SdkConfig.cameraApi rather than by Camera2 support. CAMERA1 releases the camera,
   * flips the facing (BACK becomes FRONT, any other value becomes BACK) and reopens it. CAMERA2
   * asks captureFragment to switch. Other values do nothing.
   */
  @Override
  public void onSwitchCamera() {
    if (SdkConfig.cameraApi == CameraEnum.CAMERA1.getValue()) {
      camera1Fragment.releaseCamera();
      camera1Fragment.cameraFacing =
          camera1Fragment.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK
              ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
      camera1Fragment.openCamera();
    } else if (SdkConfig.cameraApi == CameraEnum.CAMERA2.getValue()) {
      captureFragment.switchCamera();
    }
  }

  /**
   * Handles the captured front image, with the same save-then-upload pattern as the rear. The next
   * screen depends on the document type.
   */
  @Override
  public void onImagesCaptured(Bitmap fullBitmap, Bitmap previewBitmap) {
    if (DeviceUtils.isInvalid(fullBitmap, previewBitmap)) {
      return;
    }

    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        ImageStore.saveImage(VnptIdentityActivity.this, previewBitmap, "front_preview");
        ImageStore.saveImage(VnptIdentityActivity.this, fullBitmap, "front_full");

        previewBitmap.recycle();
        fullBitmap.recycle();
      }
    });

    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        // isShowRequiredPermissionDecree selects the full-size front file, and otherwise the
        // preview.
        String name = SdkConfig.isShowRequiredPermissionDecree ?
            "front_full" :
            "front_preview";
        try {
          hashFront = ApiClient.storeFrontImage(getApplicationContext(), name);
        } catch (InterruptedIOException e) {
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
        if (SdkConfig.isShowSwitchCamera) {
          try {
            if (!networkTimeout) {
              livenessCardFront = ApiClient.cardLiveness(hashFront);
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

    // Card types continue to rear capture. PASSPORT and DRIVER_LICENSE have only this side, so the
    // preview stops, OCR is queued now, and the flow goes to the face step. Other document types
    // leave the UI as it is.
    if (SdkConfig.documentType == DocumentTypeEnum.IDENTITY_CARD.getValue()
        || SdkConfig.documentType == DocumentTypeEnum.IDENTITY_CARD_CHIP.getValue()
        || SdkConfig.documentType == DocumentTypeEnum.MILITARY_CARD.getValue()) {
      replaceUiFragment(rearFragment);
    } else if (SdkConfig.documentType == DocumentTypeEnum.PASSPORT.getValue()
        || SdkConfig.documentType == DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
      if (cameraFragment != null) cameraFragment.stopPreview();
      backgroundHandler.post(new Runnable() {
        @Override
        public void run() {
          loadInfoResult(VnptIdentityActivity.this);
        }
      });
      if (SdkConfig.isEnableWatermark) {
        attachUiFragment();
      } else {
        attachFragmentsForVersion();
      }
    }
  }

  /**
   * Handles the portrait confirmed in the STANDARD face step. lastStep becomes Processing, the
   * dialog shows, portrait_full and portrait_preview are saved, portrait_full is uploaded, and the
   * three face loaders are queued after it.
   */
  @Override
  public void onCapturesConfirmed(Bitmap fullBitmap, Bitmap previewBitmap) {
    if (DeviceUtils.isInvalid(fullBitmap, previewBitmap)) {
      return;
    }

    SdkConfig.lastStep = LastStepEnum.Processing.getValue();
    showLoadingDialog();

    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        ImageStore.saveImage(VnptIdentityActivity.this, fullBitmap, "portrait_full");
        ImageStore.saveImage(VnptIdentityActivity.this, previewBitmap, "portrait_preview");

        previewBitmap.recycle();
        fullBitmap.recycle();
      }
    });

    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        try {
          if (!networkTimeout) {
            String portraitHash = null;
            // With isEnableScanQr set no upload happens and hashPortrait becomes null, which keeps
            // HASH_PORTRAIT out of the Intent.
            if (!SdkConfig.isEnableScanQr) {
              portraitHash =
                  ApiClient.uploadImageFile(getApplicationContext(), "portrait_full");
              ApiClient.faceImageHash = portraitHash;
            }
            hashPortrait = portraitHash;
          }
        } catch (InterruptedIOException e) {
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
        loadCompareResult(VnptIdentityActivity.this);
      }
    });

    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        loadMaskedFaceResult(VnptIdentityActivity.this);
      }
    });

    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        loadLivenessFaceResult(VnptIdentityActivity.this);
      }
    });
  }

  /**
   * The help fragment has finished, so the face capture step is attached.
   */
  @Override
  public void onFinished() {
    attachFragmentsForVersion();
  }

  @Override
  public void onSupportRequested() {
    // STANDARD opens the portrait help. ADVANCED switches only the UI to ovalFarFragment and
    // leaves the camera container as it is. Other versions do nothing.
    BaseFragment fragment = null;
    if (SdkConfig.sdkVersion == VersionSDKEnum.STANDARD.getValue()) {
      fragment = helpPortraitFragment;
    } else if (SdkConfig.sdkVersion == VersionSDKEnum.ADVANCED.getValue()) {
      fragment = ovalFarFragment;
    } else {
      return;
    }
    replaceUiFragment(fragment);
  }

  /**
   * Returns from the portrait help to the face capture step.
   */
  @Override
  public void onPortraitHelpFinished() {
    attachFragmentsForVersion();
  }

  /**
   * Swaps in the face step's camera and UI fragments together. STANDARD picks the camera fragment
   * initViews made for the device, Camera2 or Camera1. Any other SDK version does nothing.
   */
  public final void attachFragmentsForVersion() {
    BaseFragment cameraFragment = null;
    BaseFragment uiFragment = null;

    if (SdkConfig.sdkVersion == VersionSDKEnum.STANDARD.getValue()) {
      if (DeviceUtils.isCamera2Supported()) {
        cameraFragment = captureFragment;
      } else {
        cameraFragment = camera1Fragment;
      }
      uiFragment = portraitFragment;
    } else if (SdkConfig.sdkVersion == VersionSDKEnum.ADVANCED.getValue()) {
      // ADVANCED pairs CaptureController, or FaceCaptureFragment without Camera2, with the
      // OvalFarFragment UI.
      if (DeviceUtils.isCamera2Supported()) {
        cameraFragment = captureController;
      } else {
        cameraFragment = faceCaptureFragment;
      }
      uiFragment = ovalFarFragment;
    } else {
      return;
    }
    replaceFragments(cameraFragment, uiFragment);
  }

  /**
   * Places the fragment in uiContainer under "UIFragment". It replaces when a fragment with that
   * tag already exists and adds otherwise. A pending camera fragment goes into the same commit, so
   * both appear together.
   */
  public final void replaceUiFragment(BaseFragment fragment) {
    if (fragmentManager == null) {
      fragmentManager = getSupportFragmentManager();
    }
    FragmentTransaction transaction = fragmentManager.beginTransaction();

    final Fragment mUiFragment = fragmentManager.findFragmentByTag("UIFragment");
    if (needAddCameraFragment) {
      // Adds whichever camera instance exists for this device. That instance must not already be
      // attached, which holds after initViews skipped it or restartCapture rebuilt it.
      if (DeviceUtils.isCamera2Supported()) {
        transaction.add(R.id.cameraContainer, cameraFragment, "CameraFragment");
      } else {
        transaction.add(R.id.cameraContainer, camera1Fragment, "CameraFragment");
      }
      needAddCameraFragment = false;
    }
    if (mUiFragment != null) {
      transaction.replace(R.id.uiContainer, fragment, "UIFragment");
    } else {
      transaction.add(R.id.uiContainer, fragment, "UIFragment");
    }
    transaction.commitAllowingStateLoss();
  }

  /**
   * Shows the face help screen: the portrait help for STANDARD, or for ADVANCED the help chosen by
   * helpOvalMode. An unknown mode or version returns without any change.
   */
  public final void attachUiFragment() {
    BaseFragment fragment = null;
    if (SdkConfig.sdkVersion == VersionSDKEnum.STANDARD.getValue()) {
      fragment = helpPortraitFragment;
    } else if (SdkConfig.sdkVersion == VersionSDKEnum.ADVANCED.getValue()) {
      if (SdkConfig.helpOvalMode == SDKEnum.ModelHelpOvalEnum.HELP_V1.getValue()
          || SdkConfig.helpOvalMode == SDKEnum.ModelHelpOvalEnum.DEFAULT.getValue()) {
        fragment = helpVideoOvalFragment;
      } else if (SdkConfig.helpOvalMode == SDKEnum.ModelHelpOvalEnum.HELP_V2.getValue()) {
        fragment = helpOvalFragment;
      } else {
        return;
      }
    } else {
      return;
    }
    replaceUiFragment(fragment);
  }

  /**
   * Applies the replace-or-add rule to each container separately. The first call on a container
   * adds, and later calls replace, so each tag stays on one fragment.
   */
  public final void replaceFragments(BaseFragment cameraFragment, BaseFragment uiFragment) {
    if (fragmentManager == null) {
      fragmentManager = getSupportFragmentManager();
    }
    FragmentTransaction transaction = fragmentManager.beginTransaction();

    final Fragment mCameraFragment = fragmentManager.findFragmentByTag("CameraFragment");
    final Fragment mUiFragment = fragmentManager.findFragmentByTag("UIFragment");
    if (mCameraFragment != null) {
      transaction.replace(R.id.cameraContainer, cameraFragment, "CameraFragment");
    } else {
      transaction.add(R.id.cameraContainer, cameraFragment, "CameraFragment");
    }

    if (mUiFragment != null) {
      transaction.replace(R.id.uiContainer, uiFragment, "UIFragment");
    } else {
      transaction.add(R.id.uiContainer, uiFragment, "UIFragment");
    }
    transaction.commitAllowingStateLoss();
  }

  /**
   * True only once all four loaders have run, whatever their outcome.
   */
  public final boolean isAllDone() {
    return (infoDone
        && compareDone
        && livenessDone
        && maskedDone);
  }

  /**
   * The loaders call this from background threads. Dismissing the dialog and finishing are posted
   * to the UI thread.
   */
  public final void finishOnUi() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dismissLoadingDialog();
        setResultAndFinish();
      }
    });
  }

  /**
   * On the result screen, back finishes with the collected results. Anywhere else it pauses
   * capture and asks for confirmation before leaving.
   */
  @Override
  public void onBackPressed() {
    if (BaseFragment.uiState == UIFragmentEnum.RESULT.getValue()) {
      setResultAndFinish();
    } else {
      if (cameraFragment != null) {
        cameraFragment.setCaptureEnabled(false);
      }

      EkycDialogHelper.showConfirmExitDialog(this, new EkycDialogHelper.ChoiceListener() {
        @Override
        public void onNo() {
          // Choosing No resumes what back paused: the help video if that screen is showing, card
          // capture, and face detection when the oval UI is showing.
          Fragment fragment = fragmentManager.findFragmentByTag("UIFragment");
          if (fragment instanceof HelpVideoOvalFragment) {
            if (helpVideoOvalFragment.videoView != null) {
              helpVideoOvalFragment.videoView.start();
            }
          }
          if (cameraFragment != null) {
            cameraFragment.setCaptureEnabled(true);
          }
          if (fragment instanceof OvalFarFragment) {
            if (captureController != null) {
              captureController.detectionEnabled = true;
            }
          }
        }

        @Override
        public void onYes() {
          // Choosing Yes leaves through finishWithResult.
          finishWithResult();
        }
      });
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cleared after super.onDestroy. The replace helpers refetch it if they run later.
    fragmentManager = null;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only request code 20190 is handled. Denied permissions are collected with their result
    // codes, and countDenied tallies them.
    if (requestCode == 20190) {
      Map<String, Integer> perms = new HashMap<>();
      int countDenied = 0;
      for (int i = 0; i < grantResults.length; i++) {
        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
          perms.put(permissions[i], grantResults[i]);
          countDenied++;
        }
      }
      // With nothing denied, the camera starts and the collection dialog is offered. Both are
      // skipped when watermark is on or no Camera2 fragment exists.
      if (countDenied == 0) {
        if (cameraFragment != null && !SdkConfig.isEnableWatermark) {
          cameraFragment.startCamera();
          requestCollectPermission();
        }
      } else {
        // Only the first denied permission is handled, because the loop breaks after one dialog.
        // If a rationale is due, Yes requests again. If not, for example after "don't ask again",
        // Yes opens this app's settings page. No in either dialog releases the card wrapper and
        // finishes.
        for (Map.Entry<String, Integer> entry : perms.entrySet()) {
          boolean showRationale =
              ActivityCompat.shouldShowRequestPermissionRationale(this, entry.getKey());
          if (showRationale) {
            EkycDialogHelper.showConfirmDialog(this, getResources().getString(
                R.string.title_request_permission), getResources().getString(
                R.string.request_permission), new EkycDialogHelper.ChoiceListener() {
              @Override
              public void onNo() {
                releaseCardWrapper();
                finish();
              }

              @Override
              public void onYes() {
                ActivityCompat.requestPermissions(VnptIdentityActivity.this, permissions,
                    20190);
              }
            });
          } else {
            EkycDialogHelper.showConfirmDialog(this, getResources().getString(
                R.string.title_request_permission), getResources().getString(
                R.string.request_permission_denied), new EkycDialogHelper.ChoiceListener() {
              @Override
              public void onNo() {
                releaseCardWrapper();
                finish();
              }

              @Override
              public void onYes() {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
              }
            });
          }
          break;
        }
      }
    }
  }

  /**
   * Collects every result into one Intent and finishes with RESULT_OK, even when calls failed.
   * Failures show up as empty values or as NETWORK_PROBLEM.
   */
  public final void setResultAndFinish() {
    releaseCardWrapper();
    Log.d("IDG_VNPTIdentity", "setDataResult");
    Intent resultIntent = new Intent();
    resultIntent.putExtra("INFO_RESULT", infoResult);
    resultIntent.putExtra("COMPARE_RESULT", compareResult);
    resultIntent.putExtra("LIVENESS_FACE_RESULT", livenessFaceResult);
    resultIntent.putExtra("MASKED_FACE_RESULT", maskedFaceResult);
    resultIntent.putExtra("LIVENESS_CARD_FRONT_RESULT", livenessCardFront);
    resultIntent.putExtra("LIVENESS_CARD_REAR_RESULT", livenessCardRear);
    resultIntent.putExtra("CLIENT_SESSION_RESULT", SdkConfig.clientSessionResult);

    // No connection takes precedence over a timeout. The timeout flag is cleared once it has been
    // reported.
    if (!DeviceUtils.isNetworkConnected(this)) {
      resultIntent.putExtra("NETWORK_PROBLEM", "no_connected");
    } else {
      if (networkTimeout) {
        resultIntent.putExtra("NETWORK_PROBLEM", "timeout");
        networkTimeout = false;
      }
    }

    resultIntent.putExtra("FRONT_IMAGE",
        ImageStore.getImagePath(getApplicationContext(), "front_preview"));
    resultIntent.putExtra("FRONT_IMAGE_FULL",
        ImageStore.getImagePath(getApplicationContext(), "front_full"));
    resultIntent.putExtra("HASH_FRONT", hashFront);

    // Rear image paths and the rear hash are included only for card document types.
    if (SdkConfig.documentType == DocumentTypeEnum.IDENTITY_CARD.getValue()
        || SdkConfig.documentType == DocumentTypeEnum.IDENTITY_CARD_CHIP.getValue()
        || SdkConfig.documentType == DocumentTypeEnum.MILITARY_CARD.getValue()) {
      resultIntent.putExtra("REAR_IMAGE",
          ImageStore.getImagePath(getApplicationContext(), "rear_preview"));
      resultIntent.putExtra("REAR_IMAGE_FULL",
          ImageStore.getImagePath(getApplicationContext(), "rear_full"));
      resultIntent.putExtra("HASH_REAR", hashRear);
    }
    // CROP_PARAM joins the first two cropParam values with a comma, for example 0.5 and 1.2
    // give "0.5,1.2".
    resultIntent.putExtra("CROP_PARAM", cropParam[0] + "," + cropParam[1]);
    // Portrait extras follow sdkVersion. Each hash is added only when not empty, while image paths
    // are always added.
    if (SdkConfig.sdkVersion == VersionSDKEnum.STANDARD.getValue()) {
      if (!DeviceUtils.isEmpty(hashPortrait)) {
        resultIntent.putExtra("HASH_PORTRAIT", hashPortrait);
      }
      resultIntent.putExtra("PORTRAIT_IMAGE",
          ImageStore.getImagePath(getApplicationContext(), "portrait_preview"));
      resultIntent.putExtra("PORTRAIT_IMAGE_FULL",
          ImageStore.getImagePath(getApplicationContext(), "portrait_full"));
    } else if (SdkConfig.sdkVersion == VersionSDKEnum.ADVANCED.getValue()) {
      if (!DeviceUtils.isEmpty(hashNearPortrait)) {
        resultIntent.putExtra("HASH_NEAR_PORTRAIT", hashNearPortrait);
      }
      resultIntent.putExtra("PORTRAIT_NEAR_IMAGE",
          ImageStore.getImagePath(getApplicationContext(), "near_portrait_preview"));
      if (!DeviceUtils.isEmpty(hashFarPortrait)) {
        resultIntent.putExtra("HASH_FAR_PORTRAIT", hashFarPortrait);
      }
      resultIntent.putExtra("PORTRAIT_FAR_IMAGE",
          ImageStore.getImagePath(getApplicationContext(), "far_portrait_preview"));
      if (!DeviceUtils.isEmpty(hashScan3dPortrait)) {
        resultIntent.putExtra("HASH_SCAN3D_PORTRAIT", hashScan3dPortrait);
      }
      resultIntent.putExtra("PORTRAIT_SCAN3D",
          ImageStore.getFilePath(getApplicationContext(), "3DFace_portrait", "3dobj"));
    }
    if (!DeviceUtils.isEmpty(SdkConfig.challengeCode)) {
      resultIntent.putExtra("QR_CODE_RESULT", SdkConfig.challengeCode);
    }
    if (SdkConfig.isEnableGotIt) {
      resultIntent.putExtra("VIDEO_RECORDING_PATH",
          ImageStore.getVideoPath(this, "video_face.mp4"));
    }
    if (SdkConfig.isHiddenDiplomaIbeta) {
      resultIntent.putExtra("VIDEO_RECORDING_OCR_PATH",
          ImageStore.getVideoPath(this, "video_ocr.mp4"));
    }
    // lastStep is set to Done before it is written to the Intent, so the caller always receives
    // Done from this path.
    SdkConfig.lastStep = LastStepEnum.Done.getValue();
    resultIntent.putExtra("LAST_STEP", SdkConfig.lastStep);

    // isRecordingOcr adds SdkConfig.appSecret under TOKEN_WATERMARK_RESULT.
    if (SdkConfig.isRecordingOcr) {
      resultIntent.putExtra("TOKEN_WATERMARK_RESULT", SdkConfig.appSecret);
    }
    setResult(RESULT_OK, resultIntent);
    finish();
  }

  /**
   * Acts only when camera permission is granted and isCompareFaces is set, and shows the dialog
   * once per activity. No ends the flow through finishWithResult, and Yes enables card capture.
   */
  public final void requestCollectPermission() {
    if (ContextCompat.checkSelfPermission(this, cameraPermissions[0])
        == PackageManager.PERMISSION_GRANTED) {
      if (SdkConfig.isCompareFaces && !decreeDialogShown) {
        decreeDialogShown = true;
        EkycDialogHelper.showDecreeThirteenDialog(this,
            getString(R.string.tv_allow_collect_full),  new EkycDialogHelper.ChoiceListener() {
              @Override
              public void onNo() {
                finishWithResult();
              }

              @Override
              public void onYes() {
                if (cameraFragment != null) {
                  cameraFragment.setCaptureEnabled(true);
                }
              }
            });
      }
    }
  }
}
