/*
 * Camera1 picture callback that ignores the JPEG bytes and uses the preview snapshots that
 * takePicture stored on the fragment. It copies those snapshots and recycles the originals. Then,
 * depending on BaseFragment.uiState, it hands the copies to the activity's front, rear or portrait
 * fragment and restarts the preview.
 */
package ekyc;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.utils.SdkConfig;

import util.DeviceUtils;

public class PictureTakenCallback implements Camera.PictureCallback {

    public final Camera1Fragment fragment;

    public PictureTakenCallback(Camera1Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPictureTaken(byte[] bytes, Camera camera) {

        // Returns if takePicture's bitmaps are missing or already recycled.
        if (fragment.fullBitmap == null || fragment.fullBitmap.isRecycled()) {
            return;
        }

        if (fragment.cropBitmap == null || fragment.cropBitmap.isRecycled()) {
            return;
        }

        // Copies are made so the fragment's own bitmaps can be recycled at once, leaving the next
        // takePicture a clean start.
        Bitmap localFullBitmap = fragment.fullBitmap.copy(Bitmap.Config.ARGB_8888, false);
        Bitmap localCropBitmap = fragment.cropBitmap.copy(Bitmap.Config.ARGB_8888, false);

        if (!DeviceUtils.isNullOrRecycled(fragment.fullBitmap)) {
            fragment.fullBitmap.recycle();
        }

        if (!DeviceUtils.isNullOrRecycled(fragment.cropBitmap)) {
            fragment.cropBitmap.recycle();
        }

        if (fragment.getBaseActivity() == null) {
            return;
        }

        if (BaseFragment.uiState == SDKEnum.UIFragmentEnum.FRONT.getValue()) {
            fragment.getBaseActivity().frontFragment.setCapturedImages(localFullBitmap, localCropBitmap);
        } else if (BaseFragment.uiState == SDKEnum.UIFragmentEnum.REAR.getValue()) {
            fragment.getBaseActivity().rearFragment.setCapturedImages(localFullBitmap, localCropBitmap);
        } else if (BaseFragment.uiState == SDKEnum.UIFragmentEnum.PORTRAIT.getValue()) {
            // In the portrait state, only the STANDARD SDK version gets the images and restarts
            // the preview; otherwise the preview stays stopped.
            if (SdkConfig.sdkVersion == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
                fragment.getBaseActivity().portraitFragment.setCropImage(localCropBitmap);
                if (!DeviceUtils.isNullOrRecycled(localFullBitmap)) {
                    fragment.getBaseActivity().portraitFragment.fullImage = localFullBitmap.copy(Bitmap.Config.ARGB_8888, false);
                    localFullBitmap.recycle();
                }
                /* Show preview for next step */
                fragment.camera.startPreview();
            }
            return;
        } else {
            // Any unknown state returns without restarting the preview.
            return;
        }

        /* Show preview for next step */
        fragment.camera.startPreview();
    }
}
