/*
 * Sends face and identity-card data to a remote HTTP service with OkHttp and returns what the
 * server replies. uploadImage saves a bitmap to a file, posts it as multipart form data and reads
 * a hash from the JSON reply. The other methods build a JSON body and pass it to buildRequest,
 * which adds the shared headers read from the static SdkConfig. Each method builds its own pinned
 * client with 60-second timeouts and blocks the calling thread until the reply arrives. The
 * param-based methods write SdkConfig.clientSession, and buildRequest reads it afterwards, so any
 * calls that overlap share that global value.
 */
package app.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.telviren.idg.sdk.model.AddFaceParam;
import com.telviren.idg.sdk.model.AddInformationParam;
import com.telviren.idg.sdk.model.SearchFaceParam;
import com.telviren.idg.sdk.model.VerifyFaceParam;
import com.telviren.idg.sdk.utils.SdkConfig;

import util.DeviceUtils;
import util.ImageStore;

import java.io.File;
import java.io.IOException;
import java.net.URL;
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

public class FaceApi {
    /**
     * This is the default host for every endpoint whose URL argument is empty. It is public and
     * not final, so assigning it redirects all later default requests. The certificate pinner only
     * checks the host named in it, so another host is not pinned.
     */
    public static String baseUrl = "https://api.service.example";

    /**
     * Content type for every JSON body. buildRequest also sets a Content-Type header of its own.
     */
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    // Uploads the bitmap as a jpg file and returns the hash reported by the server, or "" if none.
    public static String uploadImage(Context context, Bitmap bitmap) throws IOException {
        // The hash stays at this initial value for a null or recycled bitmap, an empty body, or a
        // reply that cannot be read.
        String imageHash = "";
        // A recycled bitmap cannot be saved, so the method skips the network and the file
        // entirely.
        if (bitmap != null && !bitmap.isRecycled()) {
            String fileName = "img_temp";
            // The same base name is passed on every call, and the path this returns is the file
            // that gets uploaded.
            String path = ImageStore.saveImage(context, bitmap, fileName);
            File file = new File(path);
            // OkHttp checks only connections to the listed host against this pin. A mismatch fails
            // the TLS handshake, and execute then throws an IOException to the caller.
            final CertificatePinner certificatePinner = new CertificatePinner.Builder()
                    .add("api.service.example", "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=")
                    .build();
            // callTimeout bounds the whole call, from connect until the body has been read. The
            // other three each bound one phase. All four are 60 000 ms, which is 60 s.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .certificatePinner(certificatePinner)
                    .callTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                    .connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                    .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                    .writeTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                    .build();
            // The file part is named "file" and sent as img_temp.jpg. The title and description
            // parts are fixed strings.
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", fileName + ".jpg",
                            RequestBody.create(MediaType.parse("image/jpg"), file))
                    .addFormDataPart("title", "ocr front")
                    .addFormDataPart("description", "ocr front old type")
                    .build();
            // Unlike the JSON methods, the upload path cannot be overridden by the caller.
            URL url = new URL(baseUrl + "/file-service/v1/addFile");
            // The request is built inline rather than through buildRequest, so it gets no JSON
            // Content-Type and no watermark header. The multipart body supplies its own content
            // type.
            Request.Builder builder = new Request.Builder()
                    .header("Authorization", SdkConfig.accessToken)
                    .header("mac-address", SdkConfig.deviceId)
                    .url(url)
                    .post(requestBody);
            // When SdkConfig.isEnableAuthenticate is false, the token id and key are sent as extra
            // headers. Otherwise only Authorization and mac-address are sent.
            if (!SdkConfig.isEnableAuthenticate) {
                builder.header("Token-id", SdkConfig.tokenId)
                        .header("Token-key", SdkConfig.tokenKey);
            }
            Request request = builder.build();
            // A non-2xx status does not throw here, so an error body is parsed like any other.
            // Network failures throw IOException.
            Response response = client.newCall(request).execute();
            try {
                if (response.body() != null) {
                    String resp = response.body().string();
                    // A body that is not JSON throws JSONException here. It is caught below, and
                    // the hash stays empty.
                    JSONObject jsonObject = new JSONObject(resp);
                    // In org.json, getJSONObject and getString throw JSONException when the key is
                    // missing. A reply lacking object or object.hash therefore ends in the catch
                    // block.
                    if (jsonObject.getJSONObject("object") != null) {
                        if (jsonObject.getJSONObject("object").getString("hash") != null) {
                            imageHash = jsonObject.getJSONObject("object").getString("hash");
                        }
                    }
                }
            } catch (JSONException e) {
                // Only JSON errors are logged and swallowed. IOExceptions from saving or sending
                // propagate to the caller.
                e.printStackTrace();
            }
        }
        return imageHash;
    }

    /**
     * Overwrites the global SdkConfig.clientSession before sending, so the last caller's
     * value wins for every later request.
     */
    public static String addFace(AddFaceParam addFaceParam) throws IOException, JSONException {
        // This must run before buildRequest, which reads SdkConfig.clientSession to decide whether
        // to add the watermark header and what to name it.
        SdkConfig.clientSession = addFaceParam.getClient_session();
        String resp = "";
        final CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.service.example", "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=")
                .build();
        OkHttpClient client = new OkHttpClient().newBuilder()
                .certificatePinner(certificatePinner)
                .callTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .build();
        URL url;
        // An empty add_face_url falls back to the default path under baseUrl. Any other value is
        // used as the complete URL. A malformed value throws MalformedURLException, which is an
        // IOException.
        if (DeviceUtils.isEmpty(addFaceParam.getAdd_face_url())) {
            url = new URL(baseUrl + "/cic-service/v1/customer-face/add");
        } else {
            url = new URL(addFaceParam.getAdd_face_url());
        }
        // In org.json, putting a null object removes the key. Null fields are therefore left out
        // of the body instead of being sent as JSON null.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("threshold_optional", addFaceParam.getThreshold_optional());
        jsonObject.put("status", addFaceParam.getStatus());
        jsonObject.put("phone", addFaceParam.getPhone());
        jsonObject.put("uuid_unit", addFaceParam.getUuid_unit());
        jsonObject.put("hash_face", addFaceParam.getHash_face());
        jsonObject.put("full_name", addFaceParam.getFull_name());
        jsonObject.put("email", addFaceParam.getEmail());
        // The client_session sent in the body comes from ApiClient.getClientSession(), not
        // directly from the param value assigned above.
        jsonObject.put("client_session", ApiClient.getClientSession());

        RequestBody requestBody = RequestBody.create(jsonMediaType, jsonObject.toString());
        Request request = buildRequest(url, requestBody);
        Response response = client.newCall(request).execute();
        // The body is returned as raw text whatever the HTTP status, and the caller parses it. The
        // method returns the initial empty string only when there is no body.
        if (response.body() != null) {
            resp = response.body().string();
        }
        return resp;
    }

    /**
     * Also overwrites the global SdkConfig.clientSession before sending.
     */
    public static String addInformation(AddInformationParam addInformationParam) throws IOException, JSONException {
        // The override URL works the same way as in addFace: a non-empty add_information_url
        // replaces the default card path.
        SdkConfig.clientSession = addInformationParam.getClient_session();
        String resp = "";
        final CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.service.example", "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=")
                .build();
        OkHttpClient client = new OkHttpClient().newBuilder()
                .certificatePinner(certificatePinner)
                .callTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .build();
        URL url;
        // An empty add_information_url selects the default customer-card path under baseUrl.
        if (DeviceUtils.isEmpty(addInformationParam.getAdd_information_url())) {
            url = new URL(baseUrl + "/cic-service/v1/customer-card/add");
        } else {
            url = new URL(addInformationParam.getAdd_information_url());
        }
        // This collects the card fields, including the front and back image URLs. It uses the same
        // null-drops-key behaviour as addFace.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uuid_customer", addInformationParam.getUuid_customer());
        jsonObject.put("card_id", addInformationParam.getCard_id());
        jsonObject.put("card_category_id", addInformationParam.getCard_category_id());
        jsonObject.put("full_name", addInformationParam.getFull_name());
        jsonObject.put("dob", addInformationParam.getDob());
        jsonObject.put("gender", addInformationParam.getGender());
        jsonObject.put("recent_location", addInformationParam.getRecent_location());
        jsonObject.put("issue_date", addInformationParam.getIssue_date());
        jsonObject.put("issue_place", addInformationParam.getIssue_place());
        jsonObject.put("valid_date", addInformationParam.getValid_date());
        jsonObject.put("origin_location", addInformationParam.getOrigin_location());
        jsonObject.put("image_front_url", addInformationParam.getImage_front_url());
        jsonObject.put("image_back_url", addInformationParam.getImage_back_url());
        jsonObject.put("client_session", ApiClient.getClientSession());
        RequestBody requestBody = RequestBody.create(jsonMediaType, jsonObject.toString());
        Request request = buildRequest(url, requestBody);
        Response response = client.newCall(request).execute();
        if (response.body() != null) {
            resp = response.body().string();
        }
        return resp;
    }

    /**
     * Also overwrites the global SdkConfig.clientSession before sending.
     */
    public static String searchFace(SearchFaceParam searchFaceParam) throws IOException, JSONException {
        // The session must be set before buildRequest runs, as in addFace.
        SdkConfig.clientSession = searchFaceParam.getClient_session();
        String resp = "";
        final CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.service.example", "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=")
                .build();
        OkHttpClient client = new OkHttpClient().newBuilder()
                .certificatePinner(certificatePinner)
                .callTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .build();
        URL url;
        // An empty search_face_url selects the default search path. Otherwise the caller's full
        // URL is used.
        if (DeviceUtils.isEmpty(searchFaceParam.getSearch_face_url())) {
            url = new URL(baseUrl + "/cic-service/v1/customer-face/search");
        } else {
            url = new URL(searchFaceParam.getSearch_face_url());
        }
        // threshold and max_result are sent as the param returns them, with no range checks on
        // this side.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("hash_face", searchFaceParam.getHash_face());
        jsonObject.put("uuid_unit", searchFaceParam.getUuid_unit());
        jsonObject.put("threshold", searchFaceParam.getThreshold());
        jsonObject.put("max_result", searchFaceParam.getMax_result());
        jsonObject.put("step_id", searchFaceParam.getStep_id());
        jsonObject.put("client_session", ApiClient.getClientSession());
        RequestBody requestBody = RequestBody.create(jsonMediaType, jsonObject.toString());
        Request request = buildRequest(url, requestBody);
        Response response = client.newCall(request).execute();
        if (response.body() != null) {
            resp = response.body().string();
        }
        return resp;
    }

    /**
     * Also overwrites the global SdkConfig.clientSession before sending.
     */
    public static String verifyFace(VerifyFaceParam verifyFaceParam) throws IOException, JSONException {
        // The session must be set before buildRequest runs, as in addFace.
        SdkConfig.clientSession = verifyFaceParam.getClient_session();
        String resp = "";
        final CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.service.example", "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=")
                .build();
        OkHttpClient client = new OkHttpClient().newBuilder()
                .certificatePinner(certificatePinner)
                .callTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .build();
        URL url;
        // An empty verify_face_url selects the default verify path. Otherwise the caller's full
        // URL is used.
        if (DeviceUtils.isEmpty(verifyFaceParam.getVerify_face_url())) {
            url = new URL(baseUrl + "/cic-service/v1/customer-face/verify");
        } else {
            url = new URL(verifyFaceParam.getVerify_face_url());
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("hash_face", verifyFaceParam.getHash_face());
        jsonObject.put("uuid_unit", verifyFaceParam.getUuid_unit());
        jsonObject.put("uuid_customer", verifyFaceParam.getUuid_customer());
        jsonObject.put("card_id", verifyFaceParam.getCard_id());
        jsonObject.put("client_session", ApiClient.getClientSession());

        RequestBody requestBody = RequestBody.create(jsonMediaType, jsonObject.toString());
        Request request = buildRequest(url, requestBody);
        Response response = client.newCall(request).execute();
        if (response.body() != null) {
            resp = response.body().string();
        }
        return resp;
    }

    /**
     * Unlike the param-based methods, this leaves SdkConfig.clientSession untouched.
     */
    public static String compareFaces(String imgFront, String imgFace, String compareFaceUrl) throws IOException, JSONException {
        String resp = "";
        final CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.service.example", "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=")
                .build();
        OkHttpClient client = new OkHttpClient().newBuilder()
                .certificatePinner(certificatePinner)
                .callTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .build();
        URL url;
        if (DeviceUtils.isEmpty(compareFaceUrl)) {
            // The challenge_code query parameter is added only to the default URL. A supplied
            // compareFaceUrl is used exactly as given, without it.
            url = new URL(baseUrl + "/ai/v1/face/compare?challenge_code=" + SdkConfig.appName);
        } else {
            url = new URL(compareFaceUrl);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("img_front", imgFront);
        jsonObject.put("img_face", imgFace);
        jsonObject.put("client_session", ApiClient.getClientSession());
        // token and step_id come from the global SdkConfig, not from arguments, so they must be
        // set before this call.
        jsonObject.put("token", SdkConfig.appSecret);
        jsonObject.put("step_id", SdkConfig.stepId);

        RequestBody requestBody = RequestBody.create(jsonMediaType, jsonObject.toString());
        // buildRequest still reads SdkConfig.clientSession here. The watermark header name is
        // whatever value the last param-based call stored.
        Request request = buildRequest(url, requestBody);
        Response response = client.newCall(request).execute();
        if (response.body() != null) {
            resp = response.body().string();
        }
        return resp;
    }

    /**
     * Posts two face images for a general comparison. A non-empty mode is stored in
     * SdkConfig.resolutionMode and stays there for later calls. An empty or null mode reuses
     * whatever value earlier calls left there.
     */
    public static String compareFacesGeneral(String img_face1, String img_face2, String compareFaceUrl, String mode) throws IOException, JSONException {
        if (!DeviceUtils.isEmpty(mode)) {
            SdkConfig.resolutionMode = mode;
        }
        String resp = "";
        final CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.service.example", "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=")
                .build();
        OkHttpClient client = new OkHttpClient().newBuilder()
                .certificatePinner(certificatePinner)
                .callTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .build();
        URL url;
        if (DeviceUtils.isEmpty(compareFaceUrl)) {
            // As in compareFaces, challenge_code is appended only when no override URL is given.
            url = new URL(baseUrl + "/ai/v1/face/compare-general?challenge_code=" + SdkConfig.appName);
        } else {
            url = new URL(compareFaceUrl);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("img_face1", img_face1);
        jsonObject.put("img_face2", img_face2);
        // thres_level reads the global value, which was just updated from mode if mode was
        // supplied.
        jsonObject.put("thres_level", SdkConfig.resolutionMode);
        jsonObject.put("client_session", ApiClient.getClientSession());
        jsonObject.put("token", SdkConfig.appSecret);
        jsonObject.put("step_id", SdkConfig.stepId);

        RequestBody requestBody = RequestBody.create(jsonMediaType, jsonObject.toString());
        Request request = buildRequest(url, requestBody);
        Response response = client.newCall(request).execute();
        if (response.body() != null) {
            resp = response.body().string();
        }
        return resp;
    }

    /**
     * Every JSON endpoint above sends its request through here, so shared header changes belong in
     * this method. Request.Builder.header replaces any earlier value with the same name, so
     * repeated names are not duplicated.
     */
    public static Request buildRequest(URL url, RequestBody jsonBody) {
        Request.Builder builder = new Request.Builder().header("Content-Type", "application/json")
                .header("Authorization", SdkConfig.accessToken)
                .header("mac-address", SdkConfig.deviceId)
                .url(url)
                .post(jsonBody);
        // The token headers are added only when authentication is disabled, matching the behaviour
        // of uploadImage.
        if (!SdkConfig.isEnableAuthenticate) {
            builder.header("Token-id", SdkConfig.tokenId)
                    .header("Token-key", SdkConfig.tokenKey);
        }
        // Optional extra header whose name and value are both configured
        if(!DeviceUtils.isEmpty(SdkConfig.clientSession) && !DeviceUtils.isEmpty(SdkConfig.tokenWatermark)){
            // The header name is the current SdkConfig.clientSession. For example, after addFace
            // with session s1, the watermark is sent under a header named s1. Both values must be
            // non-empty, or the header is omitted.
            builder.header(SdkConfig.clientSession, SdkConfig.tokenWatermark);
        }

        return builder.build();
    }
}
