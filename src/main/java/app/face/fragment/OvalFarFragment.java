/*
 * Shows the face-oval capture screen. It inflates the layout, tints the Lottie scan and feedback
 * animations from colour resources, applies resource flags to the logo, texture, header buttons
 * and gradient overlays, and records the far-face step in SdkConfig. Callers move it through the
 * phases with setCaptureMode (0 start, 1 near, 2 done) and pass detector results to showFeedback,
 * which maps them to prompt text. An animator listener pauses the scan inside fixed frame windows,
 * so each phase halts until the next mode resumes it. Public entry points check that this fragment
 * is the one under the "UIFragment" tag. onDestroyView clears several view references, which
 * delayed callbacks must null-check.
 */
package app.face.fragment;

import ai.icenter.face3d.native_lib.Utils;

import android.animation.ValueAnimator;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.utils.SdkConfig;

import ekyc.BaseFragment;
import sdk.callback.StringCallback;
import util.DeviceUtils;

public class OvalFarFragment extends BaseFragment {
    /**
     * These views are looked up in onViewCreated. onDestroyView sets imgLogo, imgTextureBottom,
     * btnForceExit and btnBack to null. txtFeedback, viewCover, the gradients and
     * tvShowDialogSupport keep their references.
     */
    public ImageView imgLogo, imgTextureBottom, btnForceExit, btnBack;
    public LottieAnimationView animationScan;
    public RelativeLayout rlTop;
    public RelativeLayout rlMiddle;
    public RelativeLayout rlBottom;
    public View viewCover;
    public TextView txtFeedback, tvGuideTop;
    public FrameLayout rlFeedback;
    public TextView tvShowDialogSupport;
    public View bgGradientTop, bgGradientBottom, bgGradientLeft, bgGradientRight;
    /**
     * It may be null. It only receives an empty string, when the support text is tapped.
     */
    public StringCallback listener;

    /**
     * Arguments are an empty Bundle. All configuration is read from SdkConfig and resources
     * instead.
     */
    public static OvalFarFragment newInstance() {
        Bundle args = new Bundle();
        OvalFarFragment fragment = new OvalFarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ekyc_portrait_oval, container, false);
    }

    /**
     * Holds the last mode that setCaptureMode accepted: 0 at start, 1 for near, 2 for done. The
     * mode 2 guard reads it, and so does the delayed runnable that restores the feedback.
     */
    public int captureMode = 0;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These are the far-face step values. setCaptureMode overwrites them for modes 1 and 2.
        SdkConfig.currentStepId = SDKEnum.StepIdEnum.CHECK_OVAL_FAR.getValue();
        SdkConfig.lastStep = SDKEnum.LastStepEnum.Authen_Far_Face.getValue();
        animationScan = view.findViewById(R.id.animationScan);

        LottieAnimationView animationFeedback = view.findViewById(R.id.animationFeedback);
        // The "**" key path matches every layer, so the whole feedback animation is drawn in the
        // single animation colour.
        animationFeedback.addValueCallback(
                new KeyPath("**"),
                LottieProperty.COLOR_FILTER,
                new SimpleLottieValueCallback<ColorFilter>() {
                    @Override
                    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                        // The colour is looked up each time Lottie asks for the value.
                        // requireContext throws if the fragment is no longer attached when that
                        // happens.
                        int color = ContextCompat.getColor(requireContext(), R.color.colorEKYCAnimation);
                        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    }
                }
        );
        // The three roll-oval layers get the animation colour. The white oval gets the border
        // colour, and the background and final shape get the capture background colour.
        animationScan.addValueCallback(
                new KeyPath("Roll oval 3", "**"),
                LottieProperty.COLOR_FILTER,
                new SimpleLottieValueCallback<ColorFilter>() {
                    @Override
                    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                        int color = ContextCompat.getColor(requireContext(), R.color.colorEKYCAnimation);
                        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    }
                }
        );
        animationScan.addValueCallback(
                new KeyPath("Roll oval 2", "**"),
                LottieProperty.COLOR_FILTER,
                new SimpleLottieValueCallback<ColorFilter>() {
                    @Override
                    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                        int color = ContextCompat.getColor(requireContext(), R.color.colorEKYCAnimation);
                        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    }
                }
        );
        animationScan.addValueCallback(
                new KeyPath("Roll oval 1", "**"),
                LottieProperty.COLOR_FILTER,
                new SimpleLottieValueCallback<ColorFilter>() {
                    @Override
                    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                        int color = ContextCompat.getColor(requireContext(), R.color.colorEKYCAnimation);
                        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    }
                }
        );
        animationScan.addValueCallback(
                new KeyPath("White oval", "**"),
                LottieProperty.COLOR_FILTER,
                new SimpleLottieValueCallback<ColorFilter>() {
                    @Override
                    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                        int color = ContextCompat.getColor(requireContext(), R.color.colorEKYCBorderOval);
                        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    }
                }
        );
        // These two layers use SRC_IN instead of SRC_ATOP. With an opaque colour, both fill the
        // layer's own shape with that colour.
        animationScan.addValueCallback(
                new KeyPath("Background", "**"),
                LottieProperty.COLOR_FILTER,
                new SimpleLottieValueCallback<ColorFilter>() {
                    @Override
                    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                        int color = ContextCompat.getColor(requireContext(), R.color.colorEKYCBackgroundCaptureFace);
                        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
                    }
                }
        );
        animationScan.addValueCallback(
                new KeyPath("Final shape", "**"),
                LottieProperty.COLOR_FILTER,
                new SimpleLottieValueCallback<ColorFilter>() {
                    @Override
                    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                        int color = ContextCompat.getColor(requireContext(), R.color.colorEKYCBackgroundCaptureFace);
                        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
                    }
                }
        );

        rlTop = view.findViewById(R.id.rlTop);
        rlMiddle = view.findViewById(R.id.rlMiddle);
        rlBottom = view.findViewById(R.id.rlBottom);
        rlFeedback = view.findViewById(R.id.rlFeedback);
        viewCover = view.findViewById(R.id.viewCover);
        txtFeedback = view.findViewById(R.id.txtFeedback);
        tvShowDialogSupport = view.findViewById(R.id.tvShowDialogSupport);
        imgTextureBottom = view.findViewById(R.id.imgTextureBottom);
        tvGuideTop = view.findViewById(R.id.tvGuideTop);
        btnForceExit = view.findViewById(R.id.btnForceExit);
        btnBack = view.findViewById(R.id.btnBack);
        imgLogo = view.findViewById(R.id.imgLogo);
        bgGradientTop = view.findViewById(R.id.viewBgGradientTop);
        bgGradientBottom = view.findViewById(R.id.viewBgGradientBottom);
        bgGradientLeft = view.findViewById(R.id.viewBgGradientLeft);
        bgGradientRight = view.findViewById(R.id.viewBgGradientRight);
        // The buttons are raised first. The cover and the feedback views raised after them end up
        // above them when they share a parent.
        btnForceExit.bringToFront();
        btnBack.bringToFront();

        final ImageView logoIBeta = view.findViewById(R.id.logoIBeta);
        // The iBeta logo is shown only in iBETA liveness mode with the base URL unchanged.
        // Otherwise it keeps its layout visibility.
        if (SdkConfig.livenessMode == SDKEnum.ModeCheckLiveNessFace.iBETA.getValue() &&
                !SdkConfig.isChangeBaseUrl) {
            logoIBeta.setVisibility(View.VISIBLE);
        }

        viewCover.bringToFront();
        // The cover starts fully opaque. Nothing in this fragment changes its alpha afterwards.
        viewCover.setAlpha(1f);
        rlFeedback.bringToFront();
        txtFeedback.bringToFront();

        txtFeedback.setTextColor(getResources().getColor(R.color.colorEkycWhite));

        // Hold the scan animation at the end of each phase until the next mode starts it again
        animationScan.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int curFrame = animationScan.getFrame();
                // A six-frame window still catches the pause when an update skips a frame.
                // Example: mode 1 resumes at 26, past the first window. The next stop is 58 in
                // FACE_FAR mode, otherwise 112. Mode 2 resumes at 119, past every window.
                if (curFrame >= 19 && curFrame < 25) {
                    Log.d("devuser", "pause");
                    animationScan.pauseAnimation();
                }

                if (curFrame >= 112 && curFrame < 118) {
                    Log.d("devuser", "pause");
                    animationScan.pauseAnimation();
                }

                if (SdkConfig.faceOvalMode == SDKEnum.ModeVersionFaceOval.FACE_FAR.getValue()) {
                    if (curFrame >= 58 && curFrame < 64) {
                        animationScan.pauseAnimation();
                    }
                }
            }
        });

        // HtmlCompat covers all API levels itself. The support text below branches by hand because
        // the Html.fromHtml overload with flags exists only from API 24 (N).
        tvGuideTop.setText(HtmlCompat.fromHtml(getString(R.string.ekyc_face_authen), HtmlCompat.FROM_HTML_MODE_COMPACT));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvShowDialogSupport.setText(Html.fromHtml(getString(R.string.ekyc_support), Html.FROM_HTML_MODE_COMPACT));
        } else {
            tvShowDialogSupport.setText(Html.fromHtml(getString(R.string.ekyc_support)));
        }

        if (!requireContext().getResources().getBoolean(R.bool.usedLogoEKYC)) {
            imgLogo.setVisibility(View.INVISIBLE);
        } else {
            imgLogo.setVisibility(View.VISIBLE);
            // A custom logo is loaded only when SdkConfig.logo (the LOGO extra) is non-empty. Its
            // width and height come from integer resources converted from dp.
            if (!DeviceUtils.isEmpty(SdkConfig.logo)) {
                // Example: an integer resource of 40 becomes 40 dp converted to pixels for the
                // current screen density. The resource names are used as they stand.
                imgLogo.getLayoutParams().width = DeviceUtils.dpToPx(requireContext().getResources().getInteger(R.integer.widthLogoBrandEKYC));
                imgLogo.getLayoutParams().height = DeviceUtils.dpToPx(requireContext().getResources().getInteger(R.integer.heightLogoBranchEKYC));
                DeviceUtils.loadLogo(imgLogo, getActivity(), SdkConfig.logo);
            }
        }

        if (requireContext().getResources().getBoolean(R.bool.usedTexturesUnderBackground)) {
            imgTextureBottom.setVisibility(View.VISIBLE);
        } else {
            imgTextureBottom.setVisibility(View.INVISIBLE);
        }

        // FIRST shows only the force-exit button, and SECOND shows only the back button. Any other
        // value leaves both as the layout set them.
        if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.FIRST.getValue()) {
            btnBack.setVisibility(View.GONE);
            btnForceExit.setVisibility(View.VISIBLE);
        } else if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.SECOND.getValue()) {
            btnBack.setVisibility(View.VISIBLE);
            btnForceExit.setVisibility(View.GONE);
        }

        // Tablets in landscape always get the left and right gradients. Otherwise the top and
        // bottom gradients appear only when the flag is true. Example: a phone with the flag false
        // hides all four.
        if (!requireContext().getResources().getBoolean(R.bool.usedBackgroundGradientFaceOval)) {
            bgGradientTop.setVisibility(View.GONE);
            bgGradientBottom.setVisibility(View.GONE);
            if (DeviceUtils.isTablet(requireContext()) && DeviceUtils.isLandscape(requireContext())) {
                bgGradientLeft.setVisibility(View.VISIBLE);
                bgGradientRight.setVisibility(View.VISIBLE);
            } else {
                bgGradientLeft.setVisibility(View.GONE);
                bgGradientRight.setVisibility(View.GONE);
            }
        } else {
            if (DeviceUtils.isTablet(requireContext()) && DeviceUtils.isLandscape(requireContext())) {
                bgGradientTop.setVisibility(View.GONE);
                bgGradientBottom.setVisibility(View.GONE);
                bgGradientLeft.setVisibility(View.VISIBLE);
                bgGradientRight.setVisibility(View.VISIBLE);
            } else {
                bgGradientTop.setVisibility(View.VISIBLE);
                bgGradientBottom.setVisibility(View.VISIBLE);
                bgGradientLeft.setVisibility(View.GONE);
                bgGradientRight.setVisibility(View.GONE);
            }
        }

        btnForceExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both header buttons go through the activity's back handling first and log the
                // click afterwards.
                requireActivity().onBackPressed();
                logClickEvent(v);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().onBackPressed();
                logClickEvent(v);
            }
        });

        // Raising the support text keeps it above the overlays so it can receive taps.
        tvShowDialogSupport.bringToFront();
        tvShowDialogSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens without a listener. The recording flag is set before the
                // listener receives an empty string.
                if (listener != null) {
                    SdkConfig.isRecordingVideo = true;
                    listener.onText("");
                }
                logClickEvent(v);
            }
        });

        // The default prompt is set before any detector message arrives.
        showFeedbackDefault();
    }

    /**
     * Mode 0 plays the scan from its current frame. Mode 1 switches the step ids to near, hides
     * the feedback, jumps to frame 26 and shows the feedback again after 2000 ms unless mode 2
     * came meanwhile. Mode 2 marks
     * done and jumps to frame 119. Other values do nothing.
     */
    public void setCaptureMode(int mode) {
        // Only react while this fragment is the one shown under the "UIFragment" tag
        try {
            // If the lookup throws, for example because no fragment has the tag, the exception is
            // only logged. The method then goes on as if the check had passed.
            if (getActivity() == null) {
                return;
            }
            String nameFragment = getActivity().getSupportFragmentManager().findFragmentByTag("UIFragment").getClass().getName();
            if (!nameFragment.equals(OvalFarFragment.class.getName())) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("devuser", "mode: " + mode);
        // Mode 0 only plays from the current frame. It does not touch the step ids or the feedback
        // alpha.
        if (mode == 0) {
            captureMode = mode;
            animationScan.playAnimation();
        } else if (mode == 1) {
            SdkConfig.currentStepId = SDKEnum.StepIdEnum.CHECK_OVAL_NEAR.getValue();
            SdkConfig.lastStep = SDKEnum.LastStepEnum.Authen_Near_Face.getValue();
            captureMode = mode;
            rlFeedback.setAlpha(0);
            // Frame 26 lies just past the 19 to 24 pause window, so resuming does not stop again
            // at once.
            animationScan.setFrame(26);
            animationScan.resumeAnimation();

            // Show the feedback again after a fixed delay
            rlFeedback.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // onDestroyView clears rlFeedback, and this delayed runnable can run after
                    // that. Once the done step (mode 2) has hidden the feedback, it stays hidden.
                    if (rlFeedback != null && captureMode == 1) {
                        rlFeedback.setAlpha(1);
                    }
                }
            }, 2000);
        } else if (mode == 2) {
            // Done is ignored while still in mode 0, so it can only follow mode 1 or repeat mode
            // 2.
            if (captureMode == 0) {
                return;
            }
            SdkConfig.currentStepId = SDKEnum.StepIdEnum.DONE_OVAL.getValue();
            captureMode = mode;
            rlFeedback.setAlpha(0);
            // Frame 119 lies past the 112 to 117 window, so the done phase plays on to the end.
            animationScan.setFrame(119);
            animationScan.resumeAnimation();
        }
    }

    /**
     * The feedback is hidden through alpha in setCaptureMode, while this method sets visibility.
     * So a message after mode 1 or 2 shows new text but does not make the hidden feedback appear.
     */
    public void showFeedback(final Utils.MESSAGE msg) {
        try {
            if (getActivity() == null) {
                return;
            }
            String nameFragment = getActivity().getSupportFragmentManager().findFragmentByTag("UIFragment").getClass().getName();
            if (!nameFragment.equals(OvalFarFragment.class.getName())) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every branch sets text, so the empty default is never shown.
        String text = "";
        switch (msg) {
            case FIT:
                rlFeedback.setVisibility(View.VISIBLE);
                text = getResources().getString(R.string.ekyc_feedback_hold_steady);
                break;

            case TOO_FAR:
                rlFeedback.setVisibility(View.VISIBLE);
                text = getResources().getString(R.string.ekyc_feedback_move_phone_closer);
                break;

            case TOO_NEAR:
                rlFeedback.setVisibility(View.VISIBLE);
                text = getResources().getString(R.string.ekyc_feedback_move_phone_away);
                break;

            case MANY_FACES:
                rlFeedback.setVisibility(View.VISIBLE);
                // This case uses a literal string rather than a string resource.
                text = "Có nhiều hơn một khuôn mặt";
                break;

            default:
                rlFeedback.setVisibility(View.VISIBLE);
                text = getResources().getString(R.string.ekyc_feedback_frame_your_face);
                break;
        }
        showFeedbackText(text);
    }

    /**
     * The tag is checked twice. The second check sits in its own try, so a failing lookup skips
     * only setText. If the first lookup throws, the second throws as well, and the text stays
     * unchanged.
     */
    public final void showFeedbackText(final String s) {
        try {
            if (getActivity() == null) {
                return;
            }
            String nameFragment = getActivity().getSupportFragmentManager().findFragmentByTag("UIFragment").getClass().getName();
            if (!nameFragment.equals(OvalFarFragment.class.getName())) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String nameFragment = getActivity().getSupportFragmentManager().findFragmentByTag("UIFragment").getClass().getName();
            if (nameFragment.equals(OvalFarFragment.class.getName())) {
                txtFeedback.setText(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The prompt the screen opens with, before the detector reports anything: the same
     * frame-your-face text as an unlisted message.
     */
    public final void showFeedbackDefault() {
        // Visibility is set directly. Alpha left at 0 by setCaptureMode would still hide the text.
        rlFeedback.setVisibility(View.VISIBLE);
        showFeedbackText(getResources().getString(R.string.ekyc_feedback_frame_your_face));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // restoreBrightness runs before the references below are cleared.
        restoreBrightness();
        imgLogo = null;
        animationScan = null;
        rlTop = null;
        imgTextureBottom = null;
        rlMiddle = null;
        // With rlFeedback null, the delayed runnable from mode 1 sees the destroyed view and skips
        // its alpha change.
        rlFeedback = null;
        rlBottom = null;
        btnForceExit = null;
        btnBack = null;
    }
}
