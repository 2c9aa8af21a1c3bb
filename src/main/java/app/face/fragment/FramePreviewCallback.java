/*
 * Handles each camera preview frame. It compresses the frame to JPEG at quality 50, decodes it,
 * rotates and mirrors it, crops it to the rectangle for the current stage and passes the crop to
 * Face3DWrapper.process. FIT verdicts in a row are counted in owner.fitCount. On the UI thread the
 * verdict goes to stateListener, and at six in a row a capture is signalled and TakePictureTask
 * starts on a new thread. A TIME_EXCEED verdict ends the flow through processCapturedFiles.
 */
package app.face.fragment;

import ai.icenter.face3d.native_lib.Face3DWrapper;
import ai.icenter.face3d.native_lib.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;

import com.telviren.idg.sdk.utils.SdkConfig;

import java.io.ByteArrayOutputStream;

public class FramePreviewCallback implements Camera.PreviewCallback {
    public final FaceCaptureFragment owner;

    public FramePreviewCallback(FaceCaptureFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The size and format are read from the camera for every frame, not cached.
        Camera.Parameters parameters = camera.getParameters();
        int width = parameters.getPreviewSize().width;
        int height = parameters.getPreviewSize().height;
        Log.d(owner.logTag, "onPreviewFrame: " + width + "x" + height);

        YuvImage yuv = new YuvImage(data, parameters.getPreviewFormat(), width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuv.compressToJpeg(new Rect(0, 0, width, height), 50, out);

        byte[] bytes = out.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        // rotate Mat (re-arrange coordinates)
        Matrix matrix = new Matrix();
        matrix.postRotate(owner.rotationDegrees);
        // postRotate then postScale means each frame is first rotated by rotationDegrees and then
        // mirrored horizontally.
        matrix.postScale(owner.scaleX, 1f);

        Bitmap rotatedFrame = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        Bitmap imgFaceCrop;
        switch (owner.captureStage) {
            case 0:
                // The crop is cut from the unrotated frame using rectangles in 320x240 preview
                // coordinates, and the same matrix then rotates and mirrors only that region.
                imgFaceCrop = Bitmap.createBitmap(bitmap, owner.faceRect.left, owner.faceRect.top, owner.faceRect.width(), owner.faceRect.height(), matrix, true);
                break;
            case 1:
                imgFaceCrop = Bitmap.createBitmap(bitmap, owner.guideRect.left, owner.guideRect.top, owner.guideRect.width(), owner.guideRect.height(), matrix, true);
                break;
            default:
                // After both captures (stage 2) the whole rotated frame is processed.
                imgFaceCrop = rotatedFrame;
                break;
        }
        Utils.MESSAGE result = Face3DWrapper.process(imgFaceCrop);
        // check state for capture
        if (result == Utils.MESSAGE.FIT) {
            owner.fitCount++;
        } else {
            // Any verdict other than FIT resets the count, so a capture needs six FIT frames in a
            // row.
            owner.fitCount = 0;
        }
        // add the current frame to the video recorder
        if (SdkConfig.isEnableGotIt) {
            // Copied because rotatedFrame is recycled at the end of this method.
            Bitmap recordBitmap = rotatedFrame.copy(Bitmap.Config.ARGB_8888, false);
            owner.frameBitmaps.add(recordBitmap);
        }
        // update UI
        owner.requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result == Utils.MESSAGE.TIME_EXCEED) {
                    // alert timeout, processing with the current data
                    FaceCaptureFragment.processCapturedFiles(owner);
                } else {
                    if (owner.stateListener != null) {
                        owner.stateListener.onMessage(result);
                    }
                    // capture
                    if (owner.fitCount >= 6) {
                        // capture image portrait
                        Face3DWrapper.notifyCapture();
                        owner.fitCount = 0;
                        // takePicture runs off the UI thread; its result arrives in
                        // PictureSaveCallback.
                        new Thread(new TakePictureTask(owner)).start();
                    }
                }
            }
        });

        // recycle images
        imgFaceCrop.recycle();
        rotatedFrame.recycle();
    }
}
