/*
 * Handles each frame delivered by an ImageReader while the owning CameraFragment is capturing. It
 * crops the frame, converts it into a reused bitmap, rotates and scales it, then cuts out the card
 * area. Validation of that card bitmap is posted to owner.validationHandler, and the native
 * CardWrapper checks it according to SdkConfig.documentValidateType. Results go back on the UI
 * thread to owner.frameResultListener, either directly or through ValidationResultRunnable.
 */
package ekyc;

import ai.icenter.face3d.native_lib.CardConfig;
import ai.icenter.face3d.native_lib.CardWrapper;
import ai.icenter.face3d.native_lib.Utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;
import android.media.ImageReader;

import com.telviren.idg.sdk.utils.EkycDialogHelper;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.utils.SdkConfig;

import util.Constants;
import util.FrameProcessor;

public class CardImageAvailableListener implements ImageReader.OnImageAvailableListener {

    public final CameraFragment owner;
    public final FrameProcessor analyzer;

    public CardImageAvailableListener(CameraFragment owner, FrameProcessor analyzer) {
        this.owner = owner;
        this.analyzer = analyzer;
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        // acquireLatestImage drops older queued frames; null means no frame is ready.
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }
        // While faces are being compared, an open dialog stops capture, so this frame and later
        // ones are dropped until capture is turned back on.
        if (SdkConfig.isCompareFaces
                && EkycDialogHelper.currentDialog != null
                && EkycDialogHelper.currentDialog.isShowing()) {
            CameraFragment.setCapturing(owner, false);
        }
        // Skipped frames are still closed so the reader's buffer is returned.
        if (!owner.isCapturing) {
            image.close();
            return;
        }
        // After 45000 ms since owner.startTime capture is restarted, but this frame is still
        // processed.
        if (System.currentTimeMillis() - owner.startTime > 45000) {
            owner.restartCapture();
        }
        // frameBitmap takes its size from the crop rect only when it is created, so a later
        // cropRect change applies only after frameBitmap is null or recycled.
        image.setCropRect(owner.cropRect);

        if (owner.frameBitmap == null || owner.frameBitmap.isRecycled()) {
            owner.frameBitmap = Bitmap.createBitmap(
                    image.getCropRect().width(),
                    image.getCropRect().height(),
                    Bitmap.Config.ARGB_8888
            );
        }

        analyzer.convertToBitmap(image, owner.frameBitmap);
        image.close();

        // The frame is rotated by owner.rotation first, then scaled horizontally; a
        // horizontalScale of -1 would mirror the rotated frame.
        Matrix matrix = new Matrix();
        matrix.postRotate(owner.rotation);
        matrix.postScale(owner.horizontalScale, 1f);

        final Bitmap correctionBitmap = Bitmap.createBitmap(owner.frameBitmap, 0, 0, owner.frameBitmap.getWidth(), owner.frameBitmap.getHeight(), matrix, true);
        // cropArea is in the rotated bitmap's coordinates and must lie inside it, or createBitmap
        // throws IllegalArgumentException.
        final Bitmap cardBitmap = Bitmap.createBitmap(correctionBitmap, CameraFragment.cropArea.left, CameraFragment.cropArea.top, CameraFragment.cropArea.width(), CameraFragment.cropArea.height());

        if (SdkConfig.isHiddenDiplomaIbeta) {
            // An independent copy, because correctionBitmap is recycled after validation while
            // this copy is added to debugBitmaps 1000 ms later.
            final Bitmap forDebug = correctionBitmap.copy(Bitmap.Config.ARGB_8888, false);
            owner.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    owner.debugBitmaps.add(forDebug);
                }
            }, 1000);
        }

        // Pending validations that have not started are dropped, so only the newest frame waits on
        // validationHandler.
        owner.validationHandler.removeCallbacksAndMessages(null);
        owner.validationHandler.post(new Runnable() {
            @Override
            public void run() {

                // Advance runs both the boolean check and the message check on the card and
                // reports both with the card type.
                if (SdkConfig.documentValidateType == SDKEnum.TypeValidateDocument.Advance.getValue()) {
                    CardConfig cardConfig = new CardConfig(true, owner.cardType);
                    final boolean isValid = CardWrapper.validate(cardBitmap, cardConfig);
                    final Utils.MESSAGE message = CardWrapper.validateV2(cardBitmap, cardConfig);
                    if (owner.getBaseActivity() == null) {
                        return;
                    }
                    owner.getBaseActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (owner.frameResultListener != null) {
                                owner.frameResultListener.onFrameResult(message, isValid, owner.cardType);
                            }
                        }
                    });
                } else if (SdkConfig.documentValidateType == SDKEnum.TypeValidateDocument.MediumFlip.getValue()) {

                    // MediumFlip applies only to card type ZERO and has two stages. The first
                    // frame whose message is not NO_CARD sets frontCaptured and is reported. After
                    // that, each frame is checked for flipping until CARD_FLIPPING_DONE sets
                    // flipDone and is reported.
                    if (owner.cardType == Constants.ZERO) {
                        if (!owner.frontCaptured) {
                            CardConfig cardConfig = new CardConfig(true, owner.cardType);
                            Utils.MESSAGE message = CardWrapper.validateV2(cardBitmap, cardConfig);
                            if (message != Utils.MESSAGE.NO_CARD) {
                                CameraFragment.setFrontCaptured(owner, true);
                                if (owner.getBaseActivity() != null) {
                                    owner.getBaseActivity().runOnUiThread(new ValidationResultRunnable(owner, message));
                                }
                            }
                        } else if (!owner.flipDone) {
                            Utils.MESSAGE message = CardWrapper.validateCardFlipping(cardBitmap);
                            if (message == Utils.MESSAGE.CARD_FLIPPING_DONE) {
                                CameraFragment.setFlipDone(owner, true);
                                if (owner.getBaseActivity() != null) {
                                    owner.getBaseActivity().runOnUiThread(new ValidationResultRunnable(owner, message));
                                }
                            }
                        }
                    }
                }

                // This runnable owns both bitmaps and frees them once validation has read them.
                cardBitmap.recycle();
                correctionBitmap.recycle();
            }
        });
    }
}
