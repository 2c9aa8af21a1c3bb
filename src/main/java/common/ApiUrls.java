package common;

/**
 * Custom endpoint URLs. BaseEkycActivity fills them from the URL_* extras when
 * IS_USE_EXTERNAL_SERVER is set; ApiClient uses a non-empty one instead of its default path.
 */
public class ApiUrls {
    public static String addFileUrl = "";
    public static String ocrIdUrl = "";
    public static String ocrFrontUrl = "";
    public static String faceCompareUrl = "";
    public static String faceLivenessUrl = "";
    public static String faceMaskUrl = "";
    public static String cardLivenessUrl = "";
}
