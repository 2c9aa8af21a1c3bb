/*
 * Drives a two-step face capture screen: a capture step with guides and a capture button, then a
 * preview step that shows the cropped capture with Repeat and Next. One click listener routes
 * every button. Capture either crops a preview frame from the activity's CaptureFragment when
 * Camera2 is supported or asks camera1Fragment to take a picture. setCropImage stores a crop and
 * moves to the preview step, and Next hands the captures to PortraitCallback, either at once or,
 * with OCR recording on, after validating them on the background handler. The capture bitmaps are
 * shared by the UI thread and that handler, so they are read and recycled under the fragment's
 * monitor.
 */
package ekyc;

import ai.icenter.face3d.native_lib.CardConfig;
import ai.icenter.face3d.native_lib.CardWrapper;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.face.callback.CancelListener;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.activity.BaseEkycActivity;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.utils.SdkConfig;

import de.hdodenhof.circleimageview.CircleImageView;

import util.DeviceUtils;

public class PortraitFragment extends BaseFragment {

  /**
   * Both methods may be called from the click thread or from the background handler, depending on
   * SdkConfig.isRecordingOcr.
   */
  public interface PortraitCallback {
    void onCapturesConfirmed(Bitmap full, Bitmap crop);
    void onSupportRequested();
  }

  /**
   * Set from outside and checked for null before each use, so a missing callback silently drops
   * confirm and support events.
   */
  public PortraitCallback callback;
  public CancelListener cameraSwitchListener;
  public Bitmap fullImage;
  public Bitmap cropImage;
  /**
   * Written on the background handler when Next runs with OCR recording on; the previous values
   * are overwritten on each Next.
   */
  public CardWrapper.Result fullResult;
  public CardWrapper.Result cropResult;

  public RelativeLayout cameraResultView;
  public LinearLayout repeatButton;
  public CircleImageView capturedCircleImage;
  public LinearLayout nextButton;
  public TextView repeatText;
  public static final int DEFAULT_INDEX = 0;
  public LinearLayout resultContainer;
  public TextView guideTopText;
  public ImageButton captureButton;
  public ImageView backButton;
  public ImageView forceExitButton;
  public ImageView bottomBackground;
  public ImageView bottomBackgroundPreview;
  public LinearLayout blendedLayout;
  public ImageButton switchCameraButton;
  public TextView guideBottomText;

  public LinearLayout tradeMarkLayout;
  public LinearLayout tradeMarkStopLayout;
  public TextView supportText;

  public LinearLayout guideLayout;

  /**
   * Shared by all seven buttons; after the double-click guard it dispatches on the view id, and a
   * click rejected by that guard returns before logClickEvent, so it is not logged.
   */
  public View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (isDoubleClick()) {
        return;
      }
      int id = v.getId();
      // Force exit and back behave alike here; which of the two buttons is visible is chosen by
      // the solutionEKYCHeaderBar resource.
      if (id == R.id.btnForceExit) {
        if (getActivity() != null && getActivity() instanceof BaseEkycActivity) {
          ((BaseEkycActivity) getActivity()).onBackPressed();
        }
      } else
        if (id == R.id.btnBack) {
        if (getActivity() != null && getActivity() instanceof BaseEkycActivity) {
          ((BaseEkycActivity) getActivity()).onBackPressed();
        }
      } else if (id == R.id.btnCapture) {
        if (getBaseActivity() != null) {
          if (DeviceUtils.isCamera2Supported()) {
            CaptureFragment captureFragment = getBaseActivity().captureFragment;
            // The frame is refreshed before the null or recycled check and refreshed again inside
            // it; the dimensions below come from that second frame.
            captureFragment.updatePreviewBitmap();
            Bitmap previewBitmap = captureFragment.getPreviewBitmap();
            if (previewBitmap != null && !previewBitmap.isRecycled()) {
              captureFragment.updatePreviewBitmap();
              Bitmap frameBitmap = captureFragment.getPreviewBitmap();
              DisplayMetrics metrics = new DisplayMetrics();
              if (captureFragment.getActivity() != null) {
                captureFragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
              }
              int screenHeight = metrics.heightPixels;
              int width = frameBitmap.getWidth();
              int height = frameBitmap.getHeight();
              float screenHeightF = screenHeight;
              // Integer division runs before the float conversion, so an odd difference loses its
              // half pixel. Example: screen 2000, frame 1600 gives offset 200, top -200 clamped to
              // 0, bottom 1200; a frame of 2200 gives offset -100, top 100, bottom 1500.
              float offset = (screenHeight - height) / 2;
              // Crop the frame to the upper 70% of the screen height
              int top = (int) (0.0F * screenHeightF - offset);
              if (top < 0) {
                top = 0;
              }
              int bottom = (int) (screenHeightF * 0.7F - offset);
              if (bottom > height) {
                bottom = height;
              }
              // The crop geometry is written into the activity's static array as width, height,
              // top and bottom, in that order.
              int[] cropBounds = BaseEkycActivity.cropBounds;
              cropBounds[0] = width;
              cropBounds[1] = height;
              cropBounds[2] = top;
              cropBounds[3] = bottom;
              // bottom must be greater than top, or createBitmap throws an
              // IllegalArgumentException.
              captureFragment.croppedBitmap = Bitmap.createBitmap(previewBitmap, 0, top, width, bottom - top);
              // An immutable ARGB_8888 copy, kept apart from the preview bitmap that the capture
              // fragment may refresh.
              captureFragment.capturedBitmap = previewBitmap.copy(Bitmap.Config.ARGB_8888, false);
              // Processing starts here only for captureMode 0; in any other mode this click stores
              // the bitmaps and nothing more.
              if (captureFragment.captureMode == 0) {
                if (captureFragment.deferredProcessing) {
                  captureFragment.processDeferred();
                } else {
                  captureFragment.processCaptured();
                }
              }
            } else {
              captureFragment.showMessage(captureFragment.getString(R.string.cannot_capture_image));
            }
          } else {
            getBaseActivity().camera1Fragment.takePicture(true);
          }
        }
      } else if (id == R.id.btnSwitchCamera) {
        if (cameraSwitchListener != null) {
          cameraSwitchListener.onSwitchCamera();
        }
      } else if (id == R.id.btnRepeat) {
        // Recycles the stored captures before setStep(1) returns to the capture step, which
        // disables Next again.
        recycleBitmaps();
        setStep(1);
      } else if (id == R.id.btnNext) {
        // Disabled at once so a second tap cannot post another validation or call the callback
        // twice; nothing in this handler enables it again.
        nextButton.setEnabled(false);
        if (SdkConfig.isRecordingOcr) {
          // With OCR recording on, validation runs on the background handler. The callback then
          // receives the decoded result images instead of the raw captures. The preview lets go of
          // cropImage first, since the handler recycles it.
          capturedCircleImage.setImageDrawable(null);
          handler.post(new Runnable() {
            @Override
            public void run() {
              CardConfig cardConfig = new CardConfig(false, 0);
              // Repeat recycles the captures on the UI thread, so it waits until they are read
              // and recycled here.
              synchronized (PortraitFragment.this) {
                // Each capture is encoded to bytes and validated with the same config; both
                // results are needed before any callback fires.
                cropResult = CardWrapper.validate(DeviceUtils.toBytes(cropImage), cardConfig);
                fullResult = CardWrapper.validate(DeviceUtils.toBytes(fullImage), cardConfig);
                recycleBitmaps();
              }
              // appSecret is taken from the full result's token only while it is still empty.
              if (DeviceUtils.isEmpty(SdkConfig.appSecret)) {
                if (fullResult != null) {
                  SdkConfig.appSecret = fullResult.getTk();
                }
              }

              // When either result is missing or a decoded image fails the isInvalid check, no
              // callback fires and Next stays disabled.
              if (cropResult != null && fullResult != null) {
                Bitmap cropFace = DeviceUtils.toBitmap(cropResult.getArray());
                Bitmap fullFace = DeviceUtils.toBitmap(fullResult.getArray());
                if (!DeviceUtils.isInvalid(cropFace, fullFace)) {
                  if (callback != null) {
                    callback.onCapturesConfirmed(fullFace, cropFace);
                  }
                }
              }
            }
          });
        } else {
          if (callback != null) {
            // Here the callback receives the fragment's own bitmaps, which the fragment still
            // references and a later Repeat will recycle.
            callback.onCapturesConfirmed(fullImage, cropImage);
          }
        }
      } else if (id == R.id.tvShowDialogSupport) {
        if (getBaseActivity() != null) {
          if (callback != null) {
            callback.onSupportRequested();
          }
        }
      }
      logClickEvent(v);
    }
  };

  /**
   * Step 0 throws a NullPointerException before the lookup; other steps are translated through
   * PortraitStepMap, and any value that maps to neither case falls to the default branch and
   * changes nothing.
   */
  public final void setStep(int step) {
    int[] stepMap = PortraitStepMap.stepMap;
    if (step == 0) {
      throw new NullPointerException();
    }
    switch (stepMap[step - 1]) {
      case 1:
        // Both global step markers are updated before the views, so they reflect this screen even
        // if a view call below fails.
        SdkConfig.currentStepId = SDKEnum.StepIdEnum.PORTRAIT_BASIC_SCREEN.getValue();
        SdkConfig.lastStep = SDKEnum.LastStepEnum.Capture_Face_Basic.getValue();
        // Next stays disabled until setCropImage delivers a frame.
        nextButton.setEnabled(false);

        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.N) {
          guideBottomText.setText(Html.fromHtml(getString(R.string.portrait_guide_bottom_manual), Html.FROM_HTML_MODE_COMPACT));
        } else {
          guideBottomText.setText(Html.fromHtml(getString(R.string.portrait_guide_bottom_manual)));
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
          guideTopText.setText(Html.fromHtml(getString(R.string.ekyc_face_authen), Html.FROM_HTML_MODE_COMPACT));
        } else {
          guideTopText.setText(Html.fromHtml(getString(R.string.ekyc_face_authen)));
        }

        if (sdkInt >= Build.VERSION_CODES.N) {
          supportText.setText(Html.fromHtml(getString(R.string.ekyc_support), Html.FROM_HTML_MODE_COMPACT));
        } else {
          supportText.setText(Html.fromHtml(getString(R.string.ekyc_support)));
        }
        supportText.setVisibility(View.VISIBLE);
        // The header bar resource picks which exit control shows; a value matching neither enum
        // leaves both as they were.
        if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.FIRST.getValue()) {
          forceExitButton.setVisibility(View.VISIBLE);
        } else if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.SECOND.getValue()) {
          backButton.setVisibility(View.VISIBLE);
        }
        blendedLayout.setVisibility(View.VISIBLE);
        guideLayout.setVisibility(View.VISIBLE);
        // The camera switch button appears only when masked-face checking is on.
        if(!SdkConfig.isCheckMaskedFace){
          switchCameraButton.setVisibility(View.GONE);
        }else{
          switchCameraButton.setVisibility(View.VISIBLE);
        }
        captureButton.setVisibility(View.VISIBLE);
        cameraResultView.setVisibility(View.GONE);
        captureButton.setVisibility(View.VISIBLE);
        // The capture step raises screen brightness and the preview step restores it, so the two
        // cases must stay paired.
        raiseBrightness();
        break;
      case 2:
        SdkConfig.currentStepId = SDKEnum.StepIdEnum.PREVIEW_PORTRAIT_BASIC_SCREEN.getValue();
        SdkConfig.lastStep = SDKEnum.LastStepEnum.Preview_Face_Basic.getValue();
        nextButton.setEnabled(true);
        restoreBrightness();
        // The bottom guide is cleared because the preview step shows the Repeat and Next controls
        // instead.
        guideBottomText.setText("");
        switchCameraButton.setVisibility(View.GONE);
        captureButton.setVisibility(View.GONE);
        if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.FIRST.getValue()) {
          forceExitButton.setVisibility(View.GONE);
        } else if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.SECOND.getValue()) {
          backButton.setVisibility(View.GONE);
        }
        blendedLayout.setVisibility(View.GONE);

        supportText.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          repeatText.setText(Html.fromHtml(getString(R.string.ekyc_repeat), Html.FROM_HTML_MODE_COMPACT));
        } else {
          repeatText.setText(Html.fromHtml(getString(R.string.ekyc_repeat)));
        }

        capturedCircleImage.setVisibility(View.VISIBLE);
        cameraResultView.setVisibility(View.VISIBLE);
        break;
      default:
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_ekyc_portrait_basic, container, false);
    // The background thread starts before any click can post validation work to the handler, and
    // onDestroy stops it.
    startBackgroundThread();
    // Marks the portrait screen as the current UI state before the views are wired.
    uiState = SDKEnum.UIFragmentEnum.PORTRAIT.getValue();
    resultContainer = view.findViewById(R.id.result_container);
    blendedLayout = view.findViewById(R.id.blendedLayoutForPortrait);
    guideTopText = view.findViewById(R.id.tvGuideTop);
    forceExitButton = view.findViewById(R.id.btnForceExit);
    backButton = view.findViewById(R.id.btnBack);
    guideBottomText = view.findViewById(R.id.tvGuideBottom);
    captureButton = view.findViewById(R.id.btnCapture);
    captureButton.bringToFront();
    switchCameraButton = view.findViewById(R.id.btnSwitchCamera);

    tradeMarkLayout = view.findViewById(R.id.llTradeMark);
    guideLayout = view.findViewById(R.id.guideLayout);

    cameraResultView = view.findViewById(R.id.viewCameraResult);
    repeatButton = view.findViewById(R.id.btnRepeat);
    capturedCircleImage = view.findViewById(R.id.imgCapturedCircle);
    nextButton = view.findViewById(R.id.btnNext);
    repeatButton.bringToFront();
    nextButton.bringToFront();
    repeatText = view.findViewById(R.id.textRepeat);
    tradeMarkStopLayout = view.findViewById(R.id.llTradeMarkStop);
    supportText = view.findViewById(R.id.tvShowDialogSupport);
    bottomBackground = view.findViewById(R.id.imgBottomBackground);
    bottomBackgroundPreview = view.findViewById(R.id.imgBottomBackgroundPreview);
    // Below API 24 both background images are hidden here, but the texture flag check further down
    // runs later and sets their final visibility.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
      bottomBackground.setVisibility(View.GONE);
      bottomBackgroundPreview.setVisibility(View.GONE);
    }
    if (!getResources().getBoolean(R.bool.usedLogoEKYC)) {
      tradeMarkLayout.setVisibility(View.INVISIBLE);
      tradeMarkStopLayout.setVisibility(View.INVISIBLE);
    } else {
      tradeMarkLayout.setVisibility(View.VISIBLE);
      tradeMarkStopLayout.setVisibility(View.VISIBLE);
      // The logo size comes from integer dp resources converted to pixels; the layout params are
      // changed in place before the first layout pass.
      tradeMarkLayout.getLayoutParams().width = DeviceUtils.dpToPx(requireContext().getResources().getInteger(R.integer.widthLogoBrandEKYC));
      tradeMarkLayout.getLayoutParams().height = DeviceUtils.dpToPx(requireContext().getResources().getInteger(R.integer.heightLogoBranchEKYC));
      tradeMarkStopLayout.getLayoutParams().width = DeviceUtils.dpToPx(requireContext().getResources().getInteger(R.integer.widthLogoBrandEKYC));
      tradeMarkStopLayout.getLayoutParams().height = DeviceUtils.dpToPx(requireContext().getResources().getInteger(R.integer.heightLogoBranchEKYC));
      // The remote logo is loaded only when SdkConfig.logo is set.
      if (!DeviceUtils.isEmpty(SdkConfig.logo)) {
        DeviceUtils.loadLogo(tradeMarkLayout, getActivity(), SdkConfig.logo);
        DeviceUtils.loadLogo(tradeMarkStopLayout, getActivity(), SdkConfig.logo);
      }
    }
    if (!requireContext().getResources().getBoolean(R.bool.usedTexturesUnderBackground)) {
      bottomBackgroundPreview.setVisibility(View.GONE);
      bottomBackground.setVisibility(View.GONE);
    } else {
      bottomBackgroundPreview.setVisibility(View.VISIBLE);
      bottomBackground.setVisibility(View.VISIBLE);
    }
    // Sets the initial exit control from the header bar resource; setStep toggles the same control
    // again for each step.
    if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.FIRST.getValue()) {
      backButton.setVisibility(View.GONE);
      forceExitButton.setVisibility(View.VISIBLE);
    } else if (requireContext().getResources().getInteger(R.integer.solutionEKYCHeaderBar) == SDKEnum.SolutionHeaderBarEnum.SECOND.getValue()) {
      backButton.setVisibility(View.VISIBLE);
      forceExitButton.setVisibility(View.GONE);
    }
    // Runs after every view is found, because the step switch touches most of them; the listeners
    // are attached afterwards.
    setStep(1);
    captureButton.setOnClickListener(clickListener);
    supportText.setOnClickListener(clickListener);
    forceExitButton.setOnClickListener(clickListener);
    backButton.setOnClickListener(clickListener);
    switchCameraButton.setOnClickListener(clickListener);
    nextButton.setOnClickListener(clickListener);
    repeatButton.setOnClickListener(clickListener);
    return view;
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // setStep and the click listener use nextButton and the other cleared views, so neither may
    // run after the view is destroyed.
    tradeMarkLayout = null;
    tradeMarkStopLayout = null;
    nextButton = null;
    switchCameraButton = null;
    blendedLayout = null;
    guideLayout = null;
    repeatButton = null;
    captureButton = null;
    bottomBackground = null;
    bottomBackgroundPreview = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    BaseEkycActivity baseActivity = getBaseActivity();
    if (baseActivity != null) {
      CaptureFragment captureFragment = baseActivity.captureFragment;
      // The result container is resized only on tablets that have a capture fragment.
      if (captureFragment != null && baseActivity.getResources().getBoolean(R.bool.isTablet)) {
        final int margin = DeviceUtils.dpToPx(64);
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (captureFragment.previewSize != null) {
          width = captureFragment.previewSize.getWidth();
        }
        // Without a preview size the container keeps MATCH_PARENT (-1).
        final int realWidth = width < 0 ? width : width - margin;
        if (resultContainer != null) {
          ViewGroup.LayoutParams layoutParams = resultContainer.getLayoutParams();
          layoutParams.width = realWidth;
          resultContainer.setLayoutParams(layoutParams);
        }
      }
    }
  }

  public void setCropImage(Bitmap bitmap) {
    // A null or recycled bitmap is ignored, so the step stays unchanged.
    if (DeviceUtils.isNullOrRecycled(bitmap)) {
      return;
    }
    // The fragment keeps its own immutable copy because the incoming bitmap is recycled at the end
    // of this method; callers must not use it afterwards.
    cropImage = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    // Without an attached activity the copy is still stored, but the screen stays on the capture
    // step.
    if (getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          nextButton.setEnabled(true);
          setStep(2);
          capturedCircleImage.setImageBitmap(cropImage);
        }
      });
    }
    bitmap.recycle();
  }

  /**
   * Synchronized on the fragment, the same monitor the validation runnable holds, so Repeat cannot
   * recycle a capture while it is being encoded. Nulling the fields makes a second call a no-op.
   */
  public final synchronized void recycleBitmaps() {
    if (!DeviceUtils.isNullOrRecycled(fullImage)) {
      fullImage.recycle();
      fullImage = null;
    }

    if (!DeviceUtils.isNullOrRecycled(cropImage)) {
      cropImage.recycle();
      cropImage = null;
    }
  }

  @Override
  public void onDestroy() {
    // The background thread is stopped before the superclass teardown, so no validation runs after
    // that point.
    stopBackgroundThread();
    super.onDestroy();
  }
}
