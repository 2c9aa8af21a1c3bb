/*
 * Runs the rear-side card capture screen in two steps. In step 1, detector reports go through
 * handleCardStatus and showCardMessage, which set a title, the corner overlay colours and whether
 * the capture button is visible. Pressing capture starts a Camera2 CaptureTask thread or takes a
 * camera1 picture. The captured pair arrives in setCapturedImages, which copies it, may check the
 * crop, and switches to the step 2 preview. Next either validates both copies through
 * validateCapturedCards or passes them to imageCallback, while Retake recycles them and returns to
 * step 1. fullBitmap and cropBitmap are shared across the UI thread, capture threads and the
 * handler thread, and both recycleBitmaps and the validation block lock on the fragment to guard
 * them.
 */
package ekyc;

import ai.icenter.face3d.native_lib.CardConfig;
import ai.icenter.face3d.native_lib.CardWrapper;
import ai.icenter.face3d.native_lib.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.activity.BaseEkycActivity;
import com.telviren.idg.sdk.utils.EkycDialogHelper;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.utils.SdkConfig;
import util.DeviceUtils;

public class RearCaptureFragment extends BaseFragment {
    /**
     * Becomes true at the first detector report that is not NO_CARD, and nothing in this class
     * sets it back. Before that, NO_CARD reports are ignored; after it, NO_CARD shows the "card
     * rear" title.
     */
    public boolean hasCardDetected = false;
    /**
     * Immutable copies owned by the fragment and made in setCapturedImages. recycleBitmaps frees
     * them and sets them to null, so they are null after a Retake or a recording-path validation.
     */
    public Bitmap fullBitmap, cropBitmap;
    /**
     * Written only by validateCapturedCards, once per confirmation. Either may be null when
     * CardWrapper.validate returned null.
     */
    public CardWrapper.Result fullResult, cropResult;
    /**
     * Receives the confirmed pair. When it is null, confirmations in both the recording and the
     * direct path are dropped without notice.
     */
    public ImageCallback imageCallback;
    public LinearLayout resultContainer;
    public ConstraintLayout focusLayout;
    public LinearLayout previewLayout;
    public View blendedLayout;
    public LinearLayout cameraFocusView;
    /**
     * One listener serves the capture, exit, back, next and repeat buttons. A click that
     * isDoubleClick rejects does nothing at all. Any other click is logged after its branch runs,
     * including ids that match no branch.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isDoubleClick()) {
                return;
            }

            int id = v.getId();
            if (id == R.id.btnCapture) {
                if (getBaseActivity() != null) {
                    // With Camera2, the capture runs on a new thread so this click returns at
                    // once. The camera1 fallback calls takePicture directly. With no
                    // BaseEkycActivity attached, the capture button does nothing.
                    if (DeviceUtils.isCamera2Supported()) {
                        CameraFragment cameraFragment = getBaseActivity().cameraFragment;
                        new Thread(new CaptureTask(cameraFragment)).start();
                    } else getBaseActivity().camera1Fragment.takePicture(false);
                }
            } else if (id == R.id.btnForceExit || id == R.id.btnBack) {
                // Exit and back both go to the activity's back handling. A host that is not a
                // BaseEkycActivity ignores them.
                if (getActivity() != null && getActivity() instanceof BaseEkycActivity) {
                    ((BaseEkycActivity) getActivity()).onBackPressed();
                }
            } else if (id == R.id.btnNext) {
                // Disabled at once so a second tap cannot confirm the same pair twice. showStep(2)
                // enables it again for the next preview.
                nextButton.setEnabled(false);
                if (SdkConfig.isRecordingOcr) {
                    // The preview shows cropBitmap: it lets go of it before validation recycles it.
                    capturedImage.setImageDrawable(null);
                    // Validation is posted to the fragment's handler when one exists. Otherwise it
                    // runs synchronously inside this click on the UI thread.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                validateCapturedCards(RearCaptureFragment.this);
                            }
                        });
                    } else validateCapturedCards(RearCaptureFragment.this);
                } else {
                    // Passes the fragment's own copies as they are. The fields still point to
                    // them, so a later recycleBitmaps call frees these same objects.
                    if (imageCallback != null) imageCallback.onImagesConfirmed(fullBitmap, cropBitmap);
                }

                // With the hidden-diploma flag set, the camera fragment starts the next capture
                // right after confirmation, whichever path handled the images.
                if (SdkConfig.isHiddenDiplomaIbeta && getBaseActivity().cameraFragment != null) {
                    getBaseActivity().cameraFragment.startNextCapture();
                }
            } else if (id == R.id.btnRepeat) {
                // Frees the copies before going back to step 1. Capture is enabled again only
                // through the Camera2 fragment, because camera1 has no such switch here.
                recycleBitmaps();
                if (getBaseActivity().cameraFragment != null) getBaseActivity().cameraFragment.setCaptureEnabled(true);
                showStep(1);
            }

            logClickEvent(v);
        }
    };
    /**
     * Given to the retry dialog that setCapturedImages shows when the crop check fails.
     */
    public EkycDialogHelper.RetryListener retryListener = new EkycDialogHelper.RetryListener() {
        @Override
        public void onRetry() {
            // State is reset before capture is re-enabled, so the next frame starts from a clean
            // detector state. Camera1 (no cameraFragment) restarted its preview when the picture
            // was taken.
            if (getBaseActivity() == null || getBaseActivity().cameraFragment == null) return;
            getBaseActivity().cameraFragment.resetGuide();
            getBaseActivity().cameraFragment.setCaptureEnabled(true);
        }
    };

    public LinearLayout guideLayout;
    public TextView guideImageText, guideTopText, guideBottomText;
    public ImageButton captureButton, switchCameraButton;
    public ImageView forceExitButton, backButton;
    public LinearLayout listButton, tradeMarkLayout, tradeMarkStopLayout;

    public ConstraintLayout frameLayout;
    public LottieAnimationView documentResultAnimation;
    public RelativeLayout cameraResultView;
    public TextView topResultText;
    public LinearLayout repeatButton, nextButton;
    public ImageView capturedImage;
    public View scanner;
    public ImageView scannerWrapper;
    public ImageView topLeftOverlay, topRightOverlay, bottomLeftOverlay, bottomRightOverlay;
    public FrameLayout feedbackLayout;
    public TextView repeatText, feedbackText;
    public LottieAnimationView feedbackAnimation;

    /**
     * Runs on the fragment's handler thread when one exists, otherwise on the caller's thread. It
     * writes cropResult and fullResult on the fragment.
     */
    public static void validateCapturedCards(RearCaptureFragment fragment) {
        // Both cards use this one config. It has the same arguments as the crop check in
        // setCapturedImages.
        CardConfig config = new CardConfig(false, 1);
        // Both cards are validated before recycleBitmaps() runs, because validation reads the
        // bitmaps it is given. Retake recycles them on the UI thread, so it waits for this block.
        synchronized (fragment) {
            // Each bitmap is turned into bytes and validated. The results replace those from any
            // earlier confirmation.
            fragment.cropResult = CardWrapper.validate(DeviceUtils.toBytes(fragment.cropBitmap), config);
            fragment.fullResult = CardWrapper.validate(DeviceUtils.toBytes(fragment.fullBitmap), config);

            // After this call fullBitmap and cropBitmap are null. The callback below gets new
            // bitmaps decoded from the results' arrays, not the fragment's copies.
            fragment.recycleBitmaps();
        }

        // appSecret is filled from the full result only while it is still empty. A value set
        // earlier is never overwritten here.
        if (DeviceUtils.isEmpty(SdkConfig.appSecret) && fragment.fullResult != null) {
            SdkConfig.appSecret = fragment.fullResult.getTk();
        }

        // Both results must be non-null, or imageCallback is skipped. The callback runs on
        // whichever thread ran this method: the handler's thread, or the UI thread when no handler
        // existed.
        if (fragment.cropResult != null && fragment.fullResult != null) {
            Bitmap cropImage = DeviceUtils.toBitmap(fragment.cropResult.getArray());
            Bitmap fullImage = DeviceUtils.toBitmap(fragment.fullResult.getArray());
            if (fragment.imageCallback != null) fragment.imageCallback.onImagesConfirmed(fullImage, cropImage);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ekyc_rear, container, false);

        // Paired with stopBackgroundThread in onDestroy. The handler that Next posts validation to
        // comes from the fragment's base class.
        startBackgroundThread();

        // Tags this fragment as the REAR screen in the inherited uiState.
        uiState = SDKEnum.UIFragmentEnum.REAR.getValue();
        resultContainer = rootView.findViewById(R.id.result_container);
        focusLayout = rootView.findViewById(R.id.focus_layout);
        previewLayout = rootView.findViewById(R.id.preview_layout);
        blendedLayout = rootView.findViewById(R.id.blendedLayout);
        cameraFocusView = rootView.findViewById(R.id.viewCameraFocus);
        guideImageText = rootView.findViewById(R.id.tvGuildImage);
        guideLayout = rootView.findViewById(R.id.guideLayout);
        guideTopText = rootView.findViewById(R.id.tvGuideTop);
        forceExitButton = rootView.findViewById(R.id.btnForceExit);
        backButton = rootView.findViewById(R.id.btnBack);
        guideBottomText = rootView.findViewById(R.id.tvGuideBottom);
        captureButton = rootView.findViewById(R.id.btnCapture);
        switchCameraButton = rootView.findViewById(R.id.btnSwitchCamera);
        tradeMarkLayout = rootView.findViewById(R.id.llTradeMark);
        listButton = rootView.findViewById(R.id.btnList);
        frameLayout = rootView.findViewById(R.id.frame_layout);
        documentResultAnimation = rootView.findViewById(R.id.animationDocumentResult);
        // Raised above its siblings. The "**" key path matches every layer of the animation, so
        // FragmentAnimationTint supplies the colour filter for all of them.
        documentResultAnimation.bringToFront();
        documentResultAnimation.addValueCallback(
                new KeyPath("**"), LottieProperty.COLOR_FILTER, new FragmentAnimationTint(this));

        cameraResultView = rootView.findViewById(R.id.viewCameraResult);
        topResultText = rootView.findViewById(R.id.tvTopResult);
        // Stays hidden until showStep(2) shows it. Step 1 never hides it again.
        topResultText.setVisibility(View.GONE);
        repeatButton = rootView.findViewById(R.id.btnRepeat);
        capturedImage = rootView.findViewById(R.id.imgCaptured);
        nextButton = rootView.findViewById(R.id.btnNext);
        repeatText = rootView.findViewById(R.id.textRepeat);
        tradeMarkStopLayout = rootView.findViewById(R.id.llTradeMarkStop);
        topLeftOverlay = rootView.findViewById(R.id.overlay_top_left);
        topRightOverlay = rootView.findViewById(R.id.overlay_top_right);
        bottomLeftOverlay = rootView.findViewById(R.id.overlay_bottom_left);
        bottomRightOverlay = rootView.findViewById(R.id.overlay_bottom_right);
        feedbackLayout = rootView.findViewById(R.id.rlFeedback);
        feedbackText = rootView.findViewById(R.id.txtFeedback);
        feedbackAnimation = rootView.findViewById(R.id.animationFeedback);
        // Keeps the feedback text drawn above the feedback animation that shares its container.
        feedbackText.bringToFront();

        // Scanner frame: screen width minus padding, height scaled by the screen's aspect ratio
        Context context = requireContext();
        // Worked example on a 1080x2400 screen where the padding is 40px: the width is 1040, the
        // ratio is 2.2222, and 2.2222 / 1.78 * (0.67 * 1040) gives about 869.9, so the height
        // becomes 869 after the int cast.
        float paddingLayoutFocus = getResources().getDimensionPixelSize(R.dimen._13sdp);
        float widthMaxLayoutFocus = (int) (context.getResources().getDisplayMetrics().widthPixels - paddingLayoutFocus);

        DisplayMetrics displayMetrics = requireContext().getResources().getDisplayMetrics();
        float screenRatio = (float) displayMetrics.heightPixels / displayMetrics.widthPixels;
        float heightMaxLayoutFocus = screenRatio / 1.78F * (0.67F * widthMaxLayoutFocus);
        scannerWrapper = rootView.findViewById(R.id.scanner_wrapper);
        // The layout may lack scanner_wrapper. In that case sizing is skipped, and
        // applyPreviewSize's setViewWidth also ignores the null.
        if (scannerWrapper != null) {
            ViewGroup.LayoutParams params = scannerWrapper.getLayoutParams();
            params.width = (int) widthMaxLayoutFocus;
            params.height = (int) heightMaxLayoutFocus;
            scannerWrapper.setLayoutParams(params);
            scannerWrapper.requestLayout();
        }

        // INVISIBLE keeps the logo's space in the layout. When shown, both logo areas are sized
        // from dp integers converted to pixels, and a logo is loaded only if SdkConfig.logo is
        // non-empty.
        if (!getResources().getBoolean(R.bool.usedLogoEKYC)) {
            tradeMarkLayout.setVisibility(View.INVISIBLE);
            tradeMarkStopLayout.setVisibility(View.INVISIBLE);
        } else {
            tradeMarkLayout.setVisibility(View.VISIBLE);
            tradeMarkStopLayout.setVisibility(View.VISIBLE);
            int sizeIconConfig = requireContext().getResources().getInteger(R.integer.widthLogoBrandEKYC);
            int heightIconConfig = requireContext().getResources().getInteger(R.integer.heightLogoBranchEKYC);
            tradeMarkLayout.getLayoutParams().width = DeviceUtils.dpToPx(sizeIconConfig);
            tradeMarkLayout.getLayoutParams().height = DeviceUtils.dpToPx(heightIconConfig);
            tradeMarkStopLayout.getLayoutParams().width = DeviceUtils.dpToPx(sizeIconConfig);
            tradeMarkStopLayout.getLayoutParams().height = DeviceUtils.dpToPx(heightIconConfig);
            if (!DeviceUtils.isEmpty(SdkConfig.logo)) {
                DeviceUtils.loadLogo(tradeMarkLayout, getActivity(), SdkConfig.logo);
                DeviceUtils.loadLogo(tradeMarkStopLayout, getActivity(), SdkConfig.logo);
            }
        }

        // Header variant FIRST shows only the exit button and SECOND shows only the back button.
        // Any other value leaves both as the layout defines them.
        if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.FIRST.getValue()) {
            backButton.setVisibility(View.GONE);
            forceExitButton.setVisibility(View.VISIBLE);
        } else if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.SECOND.getValue()) {
            backButton.setVisibility(View.VISIBLE);
            forceExitButton.setVisibility(View.GONE);
        }

        // Unless background textures are enabled, the frame is made transparent.
        if (!requireContext().getResources().getBoolean(R.bool.usedTexturesUnderBackground)) {
            frameLayout.setBackgroundResource(R.color.colorEkycTransparent);
        }

        // Must run after every view above is bound, since showStep dereferences those fields
        // without null checks.
        showStep(1);

        // Touches on the camera focus view are handed to FragmentTouchConsumer.
        cameraFocusView.setOnTouchListener(new FragmentTouchConsumer(this));

        captureButton.setOnClickListener(clickListener);
        forceExitButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        repeatButton.setOnClickListener(clickListener);
        // FragmentLayoutListener is called on every global layout pass of the scanner's tree. It
        // is added only when the layout contains a scanner view.
        scanner = rootView.findViewById(R.id.scanner);
        if (scanner != null) {
            scanner.getViewTreeObserver().addOnGlobalLayoutListener(new FragmentLayoutListener(this));
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Clears the listed view references after super. Others, such as feedbackText,
        // previewLayout, focusLayout, scanner and scannerWrapper, stay assigned until the next
        // onCreateView replaces them.
        super.onDestroyView();
        listButton = null;
        feedbackLayout = null;
        guideLayout = null;
        switchCameraButton = null;
        topLeftOverlay = null;
        topRightOverlay = null;
        bottomLeftOverlay = null;
        bottomRightOverlay = null;
        backButton = null;
        forceExitButton = null;
        captureButton = null;
        capturedImage = null;
        cameraResultView = null;
        guideImageText = null;
        guideBottomText = null;
        guideTopText = null;
        repeatButton = null;
        blendedLayout = null;
        feedbackAnimation = null;
        frameLayout = null;
        nextButton = null;
        documentResultAnimation = null;
        tradeMarkStopLayout = null;
        tradeMarkLayout = null;
    }

    @Override
    public void onResume() {
        // Resizing applies only to tablets whose system reports a hinge-angle sensor, and only
        // when a Camera2 fragment exists. If the camera is not ready yet, the resize waits in
        // guideCallback, which replaces any callback stored there before.
        super.onResume();
        BaseEkycActivity activity = getBaseActivity();
        if (activity != null) {
            CameraFragment cameraFragment = activity.cameraFragment;
            if (cameraFragment != null && activity.getResources().getBoolean(R.bool.isTablet) && activity.getPackageManager().hasSystemFeature("android.hardware.sensor.hinge_angle")) {
                if (cameraFragment.isReady) applyPreviewSize(cameraFragment);
                else
                    cameraFragment.guideCallback = () -> applyPreviewSize(cameraFragment);

            }
        }
    }

    public final void applyPreviewSize(CameraFragment cameraFragment) {
        // Worked example: with a preview width of 1440 and 64dp being 192px, previewLayout and
        // focusLayout get 1440, scannerWrapper gets 1456 and resultContainer gets 1248.
        // MATCH_PARENT is -1, so the w < 0 tests keep all four at MATCH_PARENT instead of
        // computing 15 or a negative width.
        int paddingResultLayout = DeviceUtils.dpToPx(64);
        // Falls back to MATCH_PARENT for every view when the camera has not reported a preview size.
        int w = cameraFragment.previewSize != null ? cameraFragment.previewSize.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT;
        setViewWidth(previewLayout, w);
        setViewWidth(focusLayout, w);
        setViewWidth(scannerWrapper, w < 0 ? w : w + 16);
        setViewWidth(resultContainer, w < 0 ? w : w - paddingResultLayout);
    }

    public static RearCaptureFragment newInstance() {
        // Arguments are an empty bundle. Nothing in this class reads them back.
        Bundle args = new Bundle();
        RearCaptureFragment fragment = new RearCaptureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only steps 1 and 2 are handled, and any other value changes nothing. Each step also writes
     * the global currentStepId and lastStep in SdkConfig, which code outside this fragment can
     * read.
     */
    public final void showStep(int step) {
        switch (step) {
            case 1:
                SdkConfig.currentStepId = SDKEnum.StepIdEnum.BACK_SCREEN.getValue();
                SdkConfig.lastStep = SDKEnum.LastStepEnum.Capture_Back.getValue();
                // Step 1 disables Next, so a stale preview cannot be confirmed while the live
                // guide is shown.
                nextButton.setEnabled(false);
                guideImageText.setText(getString(R.string.ekyc_capture_rear_card));
                guideTopText.setText("");
                if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.FIRST.getValue()) {
                    forceExitButton.setVisibility(View.VISIBLE);
                } else if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.SECOND.getValue()) {
                    backButton.setVisibility(View.VISIBLE);
                }

                // A document type other than these three leaves guideTopText empty and
                // guideBottomText unchanged from before.
                if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()) {
                    // The two-argument Html.fromHtml exists only from API 24 (N), so older devices
                    // use the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card), Html.FROM_HTML_MODE_COMPACT));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_mat_sau_cmt), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card)));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_mat_sau_cmt)));
                    }
                } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD_CHIP.getValue()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card), Html.FROM_HTML_MODE_COMPACT));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_ccgc), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card)));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_ccgc)));
                    }
                } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card), Html.FROM_HTML_MODE_COMPACT));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_mat_sau_cmt_quandoi), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card)));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_mat_sau_cmt_quandoi)));
                    }
                }
                captureButton.setVisibility(View.VISIBLE);

                listButton.setVisibility(View.GONE);
                // Hides the preview block. capturedImage, topResultText and blendedLayout keep
                // whatever visibility step 2 gave them.
                cameraResultView.setVisibility(View.GONE);
                break;

            case 2:
                // Step 2 plays the result animation, shows the preview with Next enabled, and
                // hides capture, camera switching and the header button that step 1 showed.
                SdkConfig.currentStepId = SDKEnum.StepIdEnum.PREVIEW_BACK_SCREEN.getValue();
                SdkConfig.lastStep = SDKEnum.LastStepEnum.Preview_Back.getValue();
                nextButton.setEnabled(true);
                documentResultAnimation.playAnimation();
                blendedLayout.setVisibility(View.VISIBLE);
                guideLayout.setVisibility(View.VISIBLE);
                switchCameraButton.setVisibility(View.GONE);

                guideTopText.setText("");
                guideBottomText.setText("");
                if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.FIRST.getValue()) {
                    forceExitButton.setVisibility(View.GONE);
                } else if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.SECOND.getValue()) {
                    backButton.setVisibility(View.GONE);
                }
                captureButton.setVisibility(View.GONE);
                listButton.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    repeatText.setText(Html.fromHtml(getString(R.string.ekyc_repeat), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    repeatText.setText(Html.fromHtml(getString(R.string.ekyc_repeat)));
                }

                topResultText.setVisibility(View.VISIBLE);
                capturedImage.setVisibility(View.VISIBLE);
                cameraResultView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Each blur, distance or tilt message has its own title, while the four edge messages (left,
     * top, right, bottom) share the wobbly title. Every other message, which through
     * handleCardStatus never includes NO_CARD, shows the ready title and marks the card valid.
     */
    public final void showCardMessage(Utils.MESSAGE result) {
        if (result == Utils.MESSAGE.CARD_BLUR) {
            setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_card_blur));
            showValidity(false);
        } else if (result == Utils.MESSAGE.CARD_NEAR) {
            setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_card_near));
            showValidity(false);
        } else if (result == Utils.MESSAGE.CARD_FAR) {
            setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_card_far));
            showValidity(false);
        } else if (result == Utils.MESSAGE.CARD_TILT) {
            setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_card_tilt));
            showValidity(false);
        } else if (result == Utils.MESSAGE.CARD_LEFT) {
            setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_wobbly));
            showValidity(false);
        } else if (result == Utils.MESSAGE.CARD_TOP) {
            setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_wobbly));
            showValidity(false);
        } else if (result == Utils.MESSAGE.CARD_RIGHT) {
            setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_wobbly));
            showValidity(false);
        } else if (result == Utils.MESSAGE.CARD_BOTTOM) {
            setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_wobbly));
            showValidity(false);
        } else {
            setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_ready));
            showValidity(true);
        }
    }

    public void handleCardStatus(Utils.MESSAGE result, boolean isCardValid) {
        // Trace for the reports NO_CARD, then CARD_BLUR (valid), then NO_CARD (valid): the first
        // is ignored and the title stays unchanged. The second sets hasCardDetected and shows the
        // blur title as invalid. The third shows the card-rear title as invalid.
        if (getBaseActivity() == null) return;
        if (!hasCardDetected) {
            if (result == Utils.MESSAGE.NO_CARD) return;
            hasCardDetected = true;
            // An invalid report always shows the capture-rear title and the invalid state,
            // whatever message it carries. Only a valid report reaches showCardMessage.
            if (!isCardValid) {
                setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_capture_rear_card));
                showValidity(false);
                return;
            }
        } else {
            if (!isCardValid) {
                setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_capture_rear_card));
                showValidity(false);
                return;
            } else if (result == Utils.MESSAGE.NO_CARD) {
                setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_card_rear));
                showValidity(false);
                return;
            }
        }

        showCardMessage(result);
    }

    public void setCapturedImages(Bitmap fullImage, Bitmap cropImage) {
        // A pair with a missing or recycled bitmap is ignored, with no copies, UI change or recycling.
        if (DeviceUtils.isInvalid(fullImage, cropImage)) return;

        // Copies are immutable ARGB_8888 and outlive the recycled inputs, so the UI step below can
        // show cropBitmap safely.
        cropBitmap = cropImage.copy(Bitmap.Config.ARGB_8888, false);
        // Only the Basic and MediumFlip validate types check the crop here. Every other type goes
        // straight on to copy the full image.
        if (SdkConfig.documentValidateType == SDKEnum.TypeValidateDocument.Basic.getValue() || SdkConfig.documentValidateType == SDKEnum.TypeValidateDocument.MediumFlip.getValue()) {
            // The crop copy is checked before the full one is made, so a rejected capture never
            // copies the full image.
            if (!CardWrapper.validate(cropBitmap, new CardConfig(false, 1))) {
                // On rejection the method returns before the recycle calls at the end, so the
                // input bitmaps are not recycled here. With a Camera2 fragment, its captured
                // result is cleared before the retry dialog appears.
                if (getBaseActivity() == null) return;
                if (getBaseActivity().cameraFragment != null) getBaseActivity().cameraFragment.clearCapturedResult();
                EkycDialogHelper.showRetryCaptureDialog(getBaseActivity(), retryListener);
                return;
            }
        }

        // This copy and cropBitmap are the bitmaps that Next later validates or passes to
        // imageCallback.
        fullBitmap = fullImage.copy(Bitmap.Config.ARGB_8888, false);

        if (getActivity() != null) {
            // This method may run off the UI thread, so the step switch and the preview image are
            // posted to it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showStep(2);
                    capturedImage.setImageBitmap(cropBitmap);
                }
            });

        }

        // The inputs are recycled right after the post. The runnable uses only the copies, so
        // running later does no harm.
        fullImage.recycle();
        cropImage.recycle();
    }

    /**
     * Sets only the width and keeps the height. A null view is ignored.
     */
    public final void setViewWidth(View view, int w) {
        if (view == null) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = w;
        view.setLayoutParams(params);
    }

    public final void showValidity(boolean isValid) {
        // Does nothing without an activity. Otherwise all view work is posted to the UI thread, so
        // it may be called from detector threads.
        if (this.getBaseActivity() == null) {
            return;
        }

        this.getBaseActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both outcomes hide the bottom guide and show the feedback area, replacing the
                // guide text with the title from setTitle.
                guideBottomText.setVisibility(View.GONE);
                feedbackLayout.setVisibility(View.VISIBLE);
                if (isValid) {
                    feedbackText.setTextColor(getResources().getColor(R.color.colorContentDocumentValid));
                    // Compares only the RGB part, since "#%06X" of a value masked with 0xFFFFFF
                    // drops alpha. For example, 0x8000FF00 becomes "#00FF00". When the effect
                    // colour equals the transparent colour by this test, the corners use the
                    // content colour and the feedback animation is made fully transparent.
                    if (!String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.colorEffectDocumentValid))).equals(String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.colorEkycTransparent))))) {
                        bottomRightOverlay.setColorFilter(getResources().getColor(R.color.colorEffectDocumentValid));
                        topRightOverlay.setColorFilter(getResources().getColor(R.color.colorEffectDocumentValid));
                        topLeftOverlay.setColorFilter(getResources().getColor(R.color.colorEffectDocumentValid));
                        bottomLeftOverlay.setColorFilter(getResources().getColor(R.color.colorEffectDocumentValid));
                    } else {
                        bottomRightOverlay.setColorFilter(getResources().getColor(R.color.colorContentDocumentValid));
                        topRightOverlay.setColorFilter(getResources().getColor(R.color.colorContentDocumentValid));
                        topLeftOverlay.setColorFilter(getResources().getColor(R.color.colorContentDocumentValid));
                        bottomLeftOverlay.setColorFilter(getResources().getColor(R.color.colorContentDocumentValid));
                        feedbackAnimation.setAlpha(0f);
                    }
                    // Showing the capture button only in the valid state means a capture can start
                    // only while the latest report was valid.
                    captureButton.setVisibility(View.VISIBLE);
                    // Each call adds a colour filter on every layer of the feedback animation. The
                    // filter always uses the effect colour, even when the corners fell back to the
                    // content colour.
                    feedbackAnimation.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback() {
                        @Override
                        public Object getValue(LottieFrameInfo frameInfo) {
                            return new PorterDuffColorFilter(ContextCompat.getColor(requireContext(), R.color.colorEffectDocumentValid), PorterDuff.Mode.SRC_ATOP);
                        }
                    });
                } else {
                    feedbackText.setTextColor(getResources().getColor(R.color.colorContentDocumentInvalid));
                    // Hiding capture on an invalid report blocks a capture until a valid report
                    // shows the button again.
                    captureButton.setVisibility(View.GONE);
                    if (!String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.colorEffectDocumentInvalid))).equals(String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.colorEkycTransparent))))) {
                        bottomRightOverlay.setColorFilter(getResources().getColor(R.color.colorEffectDocumentInvalid));
                        topRightOverlay.setColorFilter(getResources().getColor(R.color.colorEffectDocumentInvalid));
                        topLeftOverlay.setColorFilter(getResources().getColor(R.color.colorEffectDocumentInvalid));
                        bottomLeftOverlay.setColorFilter(getResources().getColor(R.color.colorEffectDocumentInvalid));
                    } else {
                        bottomRightOverlay.setColorFilter(getResources().getColor(R.color.colorContentDocumentInvalid));
                        topRightOverlay.setColorFilter(getResources().getColor(R.color.colorContentDocumentInvalid));
                        topLeftOverlay.setColorFilter(getResources().getColor(R.color.colorContentDocumentInvalid));
                        bottomLeftOverlay.setColorFilter(getResources().getColor(R.color.colorContentDocumentInvalid));
                        feedbackAnimation.setAlpha(0f);
                    }
                    feedbackAnimation.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback() {
                        @Override
                        public Object getValue(LottieFrameInfo frameInfo) {
                            return new PorterDuffColorFilter(ContextCompat.getColor(requireContext(), R.color.colorEffectDocumentInvalid), PorterDuff.Mode.SRC_ATOP);
                        }
                    });
                }
            }
        });
    }

    public final void setTitle(String title) {
        // Does nothing without an activity. The text is set on the UI thread, so this can be
        // called from any thread.
        if (this.getBaseActivity() == null) return;
        this.getBaseActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                feedbackText.setText(title);
            }
        });
    }

    /**
     * Holds the same monitor as the block in validateCapturedCards, so a Retake on the UI thread
     * waits until validation is done with the bitmaps. A bitmap that is null or already recycled
     * is skipped, and an already recycled one stays referenced.
     */
    public final synchronized void recycleBitmaps() {
        if (!DeviceUtils.isNullOrRecycled(fullBitmap)) {
            fullBitmap.recycle();
            fullBitmap = null;
        }
        if (!DeviceUtils.isNullOrRecycled(cropBitmap)) {
            cropBitmap.recycle();
            cropBitmap = null;
        }
    }

    @Override
    public void onDestroy() {
        // The background thread is stopped before the base class runs its own destruction.
        stopBackgroundThread();
        super.onDestroy();
    }

    /**
     * In the recording path, full and crop are new bitmaps built from the validation results.
     * Otherwise they are the fragment's own copies.
     */
    public interface ImageCallback {
        /**
         * Called from onClick on the UI thread in the direct path, or from validateCapturedCards
         * on whichever thread ran it in the recording path.
         */
        void onImagesConfirmed(Bitmap full, Bitmap crop);
    }
}
