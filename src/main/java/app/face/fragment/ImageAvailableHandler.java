/*
 * Turns each camera frame into a rotated, mirrored bitmap, crops it for the current capture stage
 * and passes it to Face3DWrapper.process. Consecutive FIT results are counted in
 * controller.fitCount. At six, a capture starts on a new thread. Otherwise the controller is
 * marked ready for the next frame. A TIME_EXCEED result closes the camera and shows the reset
 * dialog. All state is shared through public fields of CaptureController, and UI reactions are
 * posted to the activity's UI thread.
 */
package app.face.fragment;

import ai.icenter.face3d.native_lib.Face3DWrapper;
import ai.icenter.face3d.native_lib.Utils;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;
import android.media.ImageReader;

import com.telviren.idg.sdk.utils.EkycDialogHelper;
import com.telviren.idg.sdk.utils.SdkConfig;

import util.FrameProcessor;

public class ImageAvailableHandler implements ImageReader.OnImageAvailableListener {
    public final CaptureController controller;
    public final FrameProcessor processor;

    public ImageAvailableHandler(CaptureController controller, FrameProcessor processor) {
        this.controller = controller;
        this.processor = processor;
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        // acquireLatestImage drops older queued images and returns null when no new one is ready,
        // so a callback can end with nothing to do.
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }
        // The controller is only marked not ready here. The frame is still processed further down.
        if (SdkConfig.isCheckMaskedFace) {
            AlertDialog dialog = EkycDialogHelper.currentDialog;
            if (dialog != null && dialog.isShowing()) {
                CaptureController.setReadyForNextFrame(controller, false);
            }
        }

        // With detection off the image must still be closed, or the reader's image slots stay
        // held.
        if (!controller.detectionEnabled) {
            image.close();
            return;
        }
        image.setCropRect(controller.previewRect);
        // frameBitmap is allocated once at the crop size and reused for later frames. It is
        // recreated only when it is null or has been recycled.
        if (controller.frameBitmap == null || controller.frameBitmap.isRecycled()) {
            controller.frameBitmap = Bitmap.createBitmap(image.getCropRect().width(), image.getCropRect().height(), Bitmap.Config.ARGB_8888);
        }

        processor.convertToBitmap(image, controller.frameBitmap);

        // The image is closed as soon as its pixels are in frameBitmap, before the slower bitmap
        // and native work.
        image.close();
        Matrix matrix = new Matrix();
        // Example: with sensorOrientation 90 and mirrorFactor -1, a 640x480 frame becomes a
        // 480x640 bitmap that is also flipped left to right.
        matrix.postRotate(controller.sensorOrientation);
        // Rotation is applied first, then the horizontal scale by mirrorFactor.
        matrix.postScale(controller.mirrorFactor, 1);

        // rawBitmap is the whole transformed frame. It serves the default stage and is the source
        // of the replay copy.
        Bitmap rawBitmap = Bitmap.createBitmap(controller.frameBitmap, 0, 0, controller.frameBitmap.getWidth(), controller.frameBitmap.getHeight(), matrix, true);
        Bitmap bitmap = null;
        // Stage 0 (far) crops faceRect and stage 1 (near) crops guideRect, both in frameBitmap coordinates
        // before rotation. Any other mode uses the whole frame.
        switch (controller.captureStage) {
            case 0:
                bitmap = Bitmap.createBitmap(controller.frameBitmap, controller.faceRect.left, controller.faceRect.top, controller.faceRect.width(), controller.faceRect.height(), matrix, true);
                break;
            case 1:
                bitmap = Bitmap.createBitmap(controller.frameBitmap, controller.guideRect.left, controller.guideRect.top, controller.guideRect.width(), controller.guideRect.height(), matrix, true);
                break;
            default:
                bitmap = rawBitmap;
                break;
        }
        final Utils.MESSAGE message = Face3DWrapper.process(bitmap);
        // Only consecutive FIT results count. FIT, FIT, TOO_FAR, FIT leaves fitCount at 1.
        if (message == Utils.MESSAGE.FIT) {
            controller.fitCount++;
        } else {
            controller.fitCount = 0;
        }
        // The copy is taken now because rawBitmap is recycled at the end of this method. It is
        // added to frameBitmaps 150 ms later through controller.handler.
        if (SdkConfig.isEnableGotIt) {
            // Keep a copy of the full frame for later replay
            final Bitmap copy = rawBitmap.copy(Bitmap.Config.ARGB_8888, false);
            controller.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    controller.frameBitmaps.add(copy);
                }
            }, 150);
        }
        // The controller stays not ready until the UI runnable decides. It is set ready again only
        // when neither a timeout nor a capture happened.
        CaptureController.setReadyForNextFrame(controller, false);
        controller.requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (message == Utils.MESSAGE.TIME_EXCEED) {
                    controller.closeCamera();
                    controller.detectionEnabled = false;
                    if (controller.getBaseActivity() == null) return;
                    controller.getBaseActivity().runOnUiThread(new ShowDialogTask(controller));
                } else {
                    if (controller.stateListener != null) {
                        controller.stateListener.onMessage(message);
                    }
                    // Capture once enough consecutive frames fit the oval
                    if (controller.fitCount >= 6) {
                        Face3DWrapper.notifyCapture();
                        // Resetting fitCount means a new capture needs six fresh fitting frames.
                        controller.fitCount = 0;
                        new Thread(new StartCaptureTask(controller)).start();
                    } else {
                        CaptureController.setReadyForNextFrame(controller, true);
                    }
                }
            }
        });
        // The UI runnable uses only message, not these bitmaps, so they can be recycled before it
        // runs.
        bitmap.recycle();
        rawBitmap.recycle();
    }
}
