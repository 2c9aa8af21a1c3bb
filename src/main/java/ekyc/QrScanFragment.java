/*
 * QR scanning screen. onCreateView binds the views, records the SDK step, tints the scan animation
 * and sizes the camera framing area. onResume starts the camera with this fragment as result
 * handler, and onPause stops it. handleResult checks the shape of each decoded text, stores a
 * valid one in SdkConfig.challengeCode and opens a status dialog. The scanAllowed flag admits one
 * result at a time: handling a result closes it, and only the dialog button reopens it, calling
 * acceptListener when the code was valid.
 */
package ekyc;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.SimpleColorFilter;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieValueCallback;
import com.google.zxing.Result;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.utils.SdkConfig;
import com.telviren.idg.sdk.view.MyZXingScannerView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import util.DeviceUtils;

public class QrScanFragment extends BaseFragment implements ZXingScannerView.ResultHandler {

    // notified when the user confirms a valid QR result
    public interface QrAcceptListener {
        void onAccepted();
    }

    /**
     * The owner sets this, and onDestroyView clears it, so it must be set again after the view is
     * recreated.
     */
    public QrAcceptListener acceptListener;

    /**
     * Stays false from the moment a result is handled until the dialog's accept button is pressed;
     * results that arrive meanwhile are discarded.
     */
    public boolean scanAllowed = true;
    public String lastResult = "";
    public MyZXingScannerView scannerView;
    public ImageView forceExitButton;
    public ImageView backButton;
    public TextView guideTopText;
    public TextView descriptionText;
    public LinearLayout logoLayout;
    public LottieAnimationView scanAnimation;

    /**
     * Holds only the dialog from the latest showResultDialog call. Both the accept button and
     * onDestroyView dismiss through this field.
     */
    public AlertDialog statusDialog;

    public static QrScanFragment newInstance() {
        Bundle args = new Bundle();
        QrScanFragment fragment = new QrScanFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a dialog that cannot be cancelled, so back does not close it and the accept button is
     * the only way out. When wrongFormat is false it shows the success icon with the raw scanned
     * text; when true, the warning icon and the invalid-code message.
     */
    public final void showResultDialog(boolean wrongFormat) {
        if (this.getBaseActivity() == null) return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this.getBaseActivity(), R.style.EkycAlertDialogCustom);
        View v = LayoutInflater.from(this.getBaseActivity()).inflate(R.layout.dialog_show_alert_qrcode, null);

         TextView btnAccept = v.findViewById(R.id.btnAccept);
         TextView title = v.findViewById(R.id.tvTitle);
         ImageView imgStatus = v.findViewById(R.id.imgStatus);
         TextView content = v.findViewById(R.id.tvContent);

        if (!wrongFormat) {
            imgStatus.setImageResource(R.drawable.ekyc_ic_status_success);
            title.setText(R.string.ekyc_title_content_dialog);
            content.setText(SdkConfig.challengeCode);
        } else {
            imgStatus.setImageResource(R.drawable.ekyc_ic_warning);
            title.setText(R.string.ekyc_notice_from_contest);
            content.setText(R.string.ekyc_qrcode_invalid);
        }

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reopens scanning first. For a valid code it notifies the listener before the
                // dialog is dismissed.
                scanAllowed = true;
                if (!wrongFormat) {
                    if (acceptListener != null)
                        acceptListener.onAccepted();
                }
                if (statusDialog != null)
                    statusDialog.dismiss();

            }
        });
        dialog.setView(v);
        dialog.setCancelable(false);
        statusDialog = dialog.create();
        statusDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        statusDialog.show();
    }

    /**
     * Callback sau khi quét xong mã QR
     */
    @Override
    public void handleResult(Result rawResult) {
        // Stored before the gate check, so lastResult also holds texts that are then ignored.
        lastResult = rawResult.getText();
        if (!scanAllowed) {
            // After each delivered result, ZXingScannerView keeps the preview stopped until
            // resumeCameraPreview is called. That is why even ignored results must resume it.
            scannerView.resumeCameraPreview(this);
            return;
        }
        scanAllowed = false;

        boolean isWrongFormat = true;

        if (!DeviceUtils.isEmpty(lastResult)) {
            String[] strings = lastResult.split("\\|");
            // Valid means exactly seven '|'-separated fields, with field 0 of 12 characters and
            // field 6 of 8, both non-empty and passing DeviceUtils.isNumeric. For example,
            // 123456789012|a|b|c|d|e|12345678 passes. An eighth field fails, and so does a
            // trailing '|', because split drops trailing empty strings and leaves only six parts.
            if (strings != null && strings.length == 7 && !DeviceUtils.isEmpty(strings[0]) && strings[0].length() == 12 && DeviceUtils.isNumeric(strings[0])
                    && !DeviceUtils.isEmpty(strings[6]) && strings[6].length() == 8 && DeviceUtils.isNumeric(strings[6])) {
                isWrongFormat = false;
            }
        }

        // save to temp value for the next steps
        if (!isWrongFormat) {
            SdkConfig.challengeCode = lastResult;

            if (this.scanAnimation != null) {
                scanAnimation.cancelAnimation();
                scanAnimation.clearAnimation();
            }

            // The preview is not resumed for a valid code, so scanning stays halted until
            // startCamera runs on the next onResume.
            showResultDialog(false);

        } else {
            showResultDialog(true);
            // This resumes at once while scanAllowed is still false. Scans taken while the warning
            // is open therefore only reach the early-return branch.
            this.scannerView.resumeCameraPreview(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever the fragment leaves the foreground.
        scannerView.stopCamera();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_ekyc_qr_code, container, false);

        // currentStepId is the prefix of every line that logClickEvent writes, so it is set each
        // time the view is created.
        SdkConfig.currentStepId = SDKEnum.StepIdEnum.QR_SCREEN.getValue();
        SdkConfig.lastStep = SDKEnum.LastStepEnum.Scan_QR.getValue();

        forceExitButton = view.findViewById(R.id.btnForceExit);
        backButton = view.findViewById(R.id.btnBack);
        scannerView = view.findViewById(R.id.viewBarcodeScanner);
        guideTopText = view.findViewById(R.id.tvGuideTop);
        descriptionText = view.findViewById(R.id.tvDescription);
        logoLayout = view.findViewById(R.id.llTradeMark);
        scanAnimation = view.findViewById(R.id.animationScan);
        // The KeyPath "**" matches every layer, so all of the animation is drawn in colorEKYCMain.
        scanAnimation.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER,
                new LottieValueCallback<ColorFilter>(new SimpleColorFilter(ContextCompat.getColor(requireContext(), R.color.colorEKYCMain))));

        final View scannerFrame = view.findViewById(R.id.scanner);

        // Posting delays the read until layout has run; before that, the frame's bounds are still
        // empty.
        scannerFrame.post(new Runnable() {
            @Override
            public void run() {
                final Rect rect = new Rect();
                scannerFrame.getHitRect(rect);

                // Widens the area by 200 px on each side, in parent coordinates; for example, a
                // frame spanning 100 to 500 horizontally becomes -100 to 700.
                rect.left -= 200;
                rect.right += 200;
                rect.top -= 200;
                rect.bottom += 200;
                scannerView.setFramingRect(rect);
            }
        });

        // relocate views
        forceExitButton.bringToFront();
        // bringToFront moves each view to the end of its parent's child order, so these overlays
        // draw above the scanner when they share its parent.
        backButton.bringToFront();
        guideTopText.bringToFront();
        descriptionText.bringToFront();
        logoLayout.bringToFront();
        scanAnimation.bringToFront();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            guideTopText.setText(Html.fromHtml(getString(R.string.str_ccgc), Html.FROM_HTML_MODE_COMPACT));
        else
            guideTopText.setText(Html.fromHtml(getString(R.string.str_ccgc)));

        // add event listener to views
        forceExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().finishWithResult();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().onBackPressed();
            }
        });

        // configuration view
        scannerView.setAutoFocus(true);

        // When usedLogoEKYC is false, the logo is hidden with INVISIBLE, which keeps its space.
        // Otherwise it is sized from two dp integer resources, and SdkConfig.logo is loaded if it
        // is set.
        boolean showBrand = getResources().getBoolean(R.bool.usedLogoEKYC);
        if (!showBrand)
            logoLayout.setVisibility(View.INVISIBLE);
        else {
            logoLayout.setVisibility(View.VISIBLE);
            logoLayout.getLayoutParams().width = DeviceUtils.dpToPx(requireContext().getResources().getInteger(R.integer.widthLogoBrandEKYC));
            logoLayout.getLayoutParams().height = DeviceUtils.dpToPx(requireContext().getResources().getInteger(R.integer.heightLogoBranchEKYC));
            if (!DeviceUtils.isEmpty(SdkConfig.logo))
                DeviceUtils.loadLogo(logoLayout, getActivity(), SdkConfig.logo);
        }
        // This integer picks which header button is shown. Any other value leaves both buttons as
        // the layout declared them.
        if (this.requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.FIRST.getValue()) {
            backButton.setVisibility(View.GONE);
            forceExitButton.setVisibility(View.VISIBLE);
        } else if (this.requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.SECOND.getValue()) {
            backButton.setVisibility(View.VISIBLE);
            forceExitButton.setVisibility(View.GONE);
        }

        // re-adjust layout
        View leftGuideline = view.findViewById(R.id.guide_line_left);
        View rightGuideline = view.findViewById(R.id.guide_line_right);

        // The guidelines frame a horizontal band: 0.3 to 0.7 of the width (40%) on tablets, and
        // 0.2 to 0.8 (60%) on phones.
        float percentLeft = DeviceUtils.isTablet(requireContext()) ? 0.3f : 0.2f;
        ConstraintLayout.LayoutParams leftParams = (ConstraintLayout.LayoutParams) leftGuideline.getLayoutParams();
        leftParams.guidePercent = percentLeft;
        leftGuideline.setLayoutParams(leftParams);

        float percentRight = DeviceUtils.isTablet(requireContext()) ? 0.7f : 0.8f;
        ConstraintLayout.LayoutParams rightParams = (ConstraintLayout.LayoutParams) rightGuideline.getLayoutParams();
        rightParams.guidePercent = percentRight;
        rightGuideline.setLayoutParams(rightParams);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Regist view to QR scanner handler
        scannerView.setResultHandler(this);
        // Registering the handler and reopening the camera on each resume mirrors stopCamera in
        // onPause.
        scannerView.startCamera();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // release listener and view references; a result dialog still showing is closed first
        if (statusDialog != null) statusDialog.dismiss();
        acceptListener = null;
        scannerView = null;
        forceExitButton = null;
        backButton = null;
        guideTopText = null;
        descriptionText = null;
        logoLayout = null;
        scanAnimation = null;
        statusDialog = null;

    }
}
