/*
 * Runs the front-of-document capture screen. It sizes and fills the guide, scanner and result
 * views, turns card messages into feedback text and coloured corner overlays, and switches between
 * a live capture step (1) and a preview step (2). A capture starts from the capture button, either
 * on a new thread through the Camera2 fragment or through camera1Fragment. It comes back through
 * setCapturedImages, which copies the bitmaps, may validate the cropped card, and moves the UI to
 * step 2. From the preview, the next button hands both images to the CaptureCallback and re-arms
 * the camera, while the repeat button discards the copies and returns to step 1. The current step
 * and document type are shared with other code through static SdkConfig fields.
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
import com.telviren.idg.sdk.activity.VnptIdentityActivity;
import com.telviren.idg.sdk.activity.VnptOcrActivity;
import com.telviren.idg.sdk.utils.EkycDialogHelper;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.utils.SdkConfig;
import com.telviren.idg.sdk.widget.BasicGuideText;
import util.DeviceUtils;

/**
 * Every view field is public and assigned in onCreateView. Methods that touch views assume
 * onCreateView has run. onDestroyView sets most of these fields back to null.
 */
public class EkycFrontFragment extends BaseFragment {
    public LottieAnimationView documentResultAnimation, feedbackAnimation;
    public LinearLayout repeatButton, nextButton, resultContainer, tradeMarkLayout,
            cameraFocusLayout, previewLayout, tradeMarkStopLayout, listLayout, guideLayout;
    public ConstraintLayout frameLayout, focusLayout;
    public TextView topResultText, ovalUnderstandText, repeatText,
            guideTopText, guideBottomText, guideImageText, feedbackText, showDialogSupportText;
    public BasicGuideText chooseNextGuide, chooseRepeatGuide;
    public ImageView scannerWrapper;
    public View scanner, blendedLayout;
    public FrameLayout feedbackLayout;
    public ImageView captureButton, forceExitButton, backButton, capturedImage, overlayTopLeft, overlayTopRight, overlayBottomLeft, overlayBottomRight;
    public RelativeLayout cameraResultLayout;
    /**
     * Receives the images when the next button is pressed. If it is null, the images are not
     * delivered and the step still advances.
     */
    public CaptureCallback callback;
    /**
     * An immutable ARGB_8888 copy of the full frame, made in setCapturedImages only after
     * validation passes. recycleBitmaps recycles it and sets it to null.
     */
    public Bitmap fullBitmap;
    /**
     * An immutable ARGB_8888 copy of the cropped card. It is made before validation and is the
     * bitmap shown in capturedImage during the preview step.
     */
    public Bitmap cropBitmap;
    /**
     * Set only in the OCR-recording branch of the next button, from CardWrapper.validate on the
     * byte form of each bitmap. Either may be null, in which case nothing is delivered.
     */
    public CardWrapper.Result fullResult, cropResult;
    /**
     * hasCardDetected becomes true on the first card message other than NO_CARD and is not reset
     * in this class. cardFlipped is set by showFlipMessage on CARD_FLIPPING_DONE and makes
     * showStep(1) keep the capture button visible in flip-based validation modes.
     */
    public boolean hasCardDetected = false, cardFlipped = false;

    /**
     * Retry listener for the invalid-card dialog
     */
    public EkycDialogHelper.RetryListener retryListener = new EkycDialogHelper.RetryListener() {
        @Override
        public void onRetry() {
            // Camera1 (no cameraFragment) restarted its preview when the picture was taken.
            if (getBaseActivity() == null || getBaseActivity().cameraFragment == null) return;
            // Restarts the camera guide and re-enables capture, so detection begins again after
            // the user dismisses the invalid-card dialog.
            getBaseActivity().cameraFragment.resetGuide();
            getBaseActivity().cameraFragment.setCaptureEnabled(true);
        }
    };

    /**
     * Implemented by the host to receive accepted images. The full image comes first and the
     * cropped image second.
     */
    public interface CaptureCallback {
        void onImagesCaptured(Bitmap fullImage, Bitmap cropImage);
    }

    public static EkycFrontFragment newInstance() {
        // The argument bundle stays empty. Configuration is read from SdkConfig and resources
        // instead.
        Bundle args = new Bundle();
        EkycFrontFragment fragment = new EkycFrontFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ekyc_front, container, false);
        // Paired with stopBackgroundThread in onDestroy.
        startBackgroundThread();
        // Marks this fragment as the front screen in the inherited uiState field.
        uiState = SDKEnum.UIFragmentEnum.FRONT.getValue();
        resultContainer = rootView.findViewById(R.id.result_container);
        focusLayout = rootView.findViewById(R.id.focus_layout);
        previewLayout = rootView.findViewById(R.id.preview_layout);
        blendedLayout = rootView.findViewById(R.id.blendedLayout);
        cameraFocusLayout = rootView.findViewById(R.id.viewCameraFocus);
        guideImageText = rootView.findViewById(R.id.tvGuildImage);
        guideLayout = rootView.findViewById(R.id.guideLayout);
        guideTopText = rootView.findViewById(R.id.tvGuideTop);
        forceExitButton = rootView.findViewById(R.id.btnForceExit);
        backButton = rootView.findViewById(R.id.btnBack);
        guideBottomText = rootView.findViewById(R.id.tvGuideBottom);
        captureButton = rootView.findViewById(R.id.btnCapture);
        tradeMarkLayout = rootView.findViewById(R.id.llTradeMark);
        listLayout = rootView.findViewById(R.id.btnList);
        frameLayout = rootView.findViewById(R.id.frame_layout);
        documentResultAnimation = rootView.findViewById(R.id.animationDocumentResult);
        // Drawn above its sibling views so the result animation is not hidden by them.
        documentResultAnimation.bringToFront();
        // The "**" key path matches every layer, so LayoutAnimationTint supplies the colour filter
        // for the whole animation.
        documentResultAnimation.addValueCallback(
                new KeyPath("**"),
                LottieProperty.COLOR_FILTER,
                new LayoutAnimationTint(this)
        );
        cameraResultLayout = rootView.findViewById(R.id.viewCameraResult);
        topResultText = rootView.findViewById(R.id.tvTopResult);
        // Hidden during capture. showStep(2) makes it visible.
        topResultText.setVisibility(View.GONE);
        repeatButton = rootView.findViewById(R.id.btnRepeat);
        capturedImage = rootView.findViewById(R.id.imgCaptured);
        nextButton = rootView.findViewById(R.id.btnNext);

        ovalUnderstandText = rootView.findViewById(R.id.text_oval_understand);
        repeatText = rootView.findViewById(R.id.textRepeat);

        tradeMarkStopLayout = rootView.findViewById(R.id.llTradeMarkStop);
        chooseNextGuide = rootView.findViewById(R.id.txtChooseNext);
        chooseRepeatGuide = rootView.findViewById(R.id.txtChooseRepeat);
        overlayTopLeft = rootView.findViewById(R.id.overlay_top_left);
        overlayTopRight = rootView.findViewById(R.id.overlay_top_right);
        overlayBottomLeft = rootView.findViewById(R.id.overlay_bottom_left);
        overlayBottomRight = rootView.findViewById(R.id.overlay_bottom_right);
        feedbackLayout = rootView.findViewById(R.id.rlFeedback);
        feedbackText = rootView.findViewById(R.id.txtFeedback);
        feedbackAnimation = rootView.findViewById(R.id.animationFeedback);
        showDialogSupportText = rootView.findViewById(R.id.tvShowDialogSupport);

        feedbackText.bringToFront();
        // Reads the four overlay views and feedbackAnimation, so it must come after those views
        // are looked up.
        updateOverlayColors();

        // Tính toán kích thước của scannerWrapper
        Context context = requireContext();
        float widthPercentage = 0.67f;
        float heightToWidthRatio = 1.78f; // Tỉ lệ chiều cao/chiều rộng mong muốn
        // Tính toán chiều rộng và chiều cao mới của scannerWrapper
        int paddings = context.getResources().getDimensionPixelSize(R.dimen._13sdp);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float newWidth = displayMetrics.widthPixels - paddings;
        // widthPercentage scales only the height here; the width is the screen width minus
        // paddings. Example: on a 1080×2400 screen, if paddings were 40 px, newWidth = 1040. Then
        // 2400/1080 ≈ 2.222, divided by 1.78 ≈ 1.248, multiplied by 0.67 × 1040 = 696.8, gives
        // newHeight ≈ 869.9. The int cast below turns that into 869.
        float newHeight = ((float) displayMetrics.heightPixels / displayMetrics.widthPixels) / heightToWidthRatio * (widthPercentage * newWidth);

        // Đặt kích thước mới cho scannerWrapper
        scannerWrapper = rootView.findViewById(R.id.scanner_wrapper);
        // If the layout has no scanner_wrapper, the computed size is simply not applied.
        if (scannerWrapper != null) {
            ViewGroup.LayoutParams layoutParams = scannerWrapper.getLayoutParams();
            layoutParams.width = (int) newWidth;
            layoutParams.height = (int) newHeight;
            scannerWrapper.setLayoutParams(layoutParams);
            scannerWrapper.requestLayout();
        }

        showDialogSupportText.bringToFront();
        // The two-argument Html.fromHtml exists only from API 24 (N). Older devices fall back to
        // the one-argument form. The same split recurs wherever HTML strings are set in this
        // class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            showDialogSupportText.setText(Html.fromHtml(getString(R.string.ekyc_support), Html.FROM_HTML_MODE_COMPACT));
        } else {
            showDialogSupportText.setText(Html.fromHtml(getString(R.string.ekyc_support)));
        }

        // INVISIBLE, not GONE, so the logo areas keep their space in the layout when the logo is
        // turned off.
        if (!requireContext().getResources().getBoolean(R.bool.usedLogoEKYC)) {
            tradeMarkLayout.setVisibility(View.INVISIBLE);
            tradeMarkStopLayout.setVisibility(View.INVISIBLE);
        } else {
            tradeMarkLayout.setVisibility(View.VISIBLE);
            tradeMarkStopLayout.setVisibility(View.VISIBLE);
            // Logo sizes are stored as integer dp values in resources and converted to pixels
            // here.
            tradeMarkLayout.getLayoutParams().width = DeviceUtils.dpToPx(requireContext().getResources().getInteger(R.integer.widthLogoBrandEKYC));
            tradeMarkLayout.getLayoutParams().height = DeviceUtils.dpToPx(requireContext().getResources().getInteger(R.integer.heightLogoBranchEKYC));
            tradeMarkStopLayout.getLayoutParams().width = DeviceUtils.dpToPx(requireContext().getResources().getInteger(R.integer.widthLogoBrandEKYC));
            tradeMarkStopLayout.getLayoutParams().height = DeviceUtils.dpToPx(requireContext().getResources().getInteger(R.integer.heightLogoBranchEKYC));
            // A custom logo is loaded into both logo areas only when SdkConfig.logo is non-empty.
            // Otherwise the layouts keep their own content.
            if (!DeviceUtils.isEmpty(SdkConfig.logo)) {
                DeviceUtils.loadLogo(tradeMarkLayout, getActivity(), SdkConfig.logo);
                DeviceUtils.loadLogo(tradeMarkStopLayout, getActivity(), SdkConfig.logo);
            }
        }

        // The FIRST header style shows the exit button and SECOND shows the back button. Any other
        // value leaves both as the layout defines them.
        if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.FIRST.getValue()) {
            backButton.setVisibility(View.GONE);
            forceExitButton.setVisibility(View.VISIBLE);
        } else if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.SECOND.getValue()) {
            backButton.setVisibility(View.VISIBLE);
            forceExitButton.setVisibility(View.GONE);
        }

        // When textures are off, the frame background is replaced by the transparent colour
        // resource.
        if (!requireContext().getResources().getBoolean(R.bool.usedTexturesUnderBackground)) {
            frameLayout.setBackgroundResource(R.color.colorEkycTransparent);
        }
        // Sets up the capture step. It must run after all views are looked up, because it changes
        // many of them.
        showStep(1);
        cameraFocusLayout.setOnTouchListener(new LayoutTouchConsumer(this));
        /** * Click lắng nghe touch view*/
        captureButton.setOnClickListener(clickListener);
        forceExitButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        repeatButton.setOnClickListener(clickListener);
        showDialogSupportText.setOnClickListener(clickListener);

        // The scanner view is optional. A global-layout listener that receives this fragment is
        // attached only when the view exists.
        scanner = rootView.findViewById(R.id.scanner);
        if (scanner != null) {
            // Lắng nghe sự thay đổi layout của scanner
            scanner.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutLocationListener(this));
        }
        return rootView;

    }

    @Override
    public void onDestroyView() {
        // Sets most view fields to null so the destroyed view tree is not held. The fields not
        // listed here are reassigned on the next onCreateView.
        super.onDestroyView();
        tradeMarkLayout = null;
        tradeMarkStopLayout = null;
        documentResultAnimation = null;
        nextButton = null;
        frameLayout = null;
        feedbackAnimation = null;
        chooseNextGuide = null;
        chooseRepeatGuide = null;
        blendedLayout = null;
        repeatButton = null;
        resultContainer = null;
        overlayBottomLeft = null;
        overlayTopLeft = null;
        overlayTopRight = null;
        overlayBottomRight = null;
        backButton = null;
        capturedImage = null;
        forceExitButton = null;
        captureButton = null;
        guideBottomText = null;
        cameraResultLayout = null;
        feedbackLayout = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        final BaseEkycActivity activity = getBaseActivity();
        if (activity == null) {
            return;
        }
        final CameraFragment camera = activity.cameraFragment;
        if (camera == null) {
            return;
        }
        // The tablet flag comes from a boolean resource. The hinge-angle sensor feature is a
        // system feature reported by foldable devices. The result widths are changed only when
        // both are true.
        final boolean isTablet = activity.getResources().getBoolean(R.bool.isTablet);
        final boolean isFoldDevice = activity.getPackageManager().hasSystemFeature("android.hardware.sensor.hinge_angle");
        if (isTablet && isFoldDevice) {
            // Nếu đã sẵn sàng, áp dụng kích thước ngay
            if (camera.isReady) {
                applyResultWidths(camera);
            } else {
                // Nếu chưa, chờ rồi set kích thước ngay khi guide xong
                camera.guideCallback = new GuideCallback() {
                    @Override
                    public void onGuideDone() {
                        applyResultWidths(camera);
                    }
                };
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the thread started in onCreateView before the base class tears down.
        stopBackgroundThread();
        super.onDestroy();
    }

    /**
     * Switch case xử lý giao diện
     *
     * @param step : 1,2
     */
    public final void showStep(int step) {
        // The step is looked up at index step − 1 in EkycFrontSwitchMap.stepMap, and the stored
        // value chooses the case. A step below 1 or past the array's end throws
        // ArrayIndexOutOfBoundsException. A stored value other than 1 or 2, such as an unset
        // slot's default 0, changes nothing.
        switch (EkycFrontSwitchMap.stepMap[step - 1]) {
            case 1:
                // Records in the shared SdkConfig that the front capture screen is current.
                SdkConfig.currentStepId = SDKEnum.StepIdEnum.FRONT_SCREEN.getValue();
                SdkConfig.lastStep = SDKEnum.LastStepEnum.Capture_Front.getValue();
                // Next stays disabled until a captured preview exists.
                nextButton.setEnabled(false);
                blendedLayout.setVisibility(View.VISIBLE);
                guideLayout.setVisibility(View.VISIBLE);
                // Only shows the configured header button. The other button was already hidden in
                // onCreateView.
                if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.FIRST.getValue()) {
                    forceExitButton.setVisibility(View.VISIBLE);
                } else if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.SECOND.getValue()) {
                    backButton.setVisibility(View.VISIBLE);
                }
                // Each document type gets its own top text. The three card types and driver
                // licence share the ID-card bottom guide, while passport has its own. An unknown
                // type leaves all guide texts unchanged.
                if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()) {
                    guideImageText.setText(getString(R.string.ekyc_capture_front_card));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card), Html.FROM_HTML_MODE_COMPACT));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_mat_truoc_cmt), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card)));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_mat_truoc_cmt)));
                    }
                    // Card types point the user to the rear capture next. Passport and driver
                    // licence say "next to OCR" instead.
                    chooseNextGuide.setText(getString(R.string.ekyc_choose_capture_rear));
                    chooseRepeatGuide.setText(getString(R.string.ekyc_choose_repeat));

                } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD_CHIP.getValue()) {
                    guideImageText.setText(getString(R.string.ekyc_capture_front_card));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card), Html.FROM_HTML_MODE_COMPACT));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_ccgc), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card)));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_ccgc)));
                    }
                    chooseNextGuide.setText(getString(R.string.ekyc_choose_capture_rear));
                    chooseRepeatGuide.setText(getString(R.string.ekyc_choose_repeat));

                } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
                    guideImageText.setText(getString(R.string.ekyc_capture_front_card));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card), Html.FROM_HTML_MODE_COMPACT));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_mat_truoc_cmt_quandoi), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card)));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_mat_truoc_cmt_quandoi)));
                    }
                    chooseNextGuide.setText(getString(R.string.ekyc_choose_capture_rear));
                    chooseRepeatGuide.setText(getString(R.string.ekyc_choose_repeat));

                } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()) {
                    guideImageText.setText(R.string.tv_title_take_passport);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_passport), Html.FROM_HTML_MODE_COMPACT));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_thong_tin_ho_chieu), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_passport)));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_thong_tin_ho_chieu)));
                    }
                    chooseNextGuide.setText(getString(R.string.ekyc_choose_next_to_ocr));
                    chooseRepeatGuide.setText(getString(R.string.ekyc_choose_repeat));

                } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
                    guideImageText.setText(R.string.tv_title_take_driven);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card), Html.FROM_HTML_MODE_COMPACT));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_thong_tin_driver), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card)));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_thong_tin_driver)));
                    }
                    chooseNextGuide.setText(getString(R.string.ekyc_choose_next_to_ocr));
                    chooseRepeatGuide.setText(getString(R.string.ekyc_choose_repeat));
                }
                // In Advance and MediumFlip modes the capture button stays hidden until a card
                // flip has been seen. Once cardFlipped is true, the flipped guide replaces the
                // bottom text and the button is shown. In every other mode the button is shown at
                // once.
                if (SdkConfig.documentValidateType == SDKEnum.TypeValidateDocument.Advance.getValue()
                        || SdkConfig.documentValidateType == SDKEnum.TypeValidateDocument.MediumFlip.getValue()) {
                    captureButton.setVisibility(View.GONE);
                    if (cardFlipped) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card_flipped), Html.FROM_HTML_MODE_COMPACT));
                        } else {
                            guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card_flipped)));
                        }
                        captureButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    captureButton.setVisibility(View.VISIBLE);
                }
                // The next/repeat list and the result panel belong to the preview step, so both
                // are hidden while capturing.
                listLayout.setVisibility(View.GONE);
                cameraResultLayout.setVisibility(View.GONE);
                showDialogSupportText.setVisibility(View.VISIBLE);
                break;
            case 2:
                SdkConfig.currentStepId = SDKEnum.StepIdEnum.PREVIEW_FRONT_SCREEN.getValue();
                SdkConfig.lastStep = SDKEnum.LastStepEnum.Preview_Front.getValue();
                // Enabled here and disabled again the moment it is pressed, so one preview can be
                // accepted only once.
                nextButton.setEnabled(true);
                documentResultAnimation.playAnimation();
                // Both guide texts are cleared; only the result panel carries text during the
                // preview.
                guideTopText.setText("");
                guideBottomText.setText("");
                captureButton.setVisibility(View.GONE);
                listLayout.setVisibility(View.VISIBLE);
                // The exit or back button is hidden during the preview, which leaves next and
                // repeat as the ways forward.
                if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.FIRST.getValue()) {
                    forceExitButton.setVisibility(View.GONE);
                } else if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.SECOND.getValue()) {
                    backButton.setVisibility(View.GONE);
                }
                topResultText.setVisibility(View.VISIBLE);

                // For card types only ovalUnderstandText changes, and topResultText keeps whatever
                // text it already has. Passport and driver licence also set their own top title.
                if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue() ||
                        SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD_CHIP.getValue() ||
                        SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
                    ovalUnderstandText.setText(getResources().getString(R.string.ekyc_capture_rear_card));
                } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()) {
                    topResultText.setText(R.string.tv_title_image_passport);
                    ovalUnderstandText.setText(getResources().getString(R.string.ekyc_next));
                } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
                    topResultText.setText(R.string.tv_title_image_driver);
                    ovalUnderstandText.setText(getResources().getString(R.string.ekyc_next));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    repeatText.setText(Html.fromHtml(getString(R.string.ekyc_repeat), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    repeatText.setText(Html.fromHtml(getString(R.string.ekyc_repeat)));
                }
                capturedImage.setVisibility(View.VISIBLE);
                cameraResultLayout.setVisibility(View.VISIBLE);
                showDialogSupportText.setVisibility(View.GONE);
                break;
        }
    }

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks that isDoubleClick reports are dropped before any handling or logging.
            if (isDoubleClick()) return;
            int id = v.getId();
            if (id == R.id.btnCapture) {
                final BaseEkycActivity baseActivity = getBaseActivity();
                if (baseActivity != null) {
                    // With Camera2 support, CaptureTask runs on a new thread with the Camera2
                    // fragment. Otherwise camera1Fragment.takePicture(false) is called directly on
                    // this thread.
                    boolean isAvailable = DeviceUtils.isCamera2Supported();
                    if (isAvailable) {
                        final CameraFragment cameraFragment = baseActivity.cameraFragment;
                        new Thread(new CaptureTask(cameraFragment)).start();
                    } else {
                        baseActivity.camera1Fragment.takePicture(false);
                    }
                }
            } else if (id == R.id.btnForceExit || id == R.id.btnBack) {
                if (getActivity() != null) {
                    if (getActivity() instanceof BaseEkycActivity) {
                        BaseEkycActivity ekycBase = (BaseEkycActivity) getActivity();
                        ekycBase.onBackPressed();
                    }
                }
            } else if (id == R.id.btnNext) {
                // Disabled first so the images cannot be delivered twice from one preview.
                nextButton.setEnabled(false);
                // With OCR recording on, each bitmap is turned into bytes and run through
                // CardWrapper.validate with CardConfig(false, 0). The arrays in the two results
                // become new bitmaps for the callback, and the fragment's own copies are recycled.
                // If either result is null, the callback is not called.
                if (SdkConfig.isRecordingOcr) {
                    CardConfig cardOption = new CardConfig(false, 0);
                    cropResult = CardWrapper.validate(DeviceUtils.toBytes(cropBitmap), cardOption);
                    fullResult = CardWrapper.validate(DeviceUtils.toBytes(fullBitmap), cardOption);
                    // The preview shows cropBitmap: it lets go of it before it is recycled.
                    capturedImage.setImageDrawable(null);
                    recycleBitmaps();
                    // appSecret is filled from the full result only when it is still empty; an
                    // existing value is kept.
                    if (DeviceUtils.isEmpty(SdkConfig.appSecret) && fullResult != null) {
                        SdkConfig.appSecret = fullResult.getTk();
                    }
                    if (cropResult != null && fullResult != null) {
                        Bitmap cropImage = DeviceUtils.toBitmap(cropResult.getArray());
                        Bitmap fullImage = DeviceUtils.toBitmap(fullResult.getArray());
                        if (callback != null)
                            callback.onImagesCaptured(fullImage, cropImage);
                    }
                } else {
                    // Without OCR recording, the callback receives the fragment's own copies,
                    // which fullBitmap and cropBitmap still reference.
                    if (callback != null) {
                        callback.onImagesCaptured(fullBitmap, cropBitmap);
                    }
                }
                // After delivery, passport and driver licence start the next capture only when
                // that SdkConfig flag is set and a camera fragment exists. Card types re-enable
                // capture and set the camera fragment's cardType to 1.
                if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()
                        || SdkConfig.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
                    if (SdkConfig.isHiddenDiplomaIbeta && getBaseActivity().cameraFragment != null) {
                        getBaseActivity().cameraFragment.startNextCapture();
                    }
                } else if (getBaseActivity().cameraFragment != null) {
                    getBaseActivity().cameraFragment.setCaptureEnabled(true);
                    getBaseActivity().cameraFragment.cardType = 1;
                }
            } else if (id == R.id.btnRepeat) {
                // Discards the copies, re-enables capture on the camera fragment when it exists,
                // and returns to the capture step.
                recycleBitmaps();
                if (getBaseActivity().cameraFragment != null) getBaseActivity().cameraFragment.setCaptureEnabled(true);
                showStep(1);
            } else if (id == R.id.tvShowDialogSupport) {
                // The action depends on the host's concrete type: one activity shows a support
                // dialog, the other restarts capture, and any other host does nothing.
                if (getBaseActivity() != null) {
                    if (getBaseActivity() instanceof VnptOcrActivity) {
                        ((VnptOcrActivity) getBaseActivity()).showSupportDialog();
                    } else if (getBaseActivity() instanceof VnptIdentityActivity) {
                        ((VnptIdentityActivity) getBaseActivity()).restartCapture();
                    }
                }
            }
            // Runs for every click that passed the double-click check, including ids none of the
            // branches handle.
            logClickEvent(v);
        }
    };

    /**
     * Hiển thị mặt trước đã chụp
     *
     * @param fullImage
     * @param cropImage
     */
    public void setCapturedImages(Bitmap fullImage, Bitmap cropImage) {
        // When either argument is missing or recycled nothing is copied, shown or recycled.
        if (DeviceUtils.isInvalid(fullImage, cropImage)) {
            return;
        }
        // The cropped image is copied first because validation below works on the copy.
        cropBitmap = cropImage.copy(Bitmap.Config.ARGB_8888, false);
        // Only Basic and MediumFlip validate the cropped card here. Advance and any other mode go
        // straight on to the preview.
        if ((SdkConfig.documentValidateType == SDKEnum.TypeValidateDocument.Basic.getValue()
                || SdkConfig.documentValidateType == SDKEnum.TypeValidateDocument.MediumFlip.getValue())) {
            CardConfig cardOption = new CardConfig(false, 0);
            boolean isValid = CardWrapper.validate(cropBitmap, cardOption);
            // On an invalid card the method returns before fullBitmap is copied and before the
            // inputs are recycled.
            if (!isValid) {
                if (getBaseActivity() == null) {
                    return;
                }
                // Clears the camera fragment's captured result and shows the retry dialog. If no
                // activity is attached, the method returns with no dialog.
                if (getBaseActivity().cameraFragment != null) getBaseActivity().cameraFragment.clearCapturedResult();
                EkycDialogHelper.showRetryCaptureDialog(getBaseActivity(), retryListener);
                return;
            }
        }

        // The full image is copied only after validation has passed or been skipped.
        fullBitmap = fullImage.copy(Bitmap.Config.ARGB_8888, false);
        // The UI change is posted to the main thread because this method may be called from
        // another thread. With no activity attached, the copies are kept but nothing is shown.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showStep(2);
                    // Shows the cropBitmap copy, which stays valid after the inputs are recycled
                    // below.
                    capturedImage.setImageBitmap(cropBitmap);
                }
            });
        }
        // The posted runnable reads only the copies, so recycling the caller's bitmaps here does
        // not affect the preview.
        fullImage.recycle();
        cropImage.recycle();
    }

    public final void recycleBitmaps() {
        // Each bitmap is recycled and set to null only if it is non-null and not yet recycled, so
        // repeated calls do nothing further. A field already recycled elsewhere stays non-null.
        if (!DeviceUtils.isNullOrRecycled(fullBitmap)) {
            fullBitmap.recycle();
            fullBitmap = null;
        }
        if (!DeviceUtils.isNullOrRecycled(cropBitmap)) {
            cropBitmap.recycle();
            cropBitmap = null;
        }
    }

    /**
     * Before the first card is seen, NO_CARD messages are ignored whatever cardValid says.
     * Example: NO_CARD, NO_CARD, then CARD_FAR with cardValid true marks detection and shows the
     * "far" title. After that, an invalid card shows the front-card title as a failure, and a
     * valid NO_CARD shows the front title as a failure. Any other message goes to
     * showGuideForMessage.
     */
    public void handleCardMessage(Utils.MESSAGE message, boolean cardValid) {
        if (getBaseActivity() == null) {
            return;
        }
        if (!hasCardDetected) {
            if (message == Utils.MESSAGE.NO_CARD) {
                // Ignore if there hasn't been a card detected yet
                return;
            } else {
                hasCardDetected = true;
                if (!cardValid) {
                    setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_capture_front_card));
                    showResult(false);
                    return;
                }
            }
        } else {
            if (!cardValid) {
                setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_capture_front_card));
                showResult(false);
                return;
            } else if (message == Utils.MESSAGE.NO_CARD) {
                // Only valid if we see a card again
                setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_front));
                showResult(false);
                return;
            }
        }
        showGuideForMessage(message);
    }

    public void showFlipMessage(Utils.MESSAGE message) {
        // Any message except NO_CARD and CARD_FLIPPING_DONE keeps the flipped-card guide on
        // screen. Unlike setTitle and showResult, this method changes views without posting to the
        // UI thread.
        if (message != Utils.MESSAGE.NO_CARD && message != Utils.MESSAGE.CARD_FLIPPING_DONE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card_flipped), Html.FROM_HTML_MODE_COMPACT));
            } else {
                guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card_flipped)));
            }
        }

        // Once the flip is done, capture is allowed. The cardFlipped flag also makes a later
        // showStep(1) show the button again.
        if (message == Utils.MESSAGE.CARD_FLIPPING_DONE) {
            cardFlipped = true;
            captureButton.setVisibility(View.VISIBLE);
        }
    }

    public final void showGuideForMessage(Utils.MESSAGE message) {
        // Blur, near, far and tilt each have their own title. The four edge directions share the
        // wobbly title. Any other message, including NO_CARD if it gets here, counts as ready and
        // success. getBaseActivity() is not null-checked here; handleCardMessage checks it before
        // calling.
        if (message == Utils.MESSAGE.CARD_BLUR) {
            setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_card_blur));
            showResult(false);
        } else if (message == Utils.MESSAGE.CARD_NEAR) {
            setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_card_near));
            showResult(false);
        } else if (message == Utils.MESSAGE.CARD_FAR) {
            setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_card_far));
            showResult(false);
        } else if (message == Utils.MESSAGE.CARD_TILT) {
            setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_card_tilt));
            showResult(false);
        } else if (message == Utils.MESSAGE.CARD_LEFT) {
            setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_wobbly));
            showResult(false);
        } else if (message == Utils.MESSAGE.CARD_TOP) {
            setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_wobbly));
            showResult(false);
        } else if (message == Utils.MESSAGE.CARD_RIGHT) {
            setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_wobbly));
            showResult(false);
        } else if (message == Utils.MESSAGE.CARD_BOTTOM) {
            setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_wobbly));
            showResult(false);
        } else {
            setTitle(getBaseActivity().getResources().getString(R.string.ekyc_title_ready));
            showResult(true);
        }
    }

    public final void showResult(final boolean success) {
        // Returns without any UI change when no activity is attached. Otherwise the work is posted
        // to the UI thread.
        if (getBaseActivity() == null) return;
        getBaseActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The bottom guide gives way to the feedback area for both outcomes.
                guideBottomText.setVisibility(View.GONE);
                feedbackLayout.setVisibility(View.VISIBLE);
                if (success) {
                    feedbackText.setTextColor(getResources().getColor(R.color.colorContentDocumentValid));
                    updateOverlayColors();
                    // A success always shows the capture button.
                    captureButton.setVisibility(View.VISIBLE);
                    feedbackAnimation.addValueCallback(
                            new KeyPath("**"),
                            LottieProperty.COLOR_FILTER,
                            new SimpleLottieValueCallback() {
                                @Override
                                public Object getValue(LottieFrameInfo frameInfo) {
                                    // requireContext throws IllegalStateException if the fragment
                                    // has been detached when the animation asks for a frame's
                                    // colour.
                                    Context cons = requireContext();
                                    int color = ContextCompat.getColor(cons, R.color.colorEffectDocumentValid); // Màu mới từ color.xml
                                    return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                                }
                            }
                    );
                } else {
                    feedbackText.setTextColor(getResources().getColor(R.color.colorContentDocumentInvalid));
                    // A failed check hides the capture button until a later success shows it
                    // again.
                    captureButton.setVisibility(View.GONE);
                    // Nếu màu effect là màu trong suốt thì mặc định nó là cùng màu text (case guideLayout)
                    String hexColorHtml = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.colorEffectDocumentInvalid)));
                    // Masking with 0xFFFFFF drops the alpha byte before formatting. For example,
                    // 0x80123456 becomes "#123456". Two colours that differ only in alpha
                    // therefore compare as equal.
                    String hexColorNull = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.colorEkycTransparent)));
                    if (!hexColorHtml.equals(hexColorNull)){
                        overlayBottomRight.setColorFilter(getResources().getColor(R.color.colorEffectDocumentInvalid));
                        overlayTopRight.setColorFilter(getResources().getColor(R.color.colorEffectDocumentInvalid));
                        overlayTopLeft.setColorFilter(getResources().getColor(R.color.colorEffectDocumentInvalid));
                        overlayBottomLeft.setColorFilter(getResources().getColor(R.color.colorEffectDocumentInvalid));
                    } else {
                        overlayBottomRight.setColorFilter(getResources().getColor(R.color.colorContentDocumentInvalid));
                        overlayTopRight.setColorFilter(getResources().getColor(R.color.colorContentDocumentInvalid));
                        overlayTopLeft.setColorFilter(getResources().getColor(R.color.colorContentDocumentInvalid));
                        overlayBottomLeft.setColorFilter(getResources().getColor(R.color.colorContentDocumentInvalid));
                        // When the effect colour matches the transparent colour, the corners use
                        // the text colour and the feedback animation is made fully transparent.
                        feedbackAnimation.setAlpha(0f);
                    }
                    feedbackAnimation.addValueCallback(
                            new KeyPath("**"),
                            LottieProperty.COLOR_FILTER,
                            new SimpleLottieValueCallback() {
                                @Override
                                public Object getValue(LottieFrameInfo frameInfo) {
                                    Context cons = requireContext();
                                    int color = ContextCompat.getColor(cons, R.color.colorEffectDocumentInvalid); // Màu mới từ color.xml
                                    return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                                }
                            }
                    );
                }
            }
        });

    }

    /**
     * Uses the same alpha-free RGB comparison as the failure branch of showResult, but with the
     * valid colours. If the valid effect colour equals the transparent colour, the corners take
     * the valid text colour and the animation alpha is set to 0.
     */
    public final void updateOverlayColors() {
        // Nếu màu effect là màu trong suốt thì mặc định nó là cùng màu text (case guideLayout)
        String hexColorHtml = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.colorEffectDocumentValid)));
        String hexColorNull = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.colorEkycTransparent)));
        if (!hexColorHtml.equals(hexColorNull)){
            overlayBottomRight.setColorFilter(getResources().getColor(R.color.colorEffectDocumentValid));
            overlayTopRight.setColorFilter(getResources().getColor(R.color.colorEffectDocumentValid));
            overlayTopLeft.setColorFilter(getResources().getColor(R.color.colorEffectDocumentValid));
            overlayBottomLeft.setColorFilter(getResources().getColor(R.color.colorEffectDocumentValid));
        } else {
            overlayBottomRight.setColorFilter(getResources().getColor(R.color.colorContentDocumentValid));
            overlayTopRight.setColorFilter(getResources().getColor(R.color.colorContentDocumentValid));
            overlayTopLeft.setColorFilter(getResources().getColor(R.color.colorContentDocumentValid));
            overlayBottomLeft.setColorFilter(getResources().getColor(R.color.colorContentDocumentValid));
            feedbackAnimation.setAlpha(0f);
        }
    }

    /**
     * Tùy chỉnh text
     *
     * @param title
     */
    public final void setTitle(final String title) {
        // Posts the text change to the UI thread and does nothing when no activity is attached.
        if (getBaseActivity() == null) return;
        getBaseActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                feedbackText.setText(title);
            }
        });
    }

    public final void applyResultWidths(CameraFragment camera) {
        // paddings is whatever DeviceUtils.dpToPx(64) returns, and it is subtracted only from the
        // result container.
        int paddings = DeviceUtils.dpToPx(64);
        // Without a preview size the preview, focus, scanner and result layouts fill their parent.
        int previewWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        // Example: a preview width of 1080 gives preview and focus 1080 and scanner 1096 (a raw 16
        // px wider). If paddings were 176, the result container would be 904. MATCH_PARENT is
        // negative, so both ternaries pass it through unchanged.
        if (camera.previewSize != null) {
            // Lấy kích thước thực tế của camera preview (chiều rộng)
            previewWidth = camera.previewSize.getWidth();
        }
        // Set width cho các layout/view cần thiết
        setViewWidth(previewLayout, previewWidth);
        setViewWidth(focusLayout, previewWidth);
        setViewWidth(scannerWrapper, previewWidth < 0 ? previewWidth : (previewWidth + 16));
        setViewWidth(resultContainer, previewWidth < 0 ? previewWidth : (previewWidth - paddings));
    }

    public final void setViewWidth(View view, int width) {
        // A missing view is skipped. A view that is present must already have layout params,
        // because they are read and changed in place.
        if (view == null) return;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        // Setting the params again triggers a relayout with the new width.
        view.setLayoutParams(layoutParams);
    }
}
