/*
 * Runs a front-camera face capture in stages: stage 0 (far) and stage 1 (near) each take a still
 * after the native face engine reports FIT on six preview frames in a row, and stage 2 marks the
 * end. When the texture surface becomes available, it sizes the overlay of the host activity's
 * OvalFarFragment. On the next pass of the view's queue it opens the front camera with a 320x240
 * preview, computes the crop rectangles and attaches a FramePreviewCallback. That callback starts
 * TakePictureTask, whose PictureSaveCallback appends file paths to savedPaths and advances
 * captureStage. processCapturedFiles then hands the three paths to resultListener, optionally
 * after the card engine rewrites the images. onStop releases the camera and the face engine, and
 * onStart reopens them.
 */
package app.face.fragment;

import ai.icenter.face3d.native_lib.CardConfig;
import ai.icenter.face3d.native_lib.CardWrapper;
import ai.icenter.face3d.native_lib.Face3DConfig;
import ai.icenter.face3d.native_lib.Face3DWrapper;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.activity.BaseEkycActivity;
import com.telviren.idg.sdk.utils.SdkConfig;
import com.telviren.idg.sdk.view.AutoFitTextureViewV2;

import recorder.Callbacks;
import recorder.VideoRecorder;
import sdk.callback.StatusCallback;
import sdk.callback.TripleResultCallback;
import util.DeviceUtils;
import util.ImageStore;
import util.ScreenSize;
import ekyc.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FaceCaptureFragment extends BaseFragment {
    public static final int DEFAULT_STAGE = 0;
    public String logTag = "Face3D_" + "a";
    /**
     * fitCount counts consecutive FIT verdicts and is reset by FramePreviewCallback after a
     * capture. captureStage is 0 for far, 1 for near and 2 when done, and only PictureSaveCallback
     * advances it, on the UI thread.
     */
    public int fitCount = 0, captureStage = 0;
    public VideoRecorder videoRecorder;
    // preview dimen
    public int viewWidth = 0;
    public int viewHeight = 0;
    /** preview frames kept for the video recording */
    public List<Bitmap> frameBitmaps;
    /**
     * An AutoFitTextureViewV2 for camera preview.
     */
    public AutoFitTextureViewV2 textureView;
    /**
     * The opened camera.
     */
    public Camera camera;
    /**
     * Every preview frame is rotated by rotationDegrees and then mirrored by scaleX, and
     * PictureSaveCallback also derives its still rotation from rotationDegrees.
     */
    public float rotationDegrees = 270f;
    public float scaleX = -1f;
    /**
     * Both listeners may be null; each call site checks before use.
     */
    public StatusCallback stateListener;
    public TripleResultCallback resultListener;
    /**
     * Filled in capture order: 0 = far jpg, 1 = near jpg, 2 = 3D scan; processCapturedFiles
     * depends on this order.
     */
    public List<String> savedPaths;
    /**
     * Set by processCapturedFiles only when SdkConfig.isRecordingOcr is on: frontResult from the
     * near image and backResult from the far one.
     */
    public CardWrapper.Result frontResult, backResult;

    /**
     * All three are in the coordinates of the unrotated 320x240 preview frame and are null until
     * computeGuideRects succeeds.
     */
    public Rect previewRect, faceRect, guideRect;

    public FaceCaptureFragment() {
        // Starts empty; PictureSaveCallback appends to it and processCapturedFiles reads it.
        savedPaths = new ArrayList<>();
    }

    public static FaceCaptureFragment newInstance() {
        Bundle args = new Bundle();
        FaceCaptureFragment fragment = new FaceCaptureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ekyc_camera1_v2, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both native engines are released here; onStop has already deleted the Face3D one, and
        // onStart makes it again on a restart.
        Face3DWrapper.deleteInstance();
        CardWrapper.deleteInstance();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init instance
        Face3DWrapper.createInstance(requireContext(), new Face3DConfig(120));
        CardWrapper.createInstance(requireContext());
        textureView = view.findViewById(R.id.cameraTextureView);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // use the measured size of the root view
                if (viewWidth == 0 || viewHeight == 0) {
                    // Only the first call measures the root view; a restart through onStart reuses
                    // these cached values.
                    viewWidth = view.getMeasuredWidth();
                    viewHeight = view.getMeasuredHeight();
                }
                // re-calculate preview renderer
                ScreenSize.width = viewWidth;
                // The renderer is fixed at 4:3 portrait, so a 1080-wide view gives ScreenSize
                // 1080x1440.
                ScreenSize.height = (int) (ScreenSize.width * (4f / 3f));
                textureView.setAspectRatio(ScreenSize.height, ScreenSize.width);
                // change layout size
                float imRatio = (float) ScreenSize.height / ScreenSize.width;
                float viRatio = (float) viewHeight / viewWidth;
                // A quarter of the height the view has beyond 4:3 goes above the preview, e.g.
                // 1080x2340 gives (2.1667 − 1.3333) × 1080 × 0.25 = 225.
                int topMargin = (int) ((viRatio - imRatio) * viewWidth * 0.25f);
                textureView.setTopMargin(topMargin);
                int middleHeight = ScreenSize.height;
                // The rest goes below, e.g. 2340 - 1440 - 225 = 675; this is negative when the
                // view is shorter than 4:3, so imgTextureBottom is clamped to 0.
                int bottomHeight = viewHeight - middleHeight - topMargin;
                // Assumes the host is a BaseEkycActivity whose ovalFarFragment is set; any failure
                // while sizing the overlay is only printed, and the camera still opens.
                OvalFarFragment overlay = ((BaseEkycActivity) getActivity()).ovalFarFragment;
                try {
                    // Top, middle and bottom bands of the overlay get the same heights as the
                    // margin, the preview and the leftover, so the oval lines up with the preview.
                    LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams) overlay.rlTop.getLayoutParams();
                    topParams.height = topMargin;
                    overlay.rlTop.setLayoutParams(topParams);
                    LinearLayout.LayoutParams previewParams = (LinearLayout.LayoutParams) overlay.rlMiddle.getLayoutParams();
                    previewParams.height = middleHeight;
                    overlay.rlMiddle.setLayoutParams(previewParams);
                    LinearLayout.LayoutParams bottomParams = (LinearLayout.LayoutParams) overlay.rlBottom.getLayoutParams();
                    bottomParams.height = bottomHeight;
                    overlay.rlBottom.setLayoutParams(bottomParams);
                    overlay.imgTextureBottom.getLayoutParams().height = Math.max(bottomHeight, 0);
                    overlay.imgTextureBottom.requestLayout();
                    RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) overlay.imgLogo.getLayoutParams();
                    logoParams.bottomMargin = overlay.getResources().getDimensionPixelSize(R.dimen._44sdp);
                    overlay.imgLogo.setLayoutParams(logoParams);
                    // The cover fades out over three seconds, revealing the preview beneath it.
                    overlay.viewCover.animate().alpha(0.0f).setDuration(3000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // now the layout is sized -> open the camera
                view.post(new Runnable() {
                    // Posted to the view's queue so the camera opens after the layout changes
                    // above have been queued.
                    @Override
                    public void run() {
                        // load camera id
                        int cameraId = -1;
                        // find the index of the camera from which we want to get the frames
                        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                            // Without a camera feature the id stays -1, and the fatal dialog is
                            // shown below.
                            cameraId = -1;
                        } else {
                            // Takes the first front-facing camera; if there is none, cameraId
                            // stays -1.
                            int availableCameras = Camera.getNumberOfCameras();
                            for (int i = 0; i < availableCameras; i++) {
                                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                                Camera.getCameraInfo(i, cameraInfo);
                                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                    cameraId = i;
                                    break;
                                }
                            }
                        }
                        // Open cameraId
                        if (cameraId == -1) {
                            showFatalDialog(getResources().getString(R.string.notice_camera_broken));
                        } else {
                            try {
                                camera = Camera.open(cameraId);
                            } catch (RuntimeException ex) {
                                ex.printStackTrace();
                            }
                        }
                        // create and assign surface
                        if (textureView.getSurfaceTexture() != null) {
                            // On a restart the surface already exists, so any running preview is
                            // stopped before the texture is bound again.
                            try {
                                camera.stopPreview();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            // Rotates the on-screen preview by 90 degrees for the portrait layout;
                            // the frame data itself is rotated in FramePreviewCallback.
                            camera.setDisplayOrientation(90);
                            camera.setPreviewTexture(textureView.getSurfaceTexture());
                            // preview size set
                            Camera.Parameters parameters = camera.getParameters();
                            // computeGuideRects hard-codes a 320x240 frame, so this size and those
                            // rectangles must change together.
                            parameters.setPreviewSize(320, 240);
                            Log.d(logTag, "openCamera() preview size: 320x240");
                            // assign parameters
                            camera.setParameters(parameters);

                            // start video recorder if enable
                            if (SdkConfig.isEnableGotIt) {
                                // Uses the preview size the camera reports after setParameters, so
                                // recorded frames match what the camera delivers.
                                startVideoRecording(parameters.getPreviewSize().width, parameters.getPreviewSize().height);
                            }

                            // compute rectangular faces
                            computeGuideRects();

                            // Attached only after the rectangles are computed, because every frame
                            // is cropped with faceRect or guideRect.
                            camera.setPreviewCallback(new FramePreviewCallback(FaceCaptureFragment.this));
                            camera.startPreview();
                        } catch (Exception e) {
                            // Any failure in this block is only logged, and the preview does not
                            // start.
                            Log.d(logTag, "Error starting camera preview: " + e.getMessage());
                        }
                        if (camera != null) {
                            // picture size set
                            Camera.Parameters parameters = camera.getParameters();
                            // Stills are requested at 1280x720; PictureSaveCallback decodes and
                            // rotates them.
                            parameters.setPictureSize(1280, 720);
                            Log.d(logTag, "openCamera() picture size: 1280x720");
                            camera.setParameters(parameters);
                        }
                    }
                });
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                // Ignored
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                // Ignored
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop released the camera and the face engine. A restart whose texture stayed available
        // hears no onSurfaceTextureAvailable, so both are opened again here.
        if (camera == null && textureView != null && textureView.isAvailable()) {
            Face3DWrapper.createInstance(requireContext(), new Face3DConfig(120));
            // Invokes the listener directly with the current texture, which opens the camera again
            // through the same path as the first start.
            textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(textureView.getSurfaceTexture(),
                    textureView.getWidth(), textureView.getHeight());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // close camera
        if (camera != null) {
            // The preview callback is cleared before release so that FramePreviewCallback receives
            // no frames from a released camera.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            // Setting camera to null is what onStart checks before reopening.
            camera = null;
        }
        // close video writer
        if (SdkConfig.isEnableGotIt && videoRecorder != null) {
            // Released here; startVideoRecording builds a new recorder when the camera opens
            // again.
            videoRecorder.release();
        }
        Face3DWrapper.deleteInstance();
    }

    /**
     * Frames are buffered in frameBitmaps during capture and fed to the recorder after stage 1;
     * completion runs processCapturedFiles.
     */
    public final void startVideoRecording(int width, int height) {
        // A new recorder is made on each camera open, so it is sized to the current preview.
        videoRecorder = new VideoRecorder();
        videoRecorder.outputPath = ImageStore.getVideoPath(getBaseActivity(), "video_face.mp4");
        videoRecorder.height = height;
        videoRecorder.width = width;
        videoRecorder.start();
        // Completion of the recording is one of three ways processCapturedFiles is reached; the
        // others are a TIME_EXCEED verdict and the end of stage 1 without recording.
        videoRecorder.completeListener = new Callbacks.ActionCallback() {
            @Override
            public void onAction() {
                processCapturedFiles(FaceCaptureFragment.this);
            }
        };
        // assign recorder to frames
        frameBitmaps = Collections.synchronizedList(new ArrayList<Bitmap>());
        frameBitmaps.clear();
    }

    /**
     * compute rectangular faces on preview frame and capture frame
     */
    public final void computeGuideRects() {
        // ScreenSize.height is width × 4/3, so for a 1080-wide view imgWidth = 1.3333 × 240 = 320
        // and previewRect is the whole frame (0, 0, 320, 240).
        try {
            // width of the preview frame part that matches the screen ratio
            int imgWidth = (int)(((float) ScreenSize.height / ScreenSize.width) * 240);
            // re-scale the frame to the approximate rectangular of current device
            previewRect = new Rect((320 - imgWidth) / 2, 0, (320 + imgWidth) / 2, 240);
            // face rectangular
            int faceRectWidth = (int) (previewRect.width() * 0.65f);
            int faceRectHeight = (int) (previewRect.height() * 0.58f);
            // guide rectangular
            int guideRectWidth = previewRect.width();
            int guideRectHeight = (int) (previewRect.height() * 0.88f);

            // Both boxes are centred in previewRect: faceRect = (56, 50, 264, 189) and guideRect =
            // (0, 14, 320, 225) in the example above.
            faceRect = new Rect(previewRect.left + (previewRect.width() - faceRectWidth) / 2,
                    previewRect.top + (previewRect.height() - faceRectHeight) / 2,
                    previewRect.left + (previewRect.width() + faceRectWidth) / 2,
                    previewRect.top + (previewRect.height() + faceRectHeight) / 2);

            guideRect = new Rect(previewRect.left + (previewRect.width() - guideRectWidth) / 2,
                    previewRect.top + (previewRect.height() - guideRectHeight) / 2,
                    previewRect.left + (previewRect.width() + guideRectWidth) / 2,
                    previewRect.top + (previewRect.height() + guideRectHeight) / 2);
        } catch (Exception e) {
            // On failure the rectangles keep their earlier values, which are null on the first
            // run.
            e.printStackTrace();
        }
    }

    public final File createOutputFile(String type) {
        // The name depends on the current stage: "far" for stage 0 and "near" for any other.
        String state = captureStage == 0? "far" : "near";
        String fileName = "";
        // shot image
        if (type.equals("jpg")) {
            // So a far shot and a near shot go to different image files.
            fileName = state + "_" + "portrait_preview";
            return new File(ImageStore.getImagePath(getContext(), fileName));
        }
        // scan obj info
        return new File(ImageStore.getFilePath(getContext(), "3DFace_portrait", type));
    }

    /**
     * Static, so the camera and recorder callbacks can call it with the fragment. Without a
     * listener it returns immediately. With fewer than three paths it clears savedPaths and
     * reports three nulls. Otherwise it reports (near, far, scan).
     */
    public static void processCapturedFiles(FaceCaptureFragment fragment) {
        CardConfig cardConfig = new CardConfig(false, 0);

        if (fragment.resultListener == null) {
            return;
        }

        // Fewer than three paths occur when the flow times out before both shots or when the scan
        // file could not be written.
        if (fragment.savedPaths == null || fragment.savedPaths.size() < 3) {
            if (fragment.resultListener != null) {
                if (fragment.savedPaths != null) {
                    fragment.savedPaths.clear();
                }
                fragment.resultListener.onResult(null, null, null);
            }
            return;
        }

        if (fragment.resultListener != null) {
            // The near image (index 1) is validated as the front and the far image (index 0) as
            // the back.
            if (SdkConfig.isRecordingOcr) {
                Bitmap frontBitmap = BitmapFactory.decodeFile(fragment.savedPaths.get(1));
                Bitmap backBitmap = BitmapFactory.decodeFile(fragment.savedPaths.get(0));
                // validate
                fragment.frontResult = CardWrapper.validate(DeviceUtils.toBytes(frontBitmap), cardConfig);
                fragment.backResult = CardWrapper.validate(DeviceUtils.toBytes(backBitmap), cardConfig);
                // update appSecret
                if (DeviceUtils.isEmpty(SdkConfig.appSecret)) {
                    if (fragment.frontResult != null) {
                        SdkConfig.appSecret = fragment.frontResult.getTk();
                    }
                }
                if (fragment.frontResult != null && fragment.backResult != null) {
                    Bitmap frontFace = DeviceUtils.toBitmap(fragment.frontResult.getArray());
                    Bitmap backFace = DeviceUtils.toBitmap(fragment.backResult.getArray());
                    // The files are overwritten in place only when both results exist and
                    // DeviceUtils.isInvalid returns false; otherwise the original shots are
                    // reported.
                    if (!DeviceUtils.isInvalid(frontFace, backFace)) {
                        // store to image store
                        ImageStore.saveBitmap(fragment.getActivity(), fragment.savedPaths.get(1), frontFace);
                        ImageStore.saveBitmap(fragment.getActivity(), fragment.savedPaths.get(0), backFace);
                    }
                }
            }
            // Argument order is near image, far image, scan file, matching the capture order
            // described for savedPaths.
            fragment.resultListener.onResult(fragment.savedPaths.get(1), fragment.savedPaths.get(0), fragment.savedPaths.get(2));
        }
    }
}
