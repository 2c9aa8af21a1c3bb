/*
 * Robolectric tests that drive the SDK's face, card and OCR calls over HTTP against a local server
 * from StandInEkycServer. The server starts on a free port before each test and stops after it.
 * Because the base URLs and SdkConfig flags are static, setUp rewrites all of them every time, and
 * tests that change them rely on that reset rather than restoring values. Covered are an
 * add-search-verify-add-card round trip, the turn-off switch, a read timeout, the external-server
 * URL switch and the authentication switch.
 */
package app.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.Settings;

import com.telviren.idg.sdk.model.AddFaceParam;
import com.telviren.idg.sdk.model.AddInformationParam;
import com.telviren.idg.sdk.model.SearchFaceParam;
import com.telviren.idg.sdk.model.VerifyFaceParam;
import com.telviren.idg.sdk.service.SDKServiceUtils;
import com.telviren.idg.sdk.utils.SdkConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.ServerSocket;

import common.ApiUrls;
import ekycserver.StandInEkycServer;

import static org.junit.Assert.*;
import static support.HostApp.answer;

@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    private StandInEkycServer server;
    private SDKServiceUtils sdk;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port. The three tokens are the ones the server accepts,
        // as the wrong-key test shows.
        server = StandInEkycServer.start(0, "access", "id", "key");
        // Both clients are pointed at the same server, and this must run before any SDK call is
        // made.
        ApiClient.baseUrl = FaceApi.baseUrl = "http://127.0.0.1:" + server.getPort();
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        sdk = SDKServiceUtils.init(context, "access", "id", "key");
        // Only the first init() in the JVM sets the tokens; an earlier test class may have made it.
        SdkConfig.accessToken = "access";
        SdkConfig.tokenId = "id";
        SdkConfig.tokenKey = "key";
        // Flags that individual tests flip are reset here, so test order cannot leak settings
        // between tests.
        SdkConfig.isTurnOffCallService = false;
        SdkConfig.isUseExternalServer = false;
        SdkConfig.isEnableAuthenticate = false;
        SdkConfig.timeoutCallApi = 60;
    }

    @After
    public void tearDown() {
        // Stopping frees the server's port and thread before the next test starts its own.
        server.stop();
    }

    private static Bitmap picture(int color) {
        // A small solid-colour picture is enough. Two different colours give two different hashes.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void addFaceThenSearchVerifyAndAddCard() throws Exception {
        String face = sdk.getHashImage(picture(Color.GRAY));
        AddFaceParam add = new AddFaceParam();
        add.setHash_face(face);
        add.setUuid_unit("unit1");
        add.setFull_name("Customer One");
        // The customer id created here feeds the verify and add-card calls that follow.
        String customer = answer(sdk.callAddFace(add)).getString("uuid_customer");

        SearchFaceParam search = new SearchFaceParam();
        search.setHash_face(face);
        search.setUuid_unit("unit1");
        search.setThreshold(0.9);
        search.setMax_result(5);
        // Search answers a list under "object", and the added face must come back first.
        JSONObject found = new JSONObject(sdk.callSearchFace(search)).getJSONArray("object").getJSONObject(0);
        assertEquals(customer, found.getString("uuid_customer"));

        VerifyFaceParam verify = new VerifyFaceParam();
        verify.setHash_face(face);
        verify.setUuid_customer(customer);
        // Verifying a face against its own hash must give exactly 1.0, so the delta is 0.
        assertEquals(1.0, answer(sdk.callVerifyFace(verify)).getDouble("similarity"), 0);

        AddInformationParam card = new AddInformationParam();
        card.setUuid_customer(customer);
        card.setCard_id("001");
        assertEquals("001", answer(sdk.callAddInformationCard(card)).getString("card_id"));
    }

    /** Two different pictures: each compare call hands both hashes to the fields that mean them. */
    @Test
    public void comparesGoToTheFieldsOfTheTwoPictures() throws Exception {
        String grey = sdk.getHashImage(picture(Color.GRAY));
        String white = sdk.getHashImage(picture(Color.WHITE));
        // Grey against white must score below 1, and both compare calls must report the same score
        // for the same pair.
        double similarity = answer(sdk.callCompareIdCardWithPortrait(grey, white, "")).getDouble("similarity");
        assertTrue(similarity < 1);
        assertEquals(similarity, answer(sdk.callCompareFaceWithPortrait(grey, white, "", "")).getDouble("similarity"), 0);
    }

    @Test
    public void callsTurnedOffAnswerNullAndSendNothing() throws Exception {
        SdkConfig.isTurnOffCallService = true;
        // Nothing listens on port 1, so any request actually sent would throw instead of answering
        // null.
        ApiClient.baseUrl = "http://127.0.0.1:1";
        assertNull(ApiClient.storeFrontImage(context, "front"));
        assertNull(ApiClient.ocrFront(1));
        assertNull(ApiClient.faceLiveness());
    }

    @Test(expected = InterruptedIOException.class)
    public void aServerThatDoesNotAnswerTimesOut() throws Exception {
        // The socket accepts connections into its backlog but never answers. With a timeout of 1
        // the read gives up and throws a SocketTimeoutException, which is an
        // InterruptedIOException.
        try (ServerSocket silent = new ServerSocket(0)) {
            ApiClient.baseUrl = "http://127.0.0.1:" + silent.getLocalPort();
            SdkConfig.timeoutCallApi = 1;
            ApiClient.ocrFront(1);
        }
    }

    @Test
    public void customUrlIsUsedOnlyWhenExternalServerIsOn() throws Exception {
        String served = ApiClient.baseUrl;
        ApiClient.baseUrl = "http://127.0.0.1:1";
        // Only ApiUrls.ocrFrontUrl reaches the live server, while baseUrl points at dead port 1.
        // Whichever answers therefore shows which URL the call used.
        ApiUrls.ocrFrontUrl = served + "/ai/v1/ocr/id/front";
        SdkConfig.isUseExternalServer = true;
        // An unknown front hash draws a fixed error message from the server, which is easy to
        // assert on.
        ApiClient.frontImageHash = "unknown";
        assertEquals("unknown hash img_front", new JSONObject(ApiClient.ocrFront(1)).getString("message"));
        SdkConfig.isUseExternalServer = false;
        try {
            ApiClient.ocrFront(1);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof ConnectException);
        }
    }

    @Test
    public void tokenHeadersAreLeftOutWhenAuthenticateIsOn() throws Exception {
        // A wrong key is first rejected at the token check. With authentication on, the token
        // headers are left out, so the request gets past that check to the hash check.
        SdkConfig.tokenKey = "wrong";
        ApiClient.frontImageHash = "unknown";
        assertEquals("invalid Token-id / Token-key", new JSONObject(ApiClient.ocrFront(1)).getString("message"));
        SdkConfig.isEnableAuthenticate = true;
        assertEquals("unknown hash img_front", new JSONObject(ApiClient.ocrFront(1)).getString("message"));
    }
}
