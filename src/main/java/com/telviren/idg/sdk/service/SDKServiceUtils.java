/*
 * Wraps the static FaceApi calls behind one process-wide instance, which must be created with init
 * before getInstance is used. Construction copies the credentials into the static SdkConfig fields
 * and reads the device's ANDROID_ID. Each call method passes its arguments straight to FaceApi. If
 * the call throws, the method prints the stack trace and returns an empty string, so a caller
 * cannot tell a caught failure from an empty response.
 */
package com.telviren.idg.sdk.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.Settings;

import com.telviren.idg.sdk.model.AddFaceParam;
import com.telviren.idg.sdk.model.AddInformationParam;
import com.telviren.idg.sdk.model.SearchFaceParam;
import com.telviren.idg.sdk.model.VerifyFaceParam;
import com.telviren.idg.sdk.utils.SdkConfig;

import app.api.FaceApi;

public class SDKServiceUtils {
    /**
     * Set once by init and null until then; getInstance turns the null case into an
     * AssertionError.
     */
    private static SDKServiceUtils sInstance;
    private final String accessToken;
    private final String tokenId;
    private final String tokenKey;
    private final Context context;

    public String callAddFace(AddFaceParam request) {
        // Stays empty when FaceApi throws, and the same pattern repeats in every call method
        // below.
        String result = "";
        try {
            result = FaceApi.addFace(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String callAddInformationCard(AddInformationParam request) {
        String result = "";
        try {
            result = FaceApi.addInformation(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Compares the portrait with the far portrait on the default compare-general URL and the last
     * threshold mode; the near and right hashes have no place in that request.
     */
    public String callCompareFaceWithPortrait(String hashPortrait, String hashFarPortrait, String hashNearPortrait, String hashRightPortrait) {
        String result = "";
        try {
            result = FaceApi.compareFacesGeneral(hashPortrait, hashFarPortrait, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String callCompareIdCardWithPortrait(String hashPortrait, String hashFront, String hashRear) {
        String result = "";
        try {
            // The front-card hash is the first argument and the portrait hash the second.
            result = FaceApi.compareFaces(hashFront, hashPortrait, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String callSearchFace(SearchFaceParam request) {
        String result = "";
        try {
            result = FaceApi.searchFace(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String callVerifyFace(VerifyFaceParam request) {
        String result = "";
        try {
            result = FaceApi.verifyFace(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String getHashImage(Bitmap image) {
        String result = "";
        try {
            // Among the call methods, only this one hands the stored context to FaceApi, together
            // with the bitmap.
            result = FaceApi.uploadImage(context, image);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private SDKServiceUtils(Context context, String accessToken, String tokenId, String tokenKey) {
        this.context = context;
        this.accessToken = accessToken;
        this.tokenId = tokenId;
        this.tokenKey = tokenKey;

        // These static writes are visible to the whole process and remain after construction; a
        // repeated init call never redoes them.
        SdkConfig.accessToken = accessToken;
        SdkConfig.tokenId = tokenId;
        SdkConfig.tokenKey = tokenKey;
        // ANDROID_ID is read through the context's content resolver, so the context must be usable
        // when init runs.
        SdkConfig.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        SdkConfig.appSecret = "YOUR_APP_SECRET";
        SdkConfig.appName = "Sample Identity";
    }

    public static SDKServiceUtils getInstance() {
        if (sInstance == null) {
            throw new AssertionError("You have to call init first");
        }
        return sInstance;
    }

    /**
     * Synchronized on the class, so two racing first calls still create only one instance.
     */
    public static synchronized SDKServiceUtils init(Context context, String accessToken, String tokenId, String tokenKey) {
        // A second init returns the first instance and ignores its new context and tokens, so
        // SdkConfig keeps the first credentials.
        if (sInstance != null) {
            return sInstance;
        }

        sInstance = new SDKServiceUtils(context, accessToken, tokenId, tokenKey);
        return sInstance;
    }
}
