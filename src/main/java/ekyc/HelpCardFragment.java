/*
 * Builds the help screen shown before a document capture step. It records the current step in the
 * shared static SdkConfig, plays a guide video from the app's raw resources, and inflates a guide
 * layout chosen by document type into a ViewStub. Logo, header bar and button texts come from
 * SdkConfig statics and resource values. The understand button, the skip link
 * (SkipVideoClickListener) and the end of the video (VideoCompletionListener) can each close the
 * screen through the public listener field, which the host must set. Playback is suspended in
 * onPause, resumed in onResume and stopped in onDestroyView.
 */
package ekyc;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.activity.BaseEkycActivity;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.utils.SdkConfig;
import com.telviren.idg.sdk.widget.BasicGuideDrawable;
import util.DeviceUtils;

public class HelpCardFragment extends BaseFragment {
    /**
     * Guide layout inflated from the ViewStub. It is kept so that a later onViewCreated can put a
     * new ViewStub back into its slot.
     */
    public View guideView;
    public LinearLayout understandButton;
    public LinearLayout tradeMarkContainer;
    /**
     * Set by the host. While it is null, the understand button, the skip link and video completion
     * do nothing except log, or switch steps in advanced tutorial mode.
     */
    public OnUnderstandListener listener;
    public ConstraintLayout stepOneContainer;
    public RelativeLayout stepTwoContainer;
    public VideoView videoView;
    public LinearLayout skipVideoLayout;
    public ImageView forceExitButton;
    public ImageView backButton;
    /**
     * Called when the user leaves the help screen through the understand button (when advanced
     * tutorial is off), the skip link, or the video finishing.
     */
    public interface OnUnderstandListener {
       void onUnderstand();
    }

    /**
     * Create a new instance of {@link HelpCardFragment}
     */

    public static HelpCardFragment newInstance( ) {
        Bundle args = new Bundle();
        HelpCardFragment fragment = new HelpCardFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_help_card, container, false);
    }

    @Override
    public void onDestroyView() {
        // Drops the view references so the destroyed hierarchy is not held. stopPlayback releases
        // the media player before the VideoView is dropped.
        super.onDestroyView();
        tradeMarkContainer = null;
        skipVideoLayout = null;
        guideView = null;
        understandButton = null;
        stepTwoContainer = null;
        stepOneContainer = null;
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Publishes this step in the shared static config before any view setup runs.
        SdkConfig.currentStepId = SDKEnum.StepIdEnum.HELP_CARD.getValue();
        SdkConfig.lastStep = SDKEnum.LastStepEnum.Help_Document.getValue();
        understandButton = view.findViewById(R.id.btnUnderstand);
        TextView tvUnderstand = view.findViewById(R.id.text_oval_understand);
        understandButton.setOnClickListener(clickListener);
        tradeMarkContainer = view.findViewById(R.id.llTradeMarkStop);
        stepOneContainer = view.findViewById(R.id.viewContainerStepOne);
        forceExitButton = view.findViewById(R.id.btnForceExit);
        backButton = view.findViewById(R.id.btnBack);
        forceExitButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        stepTwoContainer = view.findViewById(R.id.viewContainerStepTwo);
        videoView = view.findViewById(R.id.videoView);
        skipVideoLayout = view.findViewById(R.id.llSkipVideo);
        // Keeps the skip link drawn above the video view it overlaps.
        skipVideoLayout.bringToFront();
        if (SdkConfig.isRecordingVideo) {
            skipVideoLayout.setVisibility(View.VISIBLE);
        } else {
            skipVideoLayout.setVisibility(View.GONE);
        }
        skipVideoLayout.setOnClickListener(new SkipVideoClickListener(this));
        String guideVideoPath = "";
        // A non-empty helpVideoDocumentName overrides the language choice. English gets the "_en"
        // video, and an empty, Vietnamese or any other language code gets the default one.
        if (DeviceUtils.isEmpty(SdkConfig.helpVideoDocumentName)) {
           if (DeviceUtils.isEmpty(SdkConfig.languageCode) || SdkConfig.languageCode.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue()))  {
              guideVideoPath = "guide_video_help_card";
           } else if (!DeviceUtils.isEmpty(SdkConfig.languageCode) && SdkConfig.languageCode.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
              guideVideoPath = "guide_video_help_card_en";
           } else {
              guideVideoPath = "guide_video_help_card";
           }
        } else {
           guideVideoPath = SdkConfig.helpVideoDocumentName;
        }
        try {
           String path = "android.resource://" + getActivity().getPackageName() + "/raw/" + guideVideoPath;
           videoView.setVideoURI(Uri.parse(path));
           videoView.setDrawingCacheEnabled(true);
           videoView.requestFocus();
           // On completion, the fragment's listener is called as if the user had pressed
           // understand.
           videoView.setOnCompletionListener(new VideoCompletionListener(this));
           videoView.start();
        } catch (Exception e) {
           e.printStackTrace();
        }
        ViewStub stub = view.findViewById(R.id.layout_guide);
        // Put a fresh ViewStub back where the previously inflated guide was
        if (guideView != null) {
            ViewParent parent = guideView.getParent();
            if (parent == null || !(parent instanceof ViewGroup)) {
                throw new IllegalStateException("ViewStub must have a non-null ViewGroup viewParent");
            }
            ViewGroup parentGroup = (ViewGroup) parent;
            int index = parentGroup.indexOfChild(guideView);
            if (index < 0) {
                throw new IllegalArgumentException("ViewStub must have a valid layoutResource");
            }
            int inflatedId = guideView.getId();
            ViewGroup.LayoutParams layoutParams = guideView.getLayoutParams();
            // The placeholder takes the guide's index, id and layout params, so it sits in the
            // same slot with the same id as the view it replaces.
            parentGroup.removeView(guideView);
            Context context = parentGroup.getContext();
            ViewStub placeholder = new ViewStub(context);
            placeholder.setInflatedId(inflatedId);
            placeholder.setLayoutParams(layoutParams);
            parentGroup.addView(placeholder, index);
        }
        // Picks the guide layout and the button text by document type. Identity and military cards
        // share one layout. Any other document type sets neither here.
        if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue() || SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()){
           stub.setLayoutResource(R.layout.ekyc_guide_cmt);
           tvUnderstand.setText(getString(R.string.ekyc_capture_front_card));
        } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD_CHIP.getValue()){
           stub.setLayoutResource(R.layout.ekyc_guide_cmt_chip);
           // For a chip card, the button reads as the QR scan action when the liveness card check
           // is on, and as front card capture otherwise.
           if(SdkConfig.isCheckLivenessCard){
              tvUnderstand.setText(getString(R.string.ekyc_btn_qr_code_scan));
           } else {
              tvUnderstand.setText(getString(R.string.ekyc_capture_front_card));
           }
        } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()){
           stub.setLayoutResource(R.layout.ekyc_guide_passport);
           tvUnderstand.setText(getString(R.string.ekyc_got_it));
        } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()){
           stub.setLayoutResource(R.layout.ekyc_guide_car_card);
           tvUnderstand.setText(getString(R.string.ekyc_got_it));
        }

        // inflate replaces the stub in its parent and returns the inflated guide, which is kept
        // for the next rebuild.
        guideView = stub.inflate();
        TextView tvTitle = guideView.findViewById(R.id.title);
        // Only some guide layouts contain a title view, hence the null check. Only identity and
        // military cards get a title set here.
        if (tvTitle != null){
           if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()){
              tvTitle.setText(R.string.ekyc_guide_cmt);
           } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()){
              tvTitle.setText(R.string.ekyc_guide_cmt_army);
           }
        }
        // With the liveness check off, the chip guide hides the first item and moves the two
        // capture texts into items two and three. The user then sees two numbered capture steps
        // instead of three.
        if(SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD_CHIP.getValue()){
           BasicGuideDrawable itemStep1 = guideView.findViewById(R.id.itemCardChipStep1);
           BasicGuideDrawable itemStep2 = guideView.findViewById(R.id.itemCardChipStep2);
           BasicGuideDrawable itemStep3 = guideView.findViewById(R.id.itemCardChipStep3);
           itemStep1.setFontFamily(R.font.roboto_medium);
           itemStep2.setFontFamily(R.font.roboto_medium);
           itemStep3.setFontFamily(R.font.roboto_medium);
           if (!SdkConfig.isCheckLivenessCard) {
              itemStep1.setVisibility(View.GONE);
              itemStep2.setText(getResources().getString(R.string.ekyc_guide_capture_cmt_step_1));
              itemStep3.setText(getResources().getString(R.string.ekyc_guide_capture_cmt_step_2));
           }
        } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue() ||  SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
           BasicGuideDrawable itemStep1 = guideView.findViewById(R.id.itemCardStep1);
           BasicGuideDrawable itemStep2 = guideView.findViewById(R.id.itemCardStep2);
           itemStep1.setFontFamily(R.font.roboto_medium);
           itemStep2.setFontFamily(R.font.roboto_medium);
        } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()) {
           BasicGuideDrawable itemStep1 = guideView.findViewById(R.id.item_passport);
           itemStep1.setFontFamily(R.font.roboto_medium);
        } else if (SdkConfig.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
           BasicGuideDrawable itemStep1 = guideView.findViewById(R.id.item_driver_car);
           itemStep1.setFontFamily(R.font.roboto_medium);
        }
        // When usedLogoEKYC is false, the logo area is made INVISIBLE, so it still takes its
        // space. When it is true, the area is sized from dp integers, and a custom logo is loaded
        // only when SdkConfig.logo is non-empty.
        if(!requireContext().getResources().getBoolean(R.bool.usedLogoEKYC)) {
           tradeMarkContainer.setVisibility(View.INVISIBLE);
        } else {
           tradeMarkContainer.setVisibility(View.VISIBLE);
           tradeMarkContainer.getLayoutParams().width = DeviceUtils.dpToPx(requireContext().getResources().getInteger(R.integer.widthLogoBrandEKYC));
           tradeMarkContainer.getLayoutParams().height = DeviceUtils.dpToPx(requireContext().getResources().getInteger(R.integer.heightLogoBranchEKYC));
           if (!DeviceUtils.isEmpty(SdkConfig.logo)) {
              DeviceUtils.loadLogo(tradeMarkContainer, getActivity(), SdkConfig.logo);
           }
        }
        // Header style FIRST shows only force exit and SECOND shows only back. Any other value
        // leaves both buttons as the layout defines them.
        if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.FIRST.getValue()) {
           backButton.setVisibility(View.GONE);
           forceExitButton.setVisibility(View.VISIBLE);
        } else if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.SECOND.getValue()) {
           backButton.setVisibility(View.VISIBLE);
           forceExitButton.setVisibility(View.GONE);
        }
        // Keeps the understand button above the inflated guide, which may overlap it.
        understandButton.bringToFront();
    }
    @Override
    public void onPause() {
        super.onPause();
        // videoView is null once onDestroyView has run, so playback is touched only while the view
        // exists.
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
     * Shared by the understand, force exit and back buttons. A click that isDoubleClick reports is
     * dropped before any action, including the log.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isDoubleClick()){
                return;
            }
            if (v.getId() == R.id.btnUnderstand) {
                // In advanced tutorial mode, the first press only swaps step one for step two, and
                // the listener is not called.
                if (SdkConfig.isEnableTutorialCardAdvance){
                    stepOneContainer.setVisibility(View.GONE);
                    stepTwoContainer.setVisibility(View.VISIBLE);
                } else {
                    if (listener != null) {
                        listener.onUnderstand();
                    }
                }
            } else if (v.getId() == R.id.btnForceExit || v.getId() == R.id.btnBack){
                // Back and force exit both go to the activity's back handling, and only when the
                // host is a BaseEkycActivity.
                if (getActivity() != null && getActivity() instanceof BaseEkycActivity) {
                    ((BaseEkycActivity) getActivity()).onBackPressed();
                }
            }
            // Every click that passes the double-click filter is logged, whichever button it came
            // from.
            logClickEvent(v);
        }
    };
}
