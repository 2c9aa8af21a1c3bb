/*
 * Base activity for the SDK's capture screens. onCreate loads the native library and inflates the
 * subclass layout. It copies the launching intent's extras into static SdkConfig, ApiUrls and
 * ApiClient fields that the rest of the SDK reads, sets the locale, creates the CardWrapper
 * instance and then calls the subclass's initViews. It also starts a background HandlerThread and
 * clears cached video or image folders. The CardWrapper instance is deleted by releaseCardWrapper
 * or, if that has not run, in onDestroy. showLoadingDialog and dismissLoadingDialog share one
 * lazily built dialog and touch it only on the UI thread.
 */
package com.telviren.idg.sdk.activity;

import ai.icenter.face3d.native_lib.CardWrapper;
import ai.icenter.face3d.native_lib.NativeLoader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.utils.SdkConfig;

import app.api.ApiClient;

import common.ApiUrls;
import util.DeviceUtils;
import util.ImageStore;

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

import app.face.fragment.FaceCaptureFragment;
import app.face.fragment.HelpOvalFragment;
import app.face.fragment.HelpVideoOvalFragment;
import app.face.fragment.CaptureController;
import app.face.fragment.OvalFarFragment;

import java.io.File;
import java.util.Locale;

public abstract class BaseEkycActivity extends AppCompatActivity {
    /**
     * Set by releaseCardWrapper; onDestroy reads it so the CardWrapper instance is not deleted a
     * second time.
     */
    public boolean instanceReleased = false;

    /**
     * Fragment references kept on the activity so subclasses and fragments can reach each other;
     * onDestroy sets every one of them to null.
     */
    public Camera1Fragment camera1Fragment;
    public CaptureFragment captureFragment;
    public CameraFragment cameraFragment;
    public FaceCaptureFragment faceCaptureFragment;
    public CaptureController captureController;
    public EkycFrontFragment frontFragment;
    public RearCaptureFragment rearFragment;
    public PortraitFragment portraitFragment;
    public OvalFarFragment ovalFarFragment;
    public HelpCardFragment helpCardFragment;
    public HelpPortraitFragment helpPortraitFragment;
    public QrScanFragment qrScanFragment;
    public HelpVideoOvalFragment helpVideoOvalFragment;
    public HelpOvalFragment helpOvalFragment;
    /**
     * Created and started in onCreate after initViews, so backgroundHandler is still null while
     * initViews runs; onDestroy quits and joins the thread.
     */
    public HandlerThread backgroundThread;
    public Handler backgroundHandler;
    /**
     * Static, so every activity instance shares it; onCreate replaces it with a fresh four-element
     * zero array on each launch.
     */
    public static int[] cropBounds = new int[4];
    /**
     * Static and not reset in this class, so its two values carry over from one activity instance
     * to the next.
     */
    public static double[] cropParam = new double[2];
    /**
     * Built on the first showLoadingDialog call and reused by every later call until onDestroy
     * clears it.
     */
    public AlertDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before anything else in onCreate, so the native call CardWrapper.createInstance
        // further down comes after it.
        NativeLoader.load();
        setContentView(getLayoutId());
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SdkConfig.packageName = getApplicationContext().getPackageName();

        Intent myIntent = getIntent();
        // With no intent the whole block is skipped and every static setting keeps the value left
        // by an earlier launch.
        if(myIntent != null){
            // A missing extra falls back to IDENTITY_CARD.
            SdkConfig.documentType = myIntent.getIntExtra("DOCUMENT_TYPE", SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue());
            String accessTokenFromIntent = myIntent.getStringExtra("ACCESS_TOKEN");
            // Token extras overwrite the static fields only when present; otherwise the previous
            // launch's values stay.
            if (accessTokenFromIntent != null)
                SdkConfig.accessToken = accessTokenFromIntent;

            String tokenId = myIntent.getStringExtra("TOKEN_ID");
            if (tokenId != null)
                SdkConfig.tokenId = tokenId;

            String tokenKey = myIntent.getStringExtra("TOKEN_KEY");
            if (tokenKey != null)
                SdkConfig.tokenKey = tokenKey;

            SdkConfig.sdkVersion = myIntent.getIntExtra("VERSION_SDK", SDKEnum.VersionSDKEnum.STANDARD.getValue());
            SdkConfig.isShowSwitchCamera = myIntent.getBooleanExtra("IS_SHOW_SWITCH_CAMERA", false);

            String challengeCodeFromIntent = myIntent.getStringExtra("CHALLENGE_CODE");
            if (challengeCodeFromIntent != null) {
                SdkConfig.challengeCode = challengeCodeFromIntent;
            }
            SdkConfig.isCompareFlow = myIntent.getBooleanExtra("IS_COMPARE_FLOW", false);
            String hashImageCompareStr = myIntent.getStringExtra("HASH_IMAGE_COMPARE");
            // Unlike the tokens, a missing or empty hash is reset to "", so no earlier hash
            // survives.
            if (!DeviceUtils.isEmpty(hashImageCompareStr)) {
                SdkConfig.hashImageCompare = hashImageCompareStr;
            } else {
                SdkConfig.hashImageCompare = "";
            }
            SdkConfig.livenessMode = myIntent.getIntExtra("CHECK_LIVENESS_FACE", SDKEnum.ModeCheckLiveNessFace.NONE.getValue());
            SdkConfig.isEnableScanQr = myIntent.getBooleanExtra("IS_ENABLE_SCAN_QR", false);

            SdkConfig.isUseExternalServer = myIntent.getBooleanExtra("IS_USE_EXTERNAL_SERVER", false);
            // Endpoint URLs change only when external server mode is on; each missing URL then
            // becomes "", while with the flag off the ApiUrls fields are left untouched.
            if (SdkConfig.isUseExternalServer) {
                String urlUploadImage = myIntent.getStringExtra("URL_UPLOAD_IMAGE");
                ApiUrls.addFileUrl = urlUploadImage != null ? urlUploadImage : "";

                String urlOCR = myIntent.getStringExtra("URL_OCR");
                ApiUrls.ocrIdUrl = urlOCR != null ? urlOCR : "";

                String urlCompareFace = myIntent.getStringExtra("URL_COMPARE");
                ApiUrls.faceCompareUrl = urlCompareFace != null ? urlCompareFace : "";

                String urlLivenessFace = myIntent.getStringExtra("URL_LIVENESS_FACE");
                ApiUrls.faceLivenessUrl = urlLivenessFace != null ? urlLivenessFace : "";

                String urlCheckMaskedFace = myIntent.getStringExtra("URL_CHECK_MASKED_FACE");
                ApiUrls.faceMaskUrl = urlCheckMaskedFace != null ? urlCheckMaskedFace : "";

                String urlLivenessCard = myIntent.getStringExtra("URL_LIVENESS_CARD");
                ApiUrls.cardLivenessUrl = urlLivenessCard != null ? urlLivenessCard : "";

                String urlOCRFront = myIntent.getStringExtra("URL_OCR_FRONT");
                ApiUrls.ocrFrontUrl = urlOCRFront != null ? urlOCRFront : "";
            }


            SdkConfig.isCheckMaskedFace = myIntent.getBooleanExtra("IS_CHECK_MASKED_FACE", false);

            SdkConfig.isCheckLivenessCard = myIntent.getBooleanExtra("IS_CHECK_LIVENESS_CARD", false);
            // Chosen from the device's Camera2 support, not from the intent.
            SdkConfig.cameraApi = DeviceUtils.isCamera2Supported() ? SDKEnum.CameraEnum.CAMERA2.getValue() : SDKEnum.CameraEnum.CAMERA1.getValue();
            // Defaults to true, unlike most of the other flags here.
            SdkConfig.isShowTutorial = myIntent.getBooleanExtra("IS_SHOW_TUTORIAL", true);
            SdkConfig.isEnableGotIt = myIntent.getBooleanExtra("IS_ENABLE_GOT_IT", false);
            SdkConfig.isEnableWatermark = myIntent.getBooleanExtra("IS_ENABLE_WATERMARK", false);
            SdkConfig.documentValidateType = myIntent.getIntExtra("TYPE_VALIDATE_DOCUMENT", SDKEnum.TypeValidateDocument.None.getValue());

            // The secret is only set when the watermark is disabled
            if (!SdkConfig.isEnableWatermark) {
                SdkConfig.appSecret = "YOUR_APP_SECRET";
            } else {
                SdkConfig.appSecret = "";
            }

            String language = myIntent.getStringExtra("LANGUAGE_SDK");
            // An empty or missing language keeps the current languageCode for the locale step
            // below.
            if (!DeviceUtils.isEmpty(language)) {
                SdkConfig.languageCode = language;
            }

            // Assigned directly, so the logo becomes null when the extra is absent.
            SdkConfig.logo = myIntent.getStringExtra("LOGO");
            SdkConfig.isValidatePostcode = myIntent.getBooleanExtra("IS_VALIDATE_POSTCODE", false);
            String changeBaseUrl = myIntent.getStringExtra("CHANGE_BASE_URL");

            // The base URL is replaced only for a non-empty extra; isChangeBaseUrl is set true
            // here and never set back to false in this class.
            if (!DeviceUtils.isEmpty(changeBaseUrl)) {
                ApiClient.baseUrl = changeBaseUrl;
                SdkConfig.isChangeBaseUrl = true;
            }

            SdkConfig.isTurnOffCallService = myIntent.getBooleanExtra("IS_TURN_OFF_CALL_SERVICE", false);

            // Both may be null when the caller sends no custom header.
            SdkConfig.headerRequestKey = myIntent.getStringExtra("KEY_HEADER_REQUEST");
            SdkConfig.headerRequestValue = myIntent.getStringExtra("VALUE_HEADER_REQUEST");

            String clientSessionFromRequest = myIntent.getStringExtra("INPUT_CLIENT_SESSION");

            SdkConfig.isCompareFaces = myIntent.getBooleanExtra("IS_COMPARE_FACES", false);
            String thresLevelStr = myIntent.getStringExtra("THRES_LEVEL");
            if (!DeviceUtils.isEmpty(thresLevelStr))
                SdkConfig.resolutionMode = thresLevelStr;

            SdkConfig.isEnableAuthenticate = myIntent.getBooleanExtra("IS_ENABLE_AUTHENTICATE", false);
            SdkConfig.isRecordingVideo = myIntent.getBooleanExtra("IS_ENABLE_RECORDING_VIDEO", false);
            SdkConfig.isRecordingOcr = myIntent.getBooleanExtra("IS_ENABLE_RECORDING_OCR", false);
            SdkConfig.isEnableTutorialCardAdvance = myIntent.getBooleanExtra("IS_ENABLE_TUTORIAL_CARD_ADVANCE", false);

            // Runs after the IS_ENABLE_RECORDING_OCR read, so the front and rear activities always
            // end up with OCR recording off whatever the caller asked.
            if (this instanceof VnptFrontActivity || this instanceof VnptRearActivity) {
                SdkConfig.isRecordingOcr = false;
            }

            // A missing session becomes "" rather than keeping the previous launch's value.
            if (clientSessionFromRequest != null) {
                SdkConfig.clientSession = clientSessionFromRequest;
            } else {
                SdkConfig.clientSession = "";
            }

            SdkConfig.helpOvalMode = myIntent.getIntExtra("MODE_HELP_OVAL", SDKEnum.ModelHelpOvalEnum.DEFAULT.getValue());
            SdkConfig.stepId = myIntent.getIntExtra("STEP_ID", 0);
            SdkConfig.videoResolutionMode = myIntent.getIntExtra("MODE_RESOLUTION_VIDEO", SDKEnum.ModeResolutionVideo.NORMAL.getValue());
            SdkConfig.isHiddenDiplomaIbeta = myIntent.getBooleanExtra("IS_HIDDEN_DIPLOMA_IBETA", false);
            SdkConfig.faceOvalMode = myIntent.getIntExtra("MODE_VERSION_FACE_OVAL", SDKEnum.ModeVersionFaceOval.FACE_FULL.getValue());
            // Defaults to 60 when the caller gives no timeout.
            SdkConfig.timeoutCallApi = myIntent.getIntExtra("TIMEOUT_CALL_API", 60);
            SdkConfig.isShowRequiredPermissionDecree = myIntent.getBooleanExtra("IS_SHOW_REQUIRED_PERMISSION_DECREE", false);
            SdkConfig.helpVideoFaceName = myIntent.getStringExtra("NAME_HELP_VIDEO_FACE");
            SdkConfig.helpVideoDocumentName = myIntent.getStringExtra("NAME_HELP_VIDEO_DOCUMENT");
            SdkConfig.isAddMetadataImage = myIntent.getBooleanExtra("IS_ADD_METADATA_IMAGE", false);

        }
        // change language

        String lang = SdkConfig.languageCode;
        // Builds a Locale from languageCode and pushes it into the base context's resources, so
        // later resource lookups through this context use that language.
        Locale myLocale = new Locale(lang);
        Configuration conf = new Configuration();
        conf.setLocale(myLocale);
        Context contextLocale = getBaseContext();
        contextLocale.getResources().updateConfiguration(conf, contextLocale.getResources().getDisplayMetrics());


        // Stored for other SDK code; this is the per-device Android ID from secure settings.
        SdkConfig.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorEKYCNavigationBar));
        cropBounds = new int[4];

        // Reset so fragments start from the INIT state on every launch, not the state a previous
        // session left.
        BaseFragment.uiState = SDKEnum.UIFragmentEnum.INIT.getValue();


        //Create new instance CardWrapper
        CardWrapper.createInstance(this);

        // Cleared per launch; finishWithResult returns whatever step value is here when it runs.
        SdkConfig.lastStep = SDKEnum.LastStepEnum.None.getValue();

        // Called after the config, locale and CardWrapper are ready, so subclasses can rely on
        // them in initViews.
        initViews();

        backgroundThread = new HandlerThread("OkHttpBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        // A failure in emulator detection is only printed and leaves isRunningOnEmulator at its
        // previous value, so onCreate continues.
        try {

            SdkConfig.isRunningOnEmulator = DeviceUtils.isEmulator();
            Log.d("IDG_BaseActivity", "Running on emulator --> " + SdkConfig.isRunningOnEmulator);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // When either recording option is on, the private vidDir folder (created by getDir if
        // missing) is emptied so files from an earlier session are not mixed in.
        if (SdkConfig.isRecordingVideo || SdkConfig.isRecordingOcr) {
            try {
                ContextWrapper cw = new ContextWrapper(this);
                File directory = cw.getDir("vidDir", Context.MODE_PRIVATE);
                if (directory.isDirectory()) {
                    ImageStore.clearDirectory(directory);
                }
            } catch (Exception ex) {
                Log.d("ImageSavingUtils", ex.getMessage());
            }
        }

        // Only the OCR and identity activities empty imageDir; errors here are logged and onCreate
        // goes on.
        if (this instanceof VnptOcrActivity || this instanceof VnptIdentityActivity) {
            try {
                ContextWrapper cw = new ContextWrapper(this);
                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                if (directory.isDirectory()) {
                    ImageStore.clearDirectory(directory);
                }
            } catch (Exception ex) {
                Log.d("ImageSavingUtils", ex.getMessage());
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stop the background thread
        if (backgroundThread != null) {
            // quitSafely lets messages that are already due finish, and join waits for the thread
            // to end; the fields are nulled only if the join is not interrupted.
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Clear fragment references
        camera1Fragment = null;
        captureFragment = null;
        cameraFragment = null;
        faceCaptureFragment = null;
        captureController = null;
        frontFragment = null;
        rearFragment = null;
        portraitFragment = null;
        ovalFarFragment = null;
        helpCardFragment = null;
        helpPortraitFragment = null;
        qrScanFragment = null;
        helpVideoOvalFragment = null;
        helpOvalFragment = null;
        // A loading dialog still showing goes with the activity.
        if (loadingDialog != null) loadingDialog.dismiss();
        loadingDialog = null;



        // Skipped when releaseCardWrapper already deleted the instance, for example through
        // finishWithResult.
        if (!instanceReleased) {
            CardWrapper.deleteInstance();
        }
    }

    /**
     * Deletes the native instance now and flags it so onDestroy will not delete it again; callers
     * run it before finish.
     */
    public void releaseCardWrapper() {
        CardWrapper.deleteInstance();
        instanceReleased = true;
    }

    /**
     * Layout resource that onCreate passes to setContentView before any config is read.
     */
    public abstract int getLayoutId();

    /**
     * Subclass hook run near the end of onCreate, after settings and CardWrapper are ready but
     * before the background thread exists.
     */
    public abstract void initViews();

    public void showLoadingDialog() {
        // With call services turned off no dialog is built or shown.
        if(SdkConfig.isTurnOffCallService){ return;}
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_ekyc_loading, null);
        LottieAnimationView animationLoading = dialogView.findViewById(R.id.animationLoadingEkyc);
        // KeyPath "**" matches every layer, so the whole animation is tinted colorEKYCAnimation
        // using SRC_ATOP.
        animationLoading.addValueCallback(
                new KeyPath("**"),
                LottieProperty.COLOR_FILTER,
                new SimpleLottieValueCallback<ColorFilter>() {
                    @Override
                    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                        int color = ContextCompat.getColor(BaseEkycActivity.this, R.color.colorEKYCAnimation);
                        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    }
                }
        );
        builder.setView(dialogView);
        // Not cancelable, so back presses and outside taps leave it up; only dismissLoadingDialog
        // or onDestroy closes it.
        builder.setCancelable(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The builder is used only when no dialog exists yet; later calls show the first
                // dialog again.
                if (loadingDialog == null) {
                    loadingDialog = builder.create();
                    loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                loadingDialog.show();
            }
        });
    }

    /**
     * Posts to the UI thread and does nothing if no dialog was ever built; the instance is kept
     * for reuse.
     */
    public void dismissLoadingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

            }
        });

    }


    public void finishWithResult() {
        // Only the OCR activity stops its camera preview before the native instance is released.
        if (this instanceof VnptOcrActivity) {
            if (this.cameraFragment != null) {
                this.cameraFragment.stopPreview();
            }
        }
        // Released before finish so onDestroy finds instanceReleased set and skips a second
        // delete.
        releaseCardWrapper();
        Intent intent = new Intent();
        // The caller reads LAST_STEP from the RESULT_OK intent to learn how far the flow got.
        intent.putExtra("LAST_STEP", SdkConfig.lastStep);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
