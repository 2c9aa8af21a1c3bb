/*
 * Shows the face-oval guide in one of two containers chosen by SdkConfig.helpOvalMode: HELP_V1
 * also loads and plays a raw guide video, while other modes show the default container. A Lottie
 * animation is set up in every mode, and GuideAnimationListener rewrites its caption on each
 * frame. The fragment records this step in SdkConfig and wires small listener classes that read
 * its public fields. The end of the guide is reported through GuideCallback.onFinished, from video
 * completion or from the skip and understand buttons.
 */
package app.face.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.utils.SdkConfig;
import ekyc.BaseFragment;
import util.DeviceUtils;

public class HelpVideoOvalFragment extends BaseFragment {
    public LinearLayout skipLayout;
    public LinearLayout understandLayout;
    public VideoView videoView;
    /**
     * Its animation file depends on faceOvalMode, and its current frame decides the caption text.
     */
    public LottieAnimationView lottieView;
    public TextView warningText;

    public TextView contentText;
    public LinearLayout tradeMarkStop;
    public LinearLayout tradeMarkDefault;

    public ConstraintLayout ovalDefaultLayout;
    public RelativeLayout ovalFirstLayout;
    public ImageView forceExitButton;
    public ImageView backButton;

    /**
     * Receives onFinished from video completion and from the skip and understand buttons; when it
     * is null those events do nothing.
     */
    public GuideCallback callback;

    public static final int DEFAULT_MODE = 0;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_help_video_oval, container, false);

        // Records this screen as both the current and the last step in the shared SdkConfig.
        SdkConfig.currentStepId = SDKEnum.StepIdEnum.HELP_OVAL.getValue();
        SdkConfig.lastStep = SDKEnum.LastStepEnum.Help_Oval.getValue();

        ovalDefaultLayout = view.findViewById(R.id.viewContainerOvalDefault);
        ovalFirstLayout = view.findViewById(R.id.viewContainerOvalFirst);
        understandLayout = view.findViewById(R.id.btnUnderstand);

        lottieView = view.findViewById(R.id.lottieGuideOvalDefault);
        forceExitButton = view.findViewById(R.id.btnForceExit);
        backButton = view.findViewById(R.id.btnBack);
        videoView = view.findViewById(R.id.videoView);
        skipLayout = view.findViewById(R.id.llSkipVideo);


        tradeMarkStop = view.findViewById(R.id.llTradeMarkStop);
        tradeMarkDefault = view.findViewById(R.id.llTradeMarkDefault);

        contentText = view.findViewById(R.id.tvContentHelpOvalDefault);
        warningText = view.findViewById(R.id.tvWarningNoVideo);

        // FACE_FAR gets the far-face animation, and every other mode gets the default one.
        if (SdkConfig.faceOvalMode == SDKEnum.ModeVersionFaceOval.FACE_FAR.getValue()) {
            lottieView.setAnimation(R.raw.ekyc_guide_oval_far_default);
        } else {
            lottieView.setAnimation(R.raw.ekyc_guide_oval_default);
        }

        // Raised so the skip control draws above its sibling views.
        skipLayout.bringToFront();

        // HELP_V1 shows the first container and is the only mode that loads a video below; every
        // other mode shows the default container.
        if (SdkConfig.helpOvalMode == SDKEnum.ModelHelpOvalEnum.HELP_V1.getValue()) {
            ovalDefaultLayout.setVisibility(View.GONE);
            ovalFirstLayout.setVisibility(View.VISIBLE);
        } else {
            ovalDefaultLayout.setVisibility(View.VISIBLE);
            ovalFirstLayout.setVisibility(View.GONE);
        }

        // Skip and understand appear only in recording mode; otherwise only video completion calls
        // onFinished.
        if (SdkConfig.isRecordingVideo) {
            skipLayout.setVisibility(View.VISIBLE);
            understandLayout.setVisibility(View.VISIBLE);
        } else {
            skipLayout.setVisibility(View.GONE);
            understandLayout.setVisibility(View.GONE);
        }

        // Runs on every animation frame so the caption follows the frame number.
        lottieView.addAnimatorUpdateListener(new GuideAnimationListener(this));

        skipLayout.setOnClickListener(new SkipVideoClickListener(this));
        understandLayout.setOnClickListener(new UnderstandClickListener(this));
        forceExitButton.setOnClickListener(new ForceExitClickListener(this));
        backButton.setOnClickListener(new BackClickListener(this));

        // Both logo slots follow the same rule: hidden with their space kept when there is no
        // logo, otherwise sized from dp integer resources, with SdkConfig.logo loaded only when it
        // is non-empty.
        if (!getResources().getBoolean(R.bool.usedLogoEKYC)) {
            tradeMarkStop.setVisibility(View.INVISIBLE);
            tradeMarkDefault.setVisibility(View.INVISIBLE);
        } else {
            tradeMarkStop.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams paramsLogo = tradeMarkStop.getLayoutParams();
            paramsLogo.width = DeviceUtils.dpToPx(requireContext().getResources().getInteger(R.integer.widthLogoBrandEKYC));
            paramsLogo.height = DeviceUtils.dpToPx(requireContext().getResources().getInteger(R.integer.heightLogoBranchEKYC));
            if (!DeviceUtils.isEmpty(SdkConfig.logo)) {
                DeviceUtils.loadLogo(tradeMarkStop, getActivity(), SdkConfig.logo);
            }

            tradeMarkDefault.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams paramsLogoDefault = tradeMarkDefault.getLayoutParams();
            paramsLogoDefault.width = DeviceUtils.dpToPx(requireContext().getResources().getInteger(R.integer.widthLogoBrandEKYC));
            paramsLogoDefault.height = DeviceUtils.dpToPx(requireContext().getResources().getInteger(R.integer.heightLogoBranchEKYC));
            if (!DeviceUtils.isEmpty(SdkConfig.logo)) {
                DeviceUtils.loadLogo(tradeMarkDefault, getActivity(), SdkConfig.logo);
            }
        }

        // FIRST shows force exit and SECOND shows back; any other value keeps the layout defaults.
        if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.FIRST.getValue()) {
            backButton.setVisibility(View.GONE);
            forceExitButton.setVisibility(View.VISIBLE);
        } else if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.SECOND.getValue()) {
            backButton.setVisibility(View.VISIBLE);
            forceExitButton.setVisibility(View.GONE);
        }

        if (SdkConfig.helpOvalMode == SDKEnum.ModelHelpOvalEnum.HELP_V1.getValue()) {
            // A configured name is used as given; otherwise English gets guide_video_help_oval_en
            // and any other or empty code gets the base file.
            String path = SdkConfig.helpVideoFaceName;
            if (DeviceUtils.isEmpty(path)) {
                if (DeviceUtils.isEmpty(SdkConfig.languageCode) || SdkConfig.languageCode.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                    path = "guide_video_help_oval";
                } else if (!DeviceUtils.isEmpty(SdkConfig.languageCode) && SdkConfig.languageCode.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                    path = "guide_video_help_oval_en";
                } else {
                    path = "guide_video_help_oval";
                }
            }


            // getIdentifier returns 0 for a missing raw resource, in which case the warning
            // replaces the video view.
            if (getActivity().getResources().getIdentifier(path, "raw", getActivity().getPackageName()) != 0) {
                warningText.setVisibility(View.GONE);
                try {
                    Uri videoUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/" + path);
                    videoView.setVideoURI(videoUri);
                    videoView.setDrawingCacheEnabled(true);
                    videoView.requestFocus();
                    // Playback starts right away, unlike the voice-first oval help screen, and
                    // completion ends the guide through onFinished.
                    videoView.setOnCompletionListener(new VideoCompletionListener(this));
                    videoView.start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                warningText.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * Drops the header button references and stops playback, while videoView itself stays
     * assigned.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        forceExitButton = null;
        backButton = null;
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.suspend();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.resume();
        }
    }

    /**
     * Implemented by the host to learn that the guide is over; onFinished can arrive more than
     * once, e.g. video completion followed by an understand tap.
     */
    public interface GuideCallback {
        void onFinished();
    }

}
