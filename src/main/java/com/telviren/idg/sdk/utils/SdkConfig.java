/*
 * Holds the SDK's settings and flow state as public static fields shared by the whole process,
 * each set to a fixed default when the class loads. On the first init, SDKServiceUtils's
 * constructor overwrites the three credentials, deviceId, appSecret and appName. Any code can
 * change the other fields at any time, and nothing here locks them. Fields backed by an enum store
 * its getValue code, not the enum constant.
 */
package com.telviren.idg.sdk.utils;

public class SdkConfig {
    /**
     * Filled from the device's ANDROID_ID by the SDKServiceUtils constructor; empty until init.
     */
    public static String deviceId = "";
    public static String accessToken = "";
    public static String tokenId = "";
    public static String tokenKey = "";
    public static String appSecret = "";

    /**
     * A boxed Integer, unlike the other int codes, so it can also hold null.
     */
    public static Integer documentType = SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue();
    public static int livenessMode = SDKEnum.ModeCheckLiveNessFace.NONE.getValue();
    public static String platform = "ANDROID";
    public static boolean isEnableWatermark = true;
    public static boolean isCheckMaskedFace = false;
    public static String appName = "";
    public static String baseUrl = "";
    public static String logo = "";
    public static int sdkVersion = SDKEnum.VersionSDKEnum.STANDARD.getValue();
    public static boolean isTurnOffCallService = false;
    public static int cameraApi = SDKEnum.CameraEnum.CAMERA2.getValue();
    public static boolean isCompareFlow = false;
    public static boolean isShowTutorial = false;
    public static boolean isShowSwitchCamera = true;
    public static boolean isShowRequiredPermissionDecree = true;
    public static String languageCode = SDKEnum.LanguageEnum.VIETNAMESE.getValue();
    public static boolean isValidatePostcode = false;
    public static boolean isAddMetadataImage = false;
    public static boolean isRecordingVideo = false;
    public static boolean isRecordingOcr = false;
    public static int documentValidateType = SDKEnum.TypeValidateDocument.None.getValue();
    public static String challengeCode = "";
    public static boolean isCheckLivenessCard = false;
    /**
     * StringBuilder does no locking, and this single instance lives for the whole process. Appends
     * from several threads need outside coordination, and nothing here clears the buffer, so its
     * length keeps growing.
     */
    public static StringBuilder logBuffer = new StringBuilder();
    /**
     * Starts at "HCS", while lastStep starts at "None".
     */
    public static String currentStepId = SDKEnum.StepIdEnum.HELP_CARD.getValue();
    /**
     * The client session ApiClient builds, returned as CLIENT_SESSION_RESULT; empty until built.
     */
    public static String clientSessionResult = "";
    public static String verifyId = "";
    public static String lastStep = SDKEnum.LastStepEnum.None.getValue();
    public static boolean isEnableScanQr = false;
    public static String clientSession = "";
    public static String tokenWatermark = "";
    public static boolean isEnableAuthenticate = false;
    public static boolean isEnableGotIt = false;
    public static boolean isHiddenDiplomaIbeta = false;
    public static boolean isEnableTutorialCardAdvance = false;
    public static int helpOvalMode = SDKEnum.ModelHelpOvalEnum.HELP_V1.getValue();
    public static boolean isUseExternalServer = false;
    /**
     * A string mode kept apart from the int videoResolutionMode below; changing one does not
     * change the other.
     */
    public static String resolutionMode = "normal";
    public static int thresLevel = 0;
    public static int videoResolutionMode = SDKEnum.ModeResolutionVideo.NORMAL.getValue();
    public static boolean isChangeBaseUrl = false;
    public static int faceOvalMode = SDKEnum.ModeVersionFaceOval.FACE_FULL.getValue();
    public static int timeoutCallApi = 60;
    public static boolean isCompareFaces = false;
    public static String helpVideoFaceName = "";
    public static String helpVideoDocumentName = "";
    public static boolean isSkipFaceCheck = false;
    public static String packageName = "";
    public static String hashImageCompare = "";
    public static String headerRequestKey = "";
    public static String headerRequestValue = "";
    public static boolean isRunningOnEmulator = false;
    /**
     * An int kept apart from the string currentStepId; this class does not keep the two in step.
     */
    public static int stepId = 0;
    public static boolean isRetryCapture = false;
}
