/*
 * Groups the SDK's option sets as nested enums, each constant carrying a fixed int or string code
 * that getValue returns. SdkConfig stores these codes, not the constants or their ordinals. Its
 * defaults come from calling getValue on constants such as IDENTITY_CARD, NONE and CAMERA2. So the
 * stored fields are plain ints and strings and can hold values that match no enum.
 */
package com.telviren.idg.sdk.utils;

public class SDKEnum {
    public enum DocumentTypeEnum {
        /**
         * Codes start at 1. IDENTITY_CARD_CHIP (5) has no counterpart in DocumentIdTypeEnum. The
         * two enums also list MILITARY_CARD and DRIVER_LICENSE in opposite orders, so map between
         * them by name, not by position.
         */
        IDENTITY_CARD(1), PASSPORT(2), MILITARY_CARD(3), DRIVER_LICENSE(4), IDENTITY_CARD_CHIP(5);

        /**
         * Assigned only in the constructor and never written elsewhere, so each constant's code is
         * fixed; the same holds for every enum in this class.
         */
        private int value;

        DocumentTypeEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum UIFragmentEnum {
        /**
         * Codes step by two from FRONT (0, 2, 4, 6), with INIT at -1, so they are neither ordinals
         * nor consecutive.
         */
        INIT(-1), FRONT(0), REAR(2), PORTRAIT(4), RESULT(6);

        private int value;

        UIFragmentEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum VersionSDKEnum {
        STANDARD(1), ADVANCED(2);

        private int value;

        VersionSDKEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum CameraTypeEnum {
        FRONT(0), BACK(1);

        private int value;

        CameraTypeEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum DocumentIdTypeEnum {
        /**
         * POLICE_CARD exists only here and has no numeric DocumentTypeEnum code.
         */
        IDENTITY_CARD("CARD_ID"), PASSPORT("PASSPORT_ID"), DRIVER_LICENSE("DRIVER_LICENSE_ID"), MILITARY_CARD("MILITARY_ID"), POLICE_CARD("POLICE_ID");


        private String value;

        DocumentIdTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum TypeValidateDocument {
        /**
         * Constant names use mixed case, unlike most other enums. SdkConfig.documentValidateType
         * defaults to None, code 0.
         */
        None(0), Basic(1), Advance(2), MediumFlip(3);

        private int value;

        TypeValidateDocument(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum CameraEnum {
        /**
         * Separate from CameraTypeEnum. SdkConfig.cameraApi uses this enum and defaults to
         * CAMERA2, value 2.
         */
        CAMERA1(1), CAMERA2(2);

        private int value;

        CameraEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum LanguageEnum {
        /**
         * SdkConfig.languageCode defaults to VIETNAMESE, code "vi".
         */
        VIETNAMESE("vi"), ENGLISH("en");

        private String value;

        LanguageEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum PostCodeEnum {
        ISSUE_PLACE("issue_place"), ORIGIN_LOCATION("origin_location"), RECENT_LOCATION("recent_location"), BIRTH_PLACE("birth_place");

        private String value;

        PostCodeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum StepIdEnum {
        /**
         * PREVIEW_BACK_SCREEN and PORTRAIT_BASIC_SCREEN both have the code "PBS", so that string
         * alone does not show which of the two steps it came from.
         */
        HELP_CARD("HCS"), QR_SCREEN("QRS"), FRONT_SCREEN("FS"), PREVIEW_FRONT_SCREEN("PFS"), BACK_SCREEN("BS"), PREVIEW_BACK_SCREEN("PBS"),
        HELP_OVAL("HOS"), HELP_BASIC("HBS"), CHECK_OVAL_FAR("FOS"), CHECK_OVAL_NEAR("NOS"),
        DONE_OVAL("DOS"), LIFE_CIRCLE("LA"), PORTRAIT_BASIC_SCREEN("PBS"), PREVIEW_PORTRAIT_BASIC_SCREEN("PPBS"), RESULT_SCREEN("RS"), SELECT_SCREEN("SS");


        private String value;

        StepIdEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum ValueIdEnum {
        /**
         * Most codes are short tags, but ON_PAUSE and ON_RESUME spell out PAUSE and RESUME.
         */
        ACCELEROMETER("ACC"), ROTATION_VECTOR("RV"), PROXIMITY("PXM"), ON_TOUCH("OT"), ON_CLICK("OC"), LIGHT("LT"), INTERNET("NK"),ON_PAUSE("PAUSE"),ON_RESUME("RESUME"),GYROSCOPE("GYR");

        private String value;

        ValueIdEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum InternetEnum {
        NO_CONNECTED("OFF"), MOBILE("3G/4G"), WIFI("WIFI");


        private String value;

        InternetEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum LastStepEnum {
        /**
         * Each code is the same text as its constant name. SdkConfig.lastStep starts at None.
         */
        Help_Document("Help_Document"),
        Scan_QR("Scan_QR"),
        Capture_Front("Capture_Front"),
        Preview_Front("Preview_Front"),
        Capture_Back("Capture_Back"),
        Preview_Back("Preview_Back"),
        Help_Oval("Help_Oval"),
        Authen_Far_Face("Authen_Far_Face"),
        Authen_Near_Face("Authen_Near_Face"),
        Help_Face_Basic("Help_Face_Basic"),
        Capture_Face_Basic("Capture_Face_Basic"),
        Preview_Face_Basic("Preview_Face_Basic"),
        Processing("Processing"),
        Done("Done"),
        None("None");

        private String value;

        LastStepEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum SolutionHeaderBarEnum {
        FIRST(1), SECOND(2);

        private int value;

        SolutionHeaderBarEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ModelHelpOvalEnum {
        /**
         * SdkConfig.helpOvalMode defaults to HELP_V1, code 1, rather than DEFAULT.
         */
        DEFAULT(0), HELP_V1(1), HELP_V2(2);

        private int value;

        ModelHelpOvalEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ModeResolutionVideo {
        /**
         * SdkConfig keeps this int code in videoResolutionMode, apart from its string field
         * resolutionMode, which defaults to "normal".
         */
        NORMAL(0), HIGH(1);

        private int value;

        ModeResolutionVideo(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ModeCheckLiveNessFace {
        /**
         * SdkConfig.livenessMode defaults to NONE, code 0.
         */
        NONE(0), iBETA(1), STANDARD(2);

        private int value;

        ModeCheckLiveNessFace(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ModeVersionFaceOval {
        FACE_FULL(0), FACE_FAR(1);

        private int value;

        ModeVersionFaceOval(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
