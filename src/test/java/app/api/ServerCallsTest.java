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
import util.ImageStore;

import static org.junit.Assert.*;
import static support.HostApp.answer;

@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    private StandInEkycServer server;
    private SDKServiceUtils sdk;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = StandInEkycServer.start(0, "access", "id", "key");
        ApiClient.baseUrl = FaceApi.baseUrl = "http://127.0.0.1:" + server.getPort();
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        sdk = SDKServiceUtils.init(context, "access", "id", "key");
        SdkConfig.isTurnOffCallService = false;
        SdkConfig.isUseExternalServer = false;
        SdkConfig.isEnableAuthenticate = false;
        SdkConfig.tokenKey = "key";
        SdkConfig.timeoutCallApi = 60;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Bitmap picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void uploadThenOcrWithThatHash() throws Exception {
        ImageStore.saveImage(context, picture(Color.GRAY), "front");
        String hash = ApiClient.storeFrontImage(context, "front");
        assertFalse(hash.isEmpty());
        JSONObject ocr = answer(ApiClient.ocrFront(1));
        assertEquals(hash, ocr.getJSONObject("img_front").getString("hash"));
        assertEquals(64, ocr.getJSONObject("img_front").getInt("width"));
        assertEquals(1, ocr.getInt("type"));
    }

    @Test
    public void addFaceThenSearchAndVerify() throws Exception {
        String face = sdk.getHashImage(picture(Color.GRAY));
        AddFaceParam add = new AddFaceParam();
        add.setHash_face(face);
        add.setUuid_unit("unit1");
        add.setFull_name("Customer One");
        String customer = answer(sdk.callAddFace(add)).getString("uuid_customer");

        SearchFaceParam search = new SearchFaceParam();
        search.setHash_face(face);
        search.setUuid_unit("unit1");
        search.setThreshold(0.9);
        search.setMax_result(5);
        JSONObject found = new JSONObject(sdk.callSearchFace(search)).getJSONArray("object").getJSONObject(0);
        assertEquals(customer, found.getString("uuid_customer"));

        VerifyFaceParam verify = new VerifyFaceParam();
        verify.setHash_face(face);
        verify.setUuid_customer(customer);
        assertEquals(1.0, answer(sdk.callVerifyFace(verify)).getDouble("similarity"), 0);
    }

    @Test
    public void comparesGiveTheSimilarityOfTheTwoImages() throws Exception {
        String grey = sdk.getHashImage(picture(Color.GRAY));
        String same = sdk.getHashImage(picture(Color.GRAY));
        String white = sdk.getHashImage(picture(Color.WHITE));
        assertEquals(grey, same);
        assertEquals(1.0, answer(sdk.callCompareIdCardWithPortrait(grey, grey, "")).getDouble("similarity"), 0);
        assertTrue(answer(sdk.callCompareFaceWithPortrait(grey, white, "", "")).getDouble("similarity") < 0.8);
    }

    @Test
    public void addCardInformationNeedsAKnownCustomer() throws Exception {
        AddFaceParam add = new AddFaceParam();
        add.setHash_face(sdk.getHashImage(picture(Color.GRAY)));
        String customer = answer(sdk.callAddFace(add)).getString("uuid_customer");
        AddInformationParam card = new AddInformationParam();
        card.setUuid_customer(customer);
        card.setCard_id("001");
        assertEquals("001", answer(sdk.callAddInformationCard(card)).getString("card_id"));
        card.setUuid_customer("nobody");
        assertEquals("unknown customer nobody", new JSONObject(sdk.callAddInformationCard(card)).getString("message"));
    }

    @Test
    public void callsTurnedOffAnswerNullAndSendNothing() throws Exception {
        SdkConfig.isTurnOffCallService = true;
        ApiClient.baseUrl = "http://127.0.0.1:1";
        assertNull(ApiClient.storeFrontImage(context, "front"));
        assertNull(ApiClient.ocrFront(1));
        assertNull(ApiClient.faceLiveness());
    }

    @Test(expected = InterruptedIOException.class)
    public void aServerThatDoesNotAnswerTimesOut() throws Exception {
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
        ApiUrls.ocrFrontUrl = served + "/ai/v1/ocr/id/front";
        SdkConfig.isUseExternalServer = true;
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
        SdkConfig.tokenKey = "wrong";
        ApiClient.frontImageHash = "unknown";
        assertEquals("invalid Token-id / Token-key", new JSONObject(ApiClient.ocrFront(1)).getString("message"));
        SdkConfig.isEnableAuthenticate = true;
        assertEquals("unknown hash img_front", new JSONObject(ApiClient.ocrFront(1)).getString("message"));
    }

    @Test
    public void clientSessionIsBuiltOnceAndKeptByReset() {
        ApiClient.clientSession = SdkConfig.previousStepId = "";
        String session = ApiClient.getClientSession();
        assertTrue(session.startsWith(SdkConfig.platform + "_"));
        ApiClient.resetState();
        assertEquals(session, ApiClient.getClientSession());
    }
}
