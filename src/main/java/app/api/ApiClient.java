/*
 * Sends each request the identity-check flow makes to a remote service, and keeps the images and
 * session those requests share. Two multipart uploads turn an image file into a server-side hash.
 * JSON posts then run OCR, face comparison, liveness, mask and card checks, and read those hashes
 * from public static fields. So the uploads must come first, and storeFrontImage clears the last
 * run's hashes before its own upload. Each network method builds its own pinned OkHttpClient,
 * picks an override URL from ApiUrls when that is enabled and set, and blocks the calling thread
 * until the response arrives.
 */
package app.api;

import android.content.Context;
import android.os.Build;

import com.telviren.idg.sdk.activity.BaseEkycActivity;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.utils.SdkConfig;

import common.ApiUrls;
import util.DeviceUtils;
import util.ImageStore;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    /**
     * Default host for every endpoint path below. The override URLs from ApiUrls replace it only
     * when SdkConfig.isUseExternalServer is true and the specific URL is non-empty. The pinner in
     * each method is registered for one fixed host name, so pinning applies only while requests go
     * to that host.
     */
    public static String baseUrl = "https://api.idg.vnpt.vn";
    /**
     * SHA-256 public-key pin given to OkHttp's CertificatePinner. A server chain with no matching
     * key makes the call fail with an SSL exception, which propagates out of execute as an
     * IOException.
     */
    public static String certPin = "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=";
    /**
     * Cached session string; an empty value means getClientSession has to build one.
     */
    public static String clientSession = "";
    /**
     * Per-run state read by the request builders. The upload methods set frontImageHash and
     * backImageHash. In this class faceImage, nearImage and scan3d are only assigned by
     * resetState, and faceImage has no initializer, so it stays null until resetState first runs.
     */
    public static String frontImageHash = "", backImageHash = "", faceImageHash = "", nearImage = "", faceImage, scan3d = "";
    /**
     * Media type for every JSON body; buildJsonRequest also sets the Content-Type header by hand.
     */
    public static final MediaType jsonType = MediaType.parse("application/json; charset=utf-8");

    /**
     * Starts a new capture run: it calls resetState before uploading, so back and face hashes from
     * a previous run cannot leak into the next OCR or compare request. It returns the stored hash,
     * which is "" when the response carries none, or null without touching any state when calls
     * are switched off.
     */
    public static String storeFrontImage(Context context, String frontImagePath) throws IOException, JSONException {
        if (!SdkConfig.isTurnOffCallService) {
            resetState();
            ApiClient.frontImageHash = uploadImageFile(context, frontImagePath);
            return ApiClient.frontImageHash;
        }
        return null;
    }

    /**
     * Unlike storeFrontImage this does not reset anything, so it is meant to follow
     * storeFrontImage in the same run. ocrIdCard sends img_back only when this hash is non-empty.
     */
    public static String storeBackImage(Context context, String backImagePath) throws IOException, JSONException {
        if (!SdkConfig.isTurnOffCallService) {
            ApiClient.backImageHash = uploadImageFile(context, backImagePath);
            return ApiClient.backImageHash;
        }
        return null;
    }

    /**
     * Clears the image hashes and raw images to "". It restores clientSession from
     * SdkConfig.clientSessionResult, which getClientSession fills, so the session outlives a run
     * while the images do not. If that saved value is empty, the next getClientSession call builds
     * a fresh session.
     */
    public static void resetState() {
        ApiClient.frontImageHash = "";
        ApiClient.backImageHash = "";
        ApiClient.faceImageHash = "";
        ApiClient.clientSession = SdkConfig.clientSessionResult; // reuse
        ApiClient.nearImage = "";
        ApiClient.faceImage = "";
        ApiClient.scan3d = "";
    }

    /**
     * Uploads the image stored under the given name and returns its hash.
     * @param context
     * @param fileName
     * @return Return hash (String), empty if the response has none
     */
    public static String uploadImageFile(Context context, String fileName) throws IOException, JSONException {
        // The name does two jobs: ImageStore resolves it to a path, and it becomes the uploaded
        // filename with ".jpg" appended. For example "front" is sent as "front.jpg". The title and
        // description parts are fixed whichever image is sent.
        if (!SdkConfig.isTurnOffCallService) {
            String filePath = ImageStore.getImagePath(context, fileName);
            // The file is not read here. OkHttp streams it when the request body is written, so a
            // missing file surfaces as an IOException from execute.
            File imageFile = new File(filePath);

            CertificatePinner certificatePinner = new CertificatePinner.Builder()
                    .add("api.idg.vnpt.vn", certPin)
                    .build();
            // timeoutCallApi is in seconds and multiplied by 1000 for milliseconds; for example 30
            // gives 30000 ms. callTimeout bounds the whole call, so the per-phase limits cannot
            // stretch it past that. In OkHttp a value of 0 means no timeout.
            OkHttpClient client = new OkHttpClient()
                    .newBuilder()
                    .certificatePinner(certificatePinner)
                    .callTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .connectTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .readTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .build();

            // Multipart form with the image under part name "file" typed image/jpg, plus two fixed
            // text parts.
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", fileName+".jpg",
                            RequestBody.create(MediaType.parse("image/jpg"), imageFile))
                    .addFormDataPart("title", "ocr front")
                    .addFormDataPart("description", "ocr front old type")
                    .build();

            URL url;
            // The override is used only when the flag is on and the URL is non-empty; either
            // missing falls back to the default path on baseUrl. Every endpoint method repeats
            // this rule.
            if (SdkConfig.isUseExternalServer && !DeviceUtils.isEmpty(ApiUrls.addFileUrl)) {
                url = new URL(ApiUrls.addFileUrl);
            } else {
                url = new URL(baseUrl + "/file-service/v1/addFile");
            }
            // Uses buildRequest rather than buildJsonRequest so the multipart body's own
            // Content-Type, with its boundary, is the one sent.
            Request request = buildRequest(url, requestBody);
            // Network, timeout and pinning failures propagate as IOException. The HTTP status is
            // not inspected, so an error response body goes through the same parsing below.
            Response response = client.newCall(request).execute();

            String hash = "";
            try {
                if(response.body()!=null){
                    // string() reads the whole body and closes it, so it can be read only once.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // getJSONObject and getString throw JSONException when the key is missing or
                    // has the wrong type, rather than returning null. The catch below therefore
                    // turns a response without object.hash into the default "".
                    if(jsonObject.getJSONObject("object") != null && jsonObject.getJSONObject("object").getString("hash") != null){
                        hash = jsonObject.getJSONObject("object").getString("hash");
                    }
                }
            } catch (JSONException e) {
                // Parse failures, including a non-JSON body, are logged and swallowed, so in
                // practice only IOException escapes this method.
                e.printStackTrace();
            }
            return hash;
        }
        return null;
    }

    /**
     * Same upload as uploadImageFile, but it takes a ready file path and a separate upload name,
     * and stores the result in no field. The caller must keep the returned hash.
     */
    public static String uploadImageAtPath(String filePath, String imageName) throws IOException, JSONException {
        if (!SdkConfig.isTurnOffCallService) {
            File imageFile = new File(filePath);

            CertificatePinner certificatePinner = new CertificatePinner.Builder()
                    .add("api.idg.vnpt.vn", certPin)
                    .build();
            OkHttpClient client = new OkHttpClient()
                    .newBuilder()
                    .certificatePinner(certificatePinner)
                    .callTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .connectTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .readTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .build();

            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", imageName+".jpg",
                            RequestBody.create(MediaType.parse("image/jpg"), imageFile))
                    .addFormDataPart("title", "ocr front")
                    .addFormDataPart("description", "ocr front old type")
                    .build();

            URL url;
            if (SdkConfig.isUseExternalServer && !DeviceUtils.isEmpty(ApiUrls.addFileUrl)) {
                url = new URL(ApiUrls.addFileUrl);
            } else {
                url = new URL(baseUrl + "/file-service/v1/addFile");
            }
            Request request = buildRequest(url, requestBody);
            Response response = client.newCall(request).execute();

            String hash = "";
            try {
                if(response.body()!=null){
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // The has check skips a response without "object" without throwing; a missing
                    // "hash" inside it still throws and ends in the catch with "".
                    if(jsonObject.has("object") && jsonObject.getJSONObject("object") != null && jsonObject.getJSONObject("object").getString("hash") != null){
                        hash = jsonObject.getJSONObject("object").getString("hash");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return hash;
        }
        return null;
    }

    /**
     * OkHttp's header replaces any earlier value with the same name. Because the custom header is
     * added last, a headerRequestKey such as "Authorization" would override the value set above.
     * OkHttp rejects null header values, so accessToken and deviceId must be set before any call.
     */
    public static Request buildRequest(URL url, RequestBody requestBody) {
        Request.Builder requestBuilder = new Request.Builder()
                .header("Authorization", SdkConfig.accessToken)
                .header("mac-address", SdkConfig.deviceId)
                .url(url).post(requestBody);
        // Token-id and Token-key are left out entirely when isEnableAuthenticate is set.
        if(!SdkConfig.isEnableAuthenticate){
            requestBuilder = requestBuilder.header("Token-id", SdkConfig.tokenId)
                    .header("Token-key", SdkConfig.tokenKey);
        }
        // The custom header is sent only when both its key and its value are non-empty.
        if(!DeviceUtils.isEmpty(SdkConfig.headerRequestKey) && !DeviceUtils.isEmpty(SdkConfig.headerRequestValue)){
            requestBuilder = requestBuilder.header(SdkConfig.headerRequestKey, SdkConfig.headerRequestValue);
        }
        return requestBuilder.build();
    }

    /**
     * Same header rules as buildRequest, plus an explicit JSON Content-Type for the JSON
     * endpoints.
     */
    public static Request buildJsonRequest(URL url, RequestBody requestPayload) {
        Request.Builder requestBuilder = new Request.Builder()
                .header("Content-Type", "application/json")
                .header("Authorization", SdkConfig.accessToken)
                .header("mac-address", SdkConfig.deviceId)
                .url(url).post(requestPayload);
        /**Phai check bien nay*/
        if(!SdkConfig.isEnableAuthenticate){
            requestBuilder = requestBuilder.header("Token-id", SdkConfig.tokenId)
                    .header("Token-key", SdkConfig.tokenKey);
        }
        if(!DeviceUtils.isEmpty(SdkConfig.headerRequestKey) && !DeviceUtils.isEmpty(SdkConfig.headerRequestValue)){
            requestBuilder = requestBuilder.header(SdkConfig.headerRequestKey, SdkConfig.headerRequestValue);
        }
        return requestBuilder.build();
    }

    /**
     * The caller passes the numeric document type, whereas ocrIdCard maps it from
     * SdkConfig.documentType. Reads frontImageHash, so storeFrontImage must have run first.
     */
    public static String ocrFront(int documentType) throws IOException, JSONException {
        if (!SdkConfig.isTurnOffCallService) {
            CertificatePinner certificatePinner = new CertificatePinner.Builder()
                    .add("api.idg.vnpt.vn", certPin)
                    .build();

            OkHttpClient client = new OkHttpClient()
                    .newBuilder()
                    .certificatePinner(certificatePinner)
                    .callTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .connectTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .readTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS).build();

            URL url;
            if (SdkConfig.isUseExternalServer && !DeviceUtils.isEmpty(ApiUrls.ocrFrontUrl)) {
                // URLEncoder form-encodes the challenge code: for example "a b&c" becomes
                // "a+b%26c". It throws on a null challengeCode, so that value must be set.
                url = new URL(ApiUrls.ocrFrontUrl + "?challenge_code=" + URLEncoder.encode(SdkConfig.challengeCode, "UTF-8"));
            } else {
                url = new URL(baseUrl + "/ai/v1/ocr/id/front?challenge_code=" + URLEncoder.encode(SdkConfig.challengeCode, "UTF-8"));
            }

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("type", documentType);
            jsonBody.put("img_front", ApiClient.frontImageHash);
            // The first request of a run may build and cache the session here.
            jsonBody.put("client_session", getClientSession());
            jsonBody.put("token", SdkConfig.appSecret);
            jsonBody.put("step_id", SdkConfig.stepId);
            // crop_param joins the first two entries of the shared cropParam with a comma;
            // for example, 0.5 and 0.25 give "0.5,0.25". When cropping is off an empty string
            // is sent, so the key is always present.
            if (SdkConfig.isShowRequiredPermissionDecree) jsonBody.put("crop_param", BaseEkycActivity.cropParam[0] + "," + BaseEkycActivity.cropParam[1]);
            else jsonBody.put("crop_param", "");
            jsonBody.put("validate_postcode", SdkConfig.isValidatePostcode);
            RequestBody requestBody = RequestBody.create(jsonType,jsonBody.toString());

            Request request = buildJsonRequest(url, requestBody);
            Response response = client.newCall(request).execute();

            String result = "";
            // The raw body text is returned unparsed for the caller to interpret, whatever the
            // HTTP status. It is "" only when there is no body.
            if(response.body()!=null){
                result = response.body().string();
            }
            return result;

        }
        return null;
    }

    /**
     * Reads the document type from SdkConfig and both side hashes from the upload fields. It
     * returns the raw response text, "" if there is no body, or null when calls are off.
     */
    public static String ocrIdCard() throws IOException, JSONException {
        if (!SdkConfig.isTurnOffCallService) {
            CertificatePinner certificatePinner = new CertificatePinner.Builder()
                    .add("api.idg.vnpt.vn", certPin)
                    .build();

            OkHttpClient client = new OkHttpClient()
                    .newBuilder()
                    .certificatePinner(certificatePinner)
                    .callTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .connectTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .readTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS).build();

            URL url;
            if (SdkConfig.isUseExternalServer && !DeviceUtils.isEmpty(ApiUrls.ocrIdUrl)) {
                url = new URL(ApiUrls.ocrIdUrl + "?challenge_code=" + URLEncoder.encode(SdkConfig.challengeCode, "UTF-8"));
            } else {
                url = new URL(baseUrl + "/ai/v1/ocr/id?challenge_code=" + URLEncoder.encode(SdkConfig.challengeCode, "UTF-8"));
            }

            JSONObject jsonBody = new JSONObject();
            // Maps the configured document type to the service's numeric type: passport 5, driver
            // license 6, military card 7, chip ID card 9. Any other type sends no "type" key.
            if (SdkConfig.documentType.intValue() == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()) {
                jsonBody.put("type", 5);
            } else if (SdkConfig.documentType.intValue() == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
                jsonBody.put("type", 6);
            } else if (SdkConfig.documentType.intValue() == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
                jsonBody.put("type", 7);
            } else if (SdkConfig.documentType.intValue() == SDKEnum.DocumentTypeEnum.IDENTITY_CARD_CHIP.getValue()) {
                jsonBody.put("type", 9);
            }
            jsonBody.put("img_front", ApiClient.frontImageHash);
            // A back hash is sent only when storeBackImage produced a non-empty one, so
            // single-sided documents omit img_back.
            if (!backImageHash.equals("")) jsonBody.put("img_back", ApiClient.backImageHash);
            if (SdkConfig.isShowRequiredPermissionDecree) jsonBody.put("crop_param", BaseEkycActivity.cropParam[0] + "," + BaseEkycActivity.cropParam[1]);
            else jsonBody.put("crop_param", "");
            jsonBody.put("validate_postcode", SdkConfig.isValidatePostcode);
            jsonBody.put("client_session", getClientSession());
            jsonBody.put("token", SdkConfig.appSecret);
            jsonBody.put("step_id", SdkConfig.stepId);

            RequestBody requestBody = RequestBody.create(jsonType, jsonBody.toString());

            Request request = buildJsonRequest(url, requestBody);
            Response response = client.newCall(request).execute();

            String result = "";
            if(response.body()!=null){
                result = response.body().string();
            }
            return result;
        }
        return null;
    }

    /**
     * Compares a reference image with the captured face. Both come from shared state, so the
     * uploads and face capture must happen before this call.
     */
    public static String faceCompare() throws IOException, JSONException {
        if (!SdkConfig.isTurnOffCallService) {

            CertificatePinner certificatePinner = new CertificatePinner.Builder()
                    .add("api.idg.vnpt.vn", certPin)
                    .build();

            OkHttpClient client = new OkHttpClient()
                    .newBuilder()
                    .certificatePinner(certificatePinner)
                    .callTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .connectTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .readTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS).build();

            URL url;
            if (SdkConfig.isUseExternalServer && !DeviceUtils.isEmpty(ApiUrls.faceCompareUrl)) {
                url = new URL(ApiUrls.faceCompareUrl + "?challenge_code=" + URLEncoder.encode(SdkConfig.challengeCode, "UTF-8"));
            } else {
                url = new URL(baseUrl + "/ai/v1/face/compare?challenge_code=" + URLEncoder.encode(SdkConfig.challengeCode, "UTF-8"));
            }

            JSONObject jsonBody = new JSONObject();
            // A non-empty SdkConfig.hashImageCompare replaces the uploaded front image as the
            // reference face.
            jsonBody.put("img_front", !DeviceUtils.isEmpty(SdkConfig.hashImageCompare) ? SdkConfig.hashImageCompare : ApiClient.frontImageHash);
            // A non-empty faceImageHash wins; otherwise the raw faceImage value is sent as is,
            // including "" after resetState.
            jsonBody.put("img_face", !DeviceUtils.isEmpty(faceImageHash) ? faceImageHash : faceImage);
            jsonBody.put("client_session", getClientSession());
            jsonBody.put("token", SdkConfig.appSecret);

            jsonBody.put("step_id", SdkConfig.stepId);
            RequestBody requestBody = RequestBody.create(jsonType,jsonBody.toString());

            Request request = buildJsonRequest(url, requestBody);
            Response response = client.newCall(request).execute();

            String result = "";
            if(response.body()!=null){
                result = response.body().string();
            }

            return result;
        }
        return null;
    }

    /**
     * Uses the same image fields as faceCompare but a different default endpoint. With the
     * override on, it posts to the same faceCompareUrl as faceCompare.
     */
    public static String faceCompareGeneral() throws IOException, JSONException {
        if (!SdkConfig.isTurnOffCallService) {

            CertificatePinner certificatePinner = new CertificatePinner.Builder()
                    .add("api.idg.vnpt.vn", certPin)
                    .build();

            OkHttpClient client = new OkHttpClient()
                    .newBuilder()
                    .certificatePinner(certificatePinner)
                    .callTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .connectTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .readTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS).build();

            URL url;
            if (SdkConfig.isUseExternalServer && !DeviceUtils.isEmpty(ApiUrls.faceCompareUrl)) {
                url = new URL(ApiUrls.faceCompareUrl + "?challenge_code=" + URLEncoder.encode(SdkConfig.challengeCode, "UTF-8"));
            } else {
                url = new URL(baseUrl + "/ai/v1/face/compare-general?challenge_code=" + URLEncoder.encode(SdkConfig.challengeCode, "UTF-8"));
            }

            JSONObject jsonBody = new JSONObject();
            // img_face1 is sent only when a reference hash is configured; otherwise only img_face2
            // goes out.
            if (!DeviceUtils.isEmpty(SdkConfig.hashImageCompare)) jsonBody.put("img_face1", SdkConfig.hashImageCompare);
            jsonBody.put("img_face2", !DeviceUtils.isEmpty(faceImageHash) ? faceImageHash : faceImage);
            // thres_level is taken directly from SdkConfig.resolutionMode.
            jsonBody.put("thres_level", SdkConfig.resolutionMode);
            jsonBody.put("client_session", getClientSession());
            jsonBody.put("token", SdkConfig.appSecret);
            jsonBody.put("step_id", SdkConfig.stepId);
            RequestBody requestBody = RequestBody.create(jsonType,jsonBody.toString());

            Request request = buildJsonRequest(url, requestBody);
            Response response = client.newCall(request).execute();

            String result = "";
            if(response.body()!=null){
                result = response.body().string();
            }

            return result;
        }
        return null;
    }


    /**
     * Picks one of three URLs: the override, the plain liveness path when livenessMode equals the
     * iBETA value, or the standard path for any other mode.
     */
    public static String faceLiveness() throws IOException, JSONException {
        if (!SdkConfig.isTurnOffCallService) {

            CertificatePinner certificatePinner = new CertificatePinner.Builder()
                    .add("api.idg.vnpt.vn", certPin)
                    .build();

            OkHttpClient client = new OkHttpClient()
                    .newBuilder()
                    .certificatePinner(certificatePinner)
                    .callTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .connectTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .readTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS).build();

            URL url;
            if (SdkConfig.isUseExternalServer && !DeviceUtils.isEmpty(ApiUrls.faceLivenessUrl)) {
                url = new URL(ApiUrls.faceLivenessUrl + "?challenge_code=" + URLEncoder.encode(SdkConfig.challengeCode, "UTF-8"));
            } else if (SdkConfig.livenessMode == SDKEnum.ModeCheckLiveNessFace.iBETA.getValue()) {
                url = new URL(baseUrl + "/ai/v1/face/liveness?challenge_code=" + URLEncoder.encode(SdkConfig.challengeCode, "UTF-8"));
            } else {
                url = new URL(baseUrl + "/ai/v1/standard/face/liveness?challenge_code=" + URLEncoder.encode(SdkConfig.challengeCode, "UTF-8"));
            }

            JSONObject jsonBody = new JSONObject();
            /** Neu lay tu Hash */
            jsonBody.put("img", (!DeviceUtils.isEmpty(faceImageHash) ? faceImageHash : faceImage));
            jsonBody.put("token", SdkConfig.appSecret);
            jsonBody.put("client_session", getClientSession());
            jsonBody.put("step_id", SdkConfig.stepId);
            RequestBody requestBody = RequestBody.create(jsonType,jsonBody.toString());

            Request request = buildJsonRequest(url, requestBody);
            Response response = client.newCall(request).execute();

            String result = "";
            if(response.body()!=null){
                result = response.body().string();
            }

            return result;
        }
        return null;
    }

    /**
     * Same three-way URL choice as faceLiveness, on the 3D paths. It sends faceImage, nearImage
     * and scan3d as stored, with no hash fallback; each is "" after resetState.
     */
    public static String faceLiveness3d() throws IOException, JSONException {
        if (!SdkConfig.isTurnOffCallService) {

            CertificatePinner certificatePinner = new CertificatePinner.Builder()
                    .add("api.idg.vnpt.vn", certPin)
                    .build();

            OkHttpClient client = new OkHttpClient()
                    .newBuilder()
                    .certificatePinner(certificatePinner)
                    .callTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .connectTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .readTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS).build();

            URL url;
            if (SdkConfig.isUseExternalServer && !DeviceUtils.isEmpty(ApiUrls.faceLivenessUrl)) {
                url = new URL(ApiUrls.faceLivenessUrl + "?challenge_code=" + URLEncoder.encode(SdkConfig.challengeCode, "UTF-8"));
            } else if (SdkConfig.livenessMode == SDKEnum.ModeCheckLiveNessFace.iBETA.getValue()) {
                url = new URL(baseUrl + "/ai/v1/face/liveness-3d?challenge_code=" + URLEncoder.encode(SdkConfig.challengeCode, "UTF-8"));
            } else {
                url = new URL(baseUrl + "/ai/v1/standard/face/liveness-3d?challenge_code=" + URLEncoder.encode(SdkConfig.challengeCode, "UTF-8"));
            }

            JSONObject jsonBody = new JSONObject();
            // With Android's org.json, putting a null value removes the key, so a faceImage that
            // was never reset leaves far_img out of the body.
            jsonBody.put("far_img", faceImage);
            jsonBody.put("near_img", nearImage);
            jsonBody.put("scan3d", scan3d);
            jsonBody.put("token", SdkConfig.appSecret);

            jsonBody.put("client_session", getClientSession());
            jsonBody.put("step_id", SdkConfig.stepId);
            RequestBody requestBody = RequestBody.create(jsonType,jsonBody.toString());

            Request request = buildJsonRequest(url, requestBody);
            Response response = client.newCall(request).execute();

            String result = "";
            if(response.body()!=null){
                result = response.body().string();
            }
            return result;
        }
        return null;
    }

    /**
     * Posts the captured face to the mask endpoint, with the same hash-or-raw image choice as
     * faceLiveness.
     */
    public static String faceMask() throws IOException, JSONException {
        if (!SdkConfig.isTurnOffCallService) {

            CertificatePinner certificatePinner = new CertificatePinner.Builder()
                    .add("api.idg.vnpt.vn", certPin)
                    .build();

            OkHttpClient client = new OkHttpClient()
                    .newBuilder()
                    .certificatePinner(certificatePinner)
                    .callTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .connectTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .readTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS).build();

            URL url;
            if (SdkConfig.isUseExternalServer && !DeviceUtils.isEmpty(ApiUrls.faceMaskUrl)) {
                url = new URL(ApiUrls.faceMaskUrl + "?challenge_code=" + URLEncoder.encode(SdkConfig.challengeCode, "UTF-8"));
            } else {
                url = new URL(baseUrl + "/ai/v1/face/mask?challenge_code=" + URLEncoder.encode(SdkConfig.challengeCode, "UTF-8"));
            }

            JSONObject jsonBody = new JSONObject();
            // On Android's JSONObject a null value removes the key, so face_bbox and face_lmark
            // are absent from the sent JSON.
            jsonBody.put("face_bbox", null);
            jsonBody.put("face_lmark", null);
            jsonBody.put("img", !DeviceUtils.isEmpty(faceImageHash) ? faceImageHash : faceImage);

            jsonBody.put("client_session", getClientSession());
            jsonBody.put("token", SdkConfig.appSecret);
            jsonBody.put("step_id", SdkConfig.stepId);
            RequestBody requestBody = RequestBody.create(jsonType,jsonBody.toString());

            Request request = buildJsonRequest(url, requestBody);
            Response response = client.newCall(request).execute();

            String result = "";
            if(response.body()!=null){
                result = response.body().string();
            }
            return result;
        }
        return null;
    }

    /**
     * The parameter shares its name with the static field, so the argument, not
     * ApiClient.frontImageHash, is what goes into "img".
     */
    public static String cardLiveness(String frontImageHash) throws IOException, JSONException {
        if (!SdkConfig.isTurnOffCallService) {
            CertificatePinner certificatePinner = new CertificatePinner.Builder()
                    .add("api.idg.vnpt.vn", certPin)
                    .build();

            OkHttpClient client = new OkHttpClient()
                    .newBuilder()
                    .certificatePinner(certificatePinner)
                    .callTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .connectTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .readTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(SdkConfig.timeoutCallApi * 1000L, TimeUnit.MILLISECONDS).build();

            URL url;
            if (SdkConfig.isUseExternalServer && !DeviceUtils.isEmpty(ApiUrls.cardLivenessUrl)) {
                url = new URL(ApiUrls.cardLivenessUrl + "?challenge_code=" + URLEncoder.encode(SdkConfig.challengeCode, "UTF-8"));
            } else {
                url = new URL(baseUrl + "/ai/v1/card/liveness?challenge_code=" + URLEncoder.encode(SdkConfig.challengeCode, "UTF-8"));
            }

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("img", frontImageHash);
            // Same type mapping as ocrIdCard but without the chip ID card case, so that type, like
            // any other unmapped one, sends no "type" key.
            if (SdkConfig.documentType.intValue() == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()) {
                jsonBody.put("type", 5);
            } else if (SdkConfig.documentType.intValue() == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
                jsonBody.put("type", 6);
            } else if (SdkConfig.documentType.intValue() == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
                jsonBody.put("type", 7);
            }

            jsonBody.put("client_session", getClientSession());
            // Shares the crop_param rule with ocrFront and ocrIdCard; cropParam must hold at least
            // two entries whenever the permission-decree flag is on.
            if (SdkConfig.isShowRequiredPermissionDecree) jsonBody.put("crop_param", BaseEkycActivity.cropParam[0] + "," + BaseEkycActivity.cropParam[1]);
            else jsonBody.put("crop_param", "");
            jsonBody.put("token", SdkConfig.appSecret);
            jsonBody.put("step_id", SdkConfig.stepId);
            RequestBody requestBody = RequestBody.create(jsonType,jsonBody.toString());

            Request request = buildJsonRequest(url, requestBody);
            Response response = client.newCall(request).execute();

            String result = "";
            if(response.body()!=null){
                result = response.body().string();
            }
            return result;
        }
        return null;
    }


    /**
     * Builds a session string in this layout:
     * platform_model_sdkInt_Device-or-Simulator_sdkVersion_deviceId_millis_SdkConfig.clientSession.
     * It returns the cached value when one exists, and "" if building fails.
     */
    public static String getClientSession() {
        // The session is built once and then cached; an empty value means none exists yet. After
        // resetState a new one is built only when SdkConfig.clientSessionResult is empty, because
        // resetState copies that value back in.
        if (DeviceUtils.isEmpty(clientSession)) {
            try {
                String deviceId = SdkConfig.deviceId;
                String osVersion = String.valueOf(Build.VERSION.SDK_INT);
                // Strips brackets, punctuation and spaces from the model name; for example "Pixel
                // 7 (Pro)" becomes "Pixel7Pro". Hyphens and underscores are kept, so an underscore
                // in a model name adds extra separators to the session string.
                String deviceModel = Build.MODEL.replaceAll("[\\[\\]^/,'*:!><~@#$%+=?|\"\\\\() ]+", "");
                String physical = !SdkConfig.isRunningOnEmulator ? "Device" : "Simulator";

                StringBuilder clientSessionBuilder = new StringBuilder();
                clientSessionBuilder.append(SdkConfig.platform).append("_").append(deviceModel).append("_").append(osVersion);
                clientSessionBuilder.append("_").append(physical); // Device/Simulator
                clientSessionBuilder.append("_").append("3.4.4").append("_"); // sdk version
                clientSessionBuilder.append(deviceId).append("_");
                // The millisecond timestamp makes each newly built session differ even on the same
                // device.
                clientSessionBuilder.append(String.valueOf(System.currentTimeMillis())).append("_"); // current Timestamp
                clientSessionBuilder.append(SdkConfig.clientSession);

                String clientSession = clientSessionBuilder.toString();
                ApiClient.clientSession = clientSession;
                // Also stored in SdkConfig.clientSessionResult, so resetState keeps this same
                // session when a new front capture starts.
                SdkConfig.clientSessionResult = clientSession;
            } catch (Exception e) {
                // On failure the cache stays empty, so this call returns "" and the next call
                // tries again.
                e.printStackTrace();
            }

        }
        // Returns the static field rather than the local, so concurrent builders each return
        // whichever value was written last.
        return ApiClient.clientSession;
    }
}
