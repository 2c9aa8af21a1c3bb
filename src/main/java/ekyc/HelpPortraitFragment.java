/*
 * Builds the help screen shown before the basic portrait step. Unlike the card help screen, all
 * setup happens in onCreateView, with one fixed guide layout and no video. It records the step in
 * SdkConfig, inflates the guide into a ViewStub, and applies logo and header bar settings from
 * resources. Pressing understand calls guideListener.onPortraitHelpFinished, which the host must
 * set. Back and force exit go to the activity's onBackPressed.
 */
package ekyc;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.activity.BaseEkycActivity;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.utils.SdkConfig;
import app.face.callback.FinishListener;
import util.DeviceUtils;

public class HelpPortraitFragment extends BaseFragment implements View.OnClickListener {

    public static final int NO_VALUE = 0;
    public LinearLayout understandButton;
    public LinearLayout tradeMarkContainer;
    /**
     * Set by the host. While it is null, pressing understand only logs the click.
     */
    public FinishListener guideListener;
    public ImageView forceExitButton;
    public ImageView backButton;

    public View guideView;
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_help_portrait_basic, container, false);
        // Publishes this step in the shared static config as soon as the view is created.
        SdkConfig.currentStepId = SDKEnum.StepIdEnum.HELP_BASIC.getValue();
        SdkConfig.lastStep = SDKEnum.LastStepEnum.Help_Face_Basic.getValue();

        understandButton = root.findViewById(R.id.btnUnderstand);
        tradeMarkContainer = root.findViewById(R.id.llTradeMarkStop);
        forceExitButton = root.findViewById(R.id.btnForceExit);
        backButton = root.findViewById(R.id.btnBack);
        forceExitButton.setOnClickListener(this);
        understandButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // The guide layout is always the same here, whatever the document type or language.
        int guideLayout = R.layout.ekyc_guide_portrait_basic;
        ViewStub stub = root.findViewById(R.id.layout_guide);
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
            parentGroup.removeView(guideView);
            Context context = parentGroup.getContext();
            // The placeholder keeps the old guide's index, inflated id and layout params, so the
            // guide occupies the same slot.
            ViewStub placeholder = new ViewStub(context);
            placeholder.setInflatedId(inflatedId);
            placeholder.setLayoutParams(layoutParams);
            parentGroup.addView(placeholder, index);
        }
        stub.setLayoutResource(guideLayout);
        // inflate swaps the stub for the guide layout, and the inflated guide is kept for a later
        // rebuild.
        guideView = stub.inflate();
        // Follows the same logo rules as the card help screen: hidden but space-keeping when
        // disabled, otherwise sized from dp integers, with the custom logo loaded only when one is
        // set.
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
        // FIRST shows only force exit and SECOND shows only back. Other values leave the layout's
        // defaults.
        if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.FIRST.getValue()) {
            backButton.setVisibility(View.GONE);
            forceExitButton.setVisibility(View.VISIBLE);
        } else if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.SECOND.getValue()) {
            backButton.setVisibility(View.VISIBLE);
            forceExitButton.setVisibility(View.GONE);
        }
        // Draws the understand button above the inflated guide.
        understandButton.bringToFront();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases view references so the destroyed view hierarchy is not kept alive by the
        // fragment.
        understandButton = null;
        tradeMarkContainer = null;
        guideView = null;
    }

    @Override
    public void onClick(View v) {

        // Only the understand button is filtered for double clicks. Back and force exit act on
        // every click.
        if(v.getId() == R.id.btnUnderstand) {
            if (this.isDoubleClick()){
                return;
            }
            if (guideListener!=null) {
                guideListener.onPortraitHelpFinished();
            }
        } else if (v.getId() == R.id.btnForceExit || v.getId() == R.id.btnBack){
            if (getActivity() != null && getActivity() instanceof BaseEkycActivity) {
                ((BaseEkycActivity) getActivity()).onBackPressed();
            }
        }
        // Each click is logged, except an understand click dropped by the double-click filter.
        logClickEvent(v);
    }
}
