/*
 * Runs a two-shot face capture with Camera2 inside a fragment, using the camera that
 * selectCameraId picks for front facing. When the display surface is created, the view is
 * measured, the overlay layout is sized, a camera and preview size are chosen, and startCamera is
 * posted. startCamera takes cameraLock, and openCamera then builds a 320x240 YUV preview reader, a
 * 1280x720 JPEG reader and a session whose repeating request feeds the screen and the preview
 * reader. Each captureFace call takes one still, saves it rotated, and moves captureStage from far
 * (0) to near (1) to done (2), scheduling the end of capture. processCapturedFiles later reads
 * capturedPaths in that order, can run card validation over the images, and reports the paths
 * through resultListener.
 */
package app.face.fragment;

import ai.icenter.face3d.native_lib.CardConfig;
import ai.icenter.face3d.native_lib.CardWrapper;
import ai.icenter.face3d.native_lib.Face3DConfig;
import ai.icenter.face3d.native_lib.Face3DWrapper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import sdk.callback.TripleResultCallback;
import sdk.callback.StatusCallback;
import sdk.callback.StringCallback;
import util.DeviceUtils;
import util.ExifWriter;
import util.FrameProcessor;
import util.RotationUtils;
import util.ImageStore;
import util.ScreenSize;
import recorder.Callbacks;
import recorder.VideoRecorder;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.activity.BaseEkycActivity;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.utils.SdkConfig;
import com.telviren.idg.sdk.view.AutoFitSurfaceView;
import ekyc.BaseFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The fragment owns the camera device, its session, both image readers and three handler threads
 * from view creation until onDestroy. Helper objects built here, such as ImageAvailableHandler,
 * RestartCallback and the replay tasks, are handed this fragment itself.
 */
@SuppressLint("ValidFragment")
public class CaptureController extends BaseFragment {

    /**
     * startCamera checks these before any open. If one is missing it returns without opening and
     * without any callback.
     */
    public static final String[] REQUIRED_PERMISSIONS = new String[]{Manifest.permission.CAMERA};

    /**
     * Log tag for the camera and capture paths; it evaluates to Face3D_e.
     */
    public String TAG = "Face3D_" + "e";

    /**
     * Its single permit marks an open in progress. startCamera takes it before openCamera, a state
     * callback or an open failure gives it back, and closeCamera waits on it so that a device is
     * not closed while an open is still pending.
     */
    public Semaphore cameraLock = new Semaphore(1);

    /**
     * Id from selectCameraId, set in surfaceCreated and used by startCamera to open the device.
     */
    public String cameraId;
    /**
     * These rectangles are in the 320x240 preview-reader frame, computed in onOpened. previewRect
     * is the part of the frame that matches the screen's 4:3 area, faceRect a centred box 65% wide
     * by 58% high, and guideRect a full-width box 88% high.
     */
    public Rect faceRect, previewRect, guideRect;

    /**
     * Capture step: 0 before the far shot, 1 before the near shot, 2 once both are taken. It names
     * saved files far or near and selects the transition in captureFace.
     */
    public int captureStage = 0;

    /**
     * Set in onOpened and closed in closeCamera, whose catch logs any failure to close it,
     * including when it is still null.
     */
    public CameraDevice cameraDevice;
    /**
     * Set in createPreviewSession's onConfigured. captureFace reads it, so a still can be taken
     * only after the session is configured.
     */
    public CameraCaptureSession captureSession;

    //A Handler for running tasks in the background
    public Handler cameraHandler, imageReaderHandler, previewReaderHandler;

    /**
     * Each thread backs the handler of the same role. cameraThread runs the device, session and
     * capture callbacks, imageReaderThread the JPEG reader listener, and previewReaderThread the
     * preview frame listener. They are started in onViewCreated and quit in onDestroy.
     */
    public HandlerThread cameraThread, imageReaderThread, previewReaderThread;

    /**
     * captureReader receives full JPEG stills, and previewReader the 320x240 YUV frames of the
     * repeating request. Both are closed and replaced on each successful open.
     */
    public ImageReader captureReader, previewReader;

    /**
     * Display surface. Its holder's surfaceCreated callback drives the camera start, and the
     * reference is dropped in onDestroyView.
     */
    public AutoFitSurfaceView surfaceView;

    public CameraManager cameraManager;
    /**
     * Characteristics of the chosen camera, read in surfaceCreated. startCamera and captureFace
     * read orientation and lens facing from it.
     */
    public CameraCharacteristics cameraCharacteristics;
    /**
     * Preview-template builder made in onConfigured. It targets the display and the preview
     * reader, never the JPEG reader.
     */
    public CaptureRequest.Builder requestBuilder = null;

    public StatusCallback stateListener;

    /**
     * Set through setReadyForNextFrame. After the far shot, the stage change in captureFace sets
     * it to true.
     */
    public boolean detectionEnabled = true;

    /**
     * mirrorFactor is -1 for a front lens and 1 otherwise. startCamera sets it together with
     * sensorOrientation, read in degrees from the camera characteristics.
     */
    public float mirrorFactor = 1, sensorOrientation;

    /**
     * Saved file paths in capture order: index 0 is the far JPEG, 1 the near JPEG, and 2 the 3D
     * scan file when it is written. processCapturedFiles relies on this order, and
     * reportEmptyResult clears the list.
     */
    public List<String> capturedPaths = new ArrayList<>();

    /**
     * Receives an empty string when creating or starting the preview session throws something
     * other than CameraAccessException.
     */
    public StringCallback cameraErrorListener;

    /**
     * Gets three paths, or three nulls, from processCapturedFiles and reportEmptyResult. It is
     * nulled in onDestroyView.
     */
    public TripleResultCallback resultListener;

    public int fitCount = 0;

    /**
     * Measured size of the fragment view. surfaceCreated takes it while either value is still 0,
     * so later surface re-creations keep the first measurement.
     */
    public int viewWidth = 0;
    public int viewHeight = 0;

    /**
     * Created in onOpened when isEnableGotIt is set, sized to the preview reader, and released in
     * onDestroy.
     */
    public VideoRecorder videoRecorder;
    /**
     * Synchronized list created together with the recorder. scheduleCaptureEnd replays it when it
     * is not empty, and onDestroy clears it.
     */
    public List<Bitmap> frameBitmaps;
    public Bitmap frameBitmap;
    /**
     * Card validation results from processCapturedFiles: backResult for the far image and
     * frontResult for the near one.
     */
    public CardWrapper.Result frontResult, backResult;

    /**
     * Builds the fragment with an empty argument bundle; no code in this class reads the
     * arguments.
     */
    public static CaptureController newInstance() {
        Bundle args = new Bundle();
        CaptureController fragment = new CaptureController();
        fragment.setArguments(args);
        return fragment;
    }

    public CaptureController() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        // Inflates without attaching, because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_ekyc_camera2_v2, container, false);
    }

    /**
     * Returns the first camera id, in getCameraIdList order, that is backward compatible and faces
     * preferredFacing. With no match, or when listing fails before a match, it falls back to the
     * fixed id "1" for front facing and "0" for any other facing.
     */
    public final String selectCameraId(CameraManager manager, int preferredFacing) {
        List<String> availableCameras = new ArrayList<>();
        try {
            String[] cameraIdList = manager.getCameraIdList();
            if (cameraIdList.length > 0) {
                for (String cameraId : cameraIdList) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                    int[] capabilities = characteristics.get(
                            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                    int cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);

                    if (capabilities != null) {
                        for (int capability : capabilities) {
                            // BACKWARD_COMPATIBLE marks a camera that supports the standard
                            // Camera2 preview and still flow. The break stops after the first hit,
                            // so each id is added at most once.
                            if (capability == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE && cameraFacing == preferredFacing) {
                                availableCameras.add(cameraId);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (CameraAccessException e) {
            // A failure ends the scan but keeps the ids already collected, so a partial list can
            // still supply the result.
            e.printStackTrace();
        }

        if (!availableCameras.isEmpty()) {
            return availableCameras.get(0);
        } else {
            if (preferredFacing == CameraCharacteristics.LENS_FACING_FRONT)
                return "1";
            else
                return "0";
        }
    }

    /**
     * Opens cameraId with its state callbacks delivered on handler. The caller must already hold
     * cameraLock.
     */
    @SuppressLint("MissingPermission")
    public final void openCamera(
            CameraManager manager, final String cameraId, Handler handler
    ) {
        try {
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    // Every open attempt takes cameraLock in startCamera. onOpened,
                    // onDisconnected and onError each release it, so exactly one of them must run
                    // per attempt; an open that throws releases it below.
                    cameraLock.release();
                    cameraDevice = camera;
                    // A reopen after a stop makes new readers, so those of the last open are closed.
                    if (previewReader != null) previewReader.close();
                    if (captureReader != null) captureReader.close();
                    // Preview frames are fixed at 320x240 YUV whatever the display size, and the
                    // rectangles below are measured in this frame.
                    previewReader = ImageReader.newInstance(320, 240, ImageFormat.YUV_420_888, previewMaxImages);
                    if(SdkConfig.isEnableGotIt){
                        // The recorder takes the preview reader's size, so the video is 320x240 as
                        // well.
                        int width = previewReader.getWidth();
                        int height = previewReader.getHeight();
                        videoRecorder = new VideoRecorder();
                        videoRecorder.outputPath = ImageStore.getVideoPath(getBaseActivity(), "video_face.mp4");
                        videoRecorder.height = height;
                        videoRecorder.width = width;
                        videoRecorder.start();
                        videoRecorder.completeListener = new RestartCallback(CaptureController.this);
                        frameBitmaps = Collections.synchronizedList(new ArrayList<Bitmap>());
                        frameBitmaps.clear();
                    }
                    try {
                        int top = 0;
                        // Width of the region of the preview frame whose aspect matches the screen
                        // area. With ScreenSize set in surfaceCreated to 1080 by 1440,
                        // 1440/1080*240 gives 320, so left is 0, right is 320, and previewRect is
                        // the whole 320x240 frame.
                        int previewWidth = (int) ((float) ScreenSize.height / ScreenSize.width * 240.0F);
                        int left = (320 - previewWidth) / 2;
                        int right = (previewWidth + 320) / 2;
                        int bottom = top + 240;
                        previewRect = new Rect(left, top, right, bottom);

                        // The face box is 58% of the height and 65% of the width, centred. For a
                        // 320x240 previewRect that is 208 by 139, giving (56, 50, 264, 189).
                        int faceRectHeight = (int) (previewRect.height() * 0.58F);
                        int faceRectWidth = (int) (previewRect.width() * 0.65F);
                        faceRect = new Rect(
                                previewRect.left + (previewRect.width() - faceRectWidth) / 2,
                                previewRect.top + (previewRect.height() - faceRectHeight) / 2,
                                previewRect.left + (previewRect.width() + faceRectWidth) / 2,
                                previewRect.top + (previewRect.height() + faceRectHeight) / 2);

                        // The guide box spans the full width and 88% of the height. For a 320x240
                        // previewRect that is 211 rows, giving (0, 14, 320, 225).
                        int guideRectHeight = (int) (previewRect.height() * 0.88F);
                        int guideRectWidth = previewRect.width();
                        guideRect = new Rect(
                                previewRect.left + (previewRect.width() - guideRectWidth) / 2,
                                previewRect.top + (previewRect.height() - guideRectHeight) / 2,
                                previewRect.left + (previewRect.width() + guideRectWidth) / 2,
                                previewRect.top + (previewRect.height() + guideRectHeight) / 2);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Each open makes a new FrameProcessor and listener, and preview frames are
                    // delivered on previewReaderThread.
                    FrameProcessor frameProcessor = new FrameProcessor(getContext());
                    previewReader.setOnImageAvailableListener(new ImageAvailableHandler(CaptureController.this, frameProcessor),
                            previewReaderHandler);

                    // JPEG stills are requested at 1280x720, with up to captureMaxImages buffered.
                    // captureFace drains this reader before each still.
                    captureReader = ImageReader.newInstance(CapturedImageWidth, CapturedImageHeight, ImageFormat.JPEG, captureMaxImages);

                    // The session must hold every surface that any request may target. The still
                    // request uses captureReader, and the repeating request uses the other two.
                    List<Surface> surfaces = new ArrayList<>();
                    surfaces.add(surfaceView.getHolder().getSurface());
                    surfaces.add(captureReader.getSurface());
                    surfaces.add(previewReader.getSurface());
                    // If the display surface is already gone, the camera stays open without a
                    // session, and the permit has already been released above.
                    if (!surfaceView.getHolder().getSurface().isValid()) {
                        Log.e(TAG, "surface is closed");
                        return;
                    }
                    createPreviewSession(cameraDevice, surfaces, cameraHandler);
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice device) {
                    // Releases the permit and closes the device. cameraDevice keeps its reference,
                    // and no listener is told.
                    cameraLock.release();
                    device.close();
                    Log.w(TAG, "Camera " + cameraId + " has been disconnected");
                }

                @Override
                public void onError(@NonNull CameraDevice device, int error) {
                    cameraLock.release();
                    device.close();
                    // Maps the Camera2 error code to a label, and any other code keeps Unknown.
                    // The error is only logged, not passed to cameraErrorListener.
                    String errorText = "Unknown";
                    switch (error) {
                        case ERROR_CAMERA_IN_USE:
                            errorText = "Camera in use";
                            break;
                        case ERROR_MAX_CAMERAS_IN_USE:
                            errorText = "Maximum cameras in use";
                            break;
                        case ERROR_CAMERA_DISABLED:
                            errorText = "Device policy";
                            break;
                        case ERROR_CAMERA_DEVICE:
                            errorText = "Fatal (device)";
                            break;
                        case ERROR_CAMERA_SERVICE:
                            errorText = "Fatal (service)";
                            break;
                    }
                    RuntimeException exc = new RuntimeException("Camera " + cameraId
                            + " error: (" + error + ")" + errorText);
                    Log.e(TAG, exc.getMessage(), exc);
                }
            }, handler);
        } catch (CameraAccessException | IllegalArgumentException e) {
            // No state callback runs for an open that throws, so the permit is given back here.
            cameraLock.release();
            e.printStackTrace();
        }
    }

    /**
     * Size requested for the JPEG reader. It is fixed and does not depend on chooseOutputSize.
     */
    private static final int CapturedImageWidth = 1280;
    private static final int CapturedImageHeight = 720;
    /**
     * Buffer counts for the two readers. captureMaxImages also bounds the image queue in
     * captureFace.
     */
    public int captureMaxImages = 3;
    public int previewMaxImages = 2;

    /**
     * Checks the camera permission on the calling thread, then reads the lens data and opens the
     * camera on the main thread. It needs cameraManager, cameraId and cameraCharacteristics, which
     * surfaceCreated sets before posting this call. A missing permission returns without any
     * notice.
     */
    @SuppressLint("MissingPermission")
    public final void startCamera() {
        try {
            boolean isAllGranted = true;
            for (String permission : REQUIRED_PERMISSIONS) {
                if (ActivityCompat.checkSelfPermission(getActivity(), permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                    break;
                }
            }
            if (!isAllGranted) {
                return;
            }
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                                 @Override
                                 public void run() {
                                     try {
                                         // Orientation and mirror factor are refreshed on every
                                         // start, before the open.
                                         sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                                         boolean lensFacingFront = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
                                         mirrorFactor = lensFacingFront ? -1F : 1;

                                         // Waits up to 2.5 seconds for a previous open to finish.
                                         // On timeout, the catch below prints the exception and no
                                         // open is attempted.
                                         if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                                             throw new RuntimeException("Time out waiting to lock camera opening.");
                                         }
                                         openCamera(cameraManager, cameraId, cameraHandler);
                                     } catch (Exception e) {
                                         e.printStackTrace();
                                     }
                                 }
                             }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the native face instance and restarts the three handler threads. It then leaves all
     * camera work to the surface callback, since the session cannot target the display until its
     * surface exists.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Paired with Face3DWrapper.deleteInstance in onDestroy.
        Face3DWrapper.createInstance(this.requireContext(), new Face3DConfig(120));

        // A view made again for the same fragment quits the threads started for the last one.
        if (cameraThread != null) cameraThread.quitSafely();
        if (imageReaderThread != null) imageReaderThread.quitSafely();
        if (previewReaderThread != null) previewReaderThread.quitSafely();
        stopBackgroundThread();
        // The order matters: each handler is built from its thread's looper, which exists only
        // after start().
        cameraThread = new HandlerThread("CameraThread");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        imageReaderThread = new HandlerThread("imageReaderThread");
        imageReaderThread.start();
        imageReaderHandler = new Handler(imageReaderThread.getLooper());
        previewReaderThread = new HandlerThread("previewImageReaderThread");
        previewReaderThread.start();
        previewReaderHandler = new Handler(previewReaderThread.getLooper());

        startBackgroundThread();

        surfaceView = view.findViewById(R.id.cameraSurfaceView);

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.d("Face3D_cameraView", "surfaceDestroyed");
            }

            @Override
            public void surfaceChanged(
                    SurfaceHolder holder, int format, int width, int height
            ) {
                Log.d("Face3D_cameraView", "surfaceChanged");
            }

            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d("Face3D_cameraView", "surfaceCreated");
                if (viewWidth == 0 || viewHeight == 0) {
                    viewWidth = view.getMeasuredWidth();
                    viewHeight = view.getMeasuredHeight();
                }
                // Surface creation triggers the selection of the front camera and its preview
                // size.
                cameraManager = (CameraManager) (getContext().getSystemService(Context.CAMERA_SERVICE));
                cameraId = selectCameraId(cameraManager, CameraCharacteristics.LENS_FACING_FRONT);
                try {
                    cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);

                    // Candidate preview sizes are limited to a short side no larger than the view
                    // width, capped at 1080.
                    int width = Math.min(viewWidth, 1080);
                    Size chosenSize = chooseOutputSize(CaptureController.this, cameraCharacteristics, width);
                    Log.d(TAG, "chosen size: " + chosenSize);
                    surfaceView.setAspectRatio(chosenSize.getWidth(), chosenSize.getHeight());
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                // The middle area is 4:3 of the view width, so a view 1080 wide gives a middle
                // 1440 high.
                ScreenSize.width = viewWidth;
                ScreenSize.height = (int) (4f / 3f * ScreenSize.width);
                // The top margin is a quarter of the height left after the middle area. For a 1080
                // by 2160 view, (2160 - 1440) x 0.25 is about 180, and the bottom band gets the
                // rest, about 540. A view shorter than the middle area makes both negative, and
                // only the texture image height is clamped at 0.
                int topHeight = (int) ((viewHeight / (float) ScreenSize.width
                        - ScreenSize.height / (float) ScreenSize.width) * ScreenSize.width * 0.25F);
                surfaceView.setTopMargin(topHeight);

                int middleHeight = ScreenSize.height;
                int bottomHeight = viewHeight - middleHeight - topHeight;
                // The host activity must be a BaseEkycActivity. Its ovalFarFragment supplies the
                // overlay layouts resized below.
                OvalFarFragment ovalFragment = ((BaseEkycActivity) getActivity()).ovalFarFragment;

                try {
                    LinearLayout.LayoutParams topParam = (LinearLayout.LayoutParams) ovalFragment.rlTop.getLayoutParams();
                    topParam.height = topHeight;
                    ovalFragment.rlTop.setLayoutParams(topParam);
                    LinearLayout.LayoutParams middleParam = (LinearLayout.LayoutParams) ovalFragment.rlMiddle.getLayoutParams();
                    middleParam.height = middleHeight;
                    ovalFragment.rlMiddle.setLayoutParams(middleParam);
                    LinearLayout.LayoutParams bottomParam = (LinearLayout.LayoutParams) ovalFragment.rlBottom.getLayoutParams();
                    bottomParam.height = bottomHeight;
                    ovalFragment.rlBottom.setLayoutParams(bottomParam);

                    ViewGroup.LayoutParams layoutParams = ovalFragment.imgTextureBottom.getLayoutParams();
                    layoutParams.height = Math.max(bottomHeight, 0);
                    ovalFragment.imgTextureBottom.requestLayout();

                    RelativeLayout.LayoutParams logoParam = (RelativeLayout.LayoutParams) ovalFragment.imgLogo.getLayoutParams();
                    logoParam.bottomMargin = ovalFragment.getResources().getDimensionPixelSize(R.dimen._44sdp);
                    ovalFragment.imgLogo.setLayoutParams(logoParam);

                    // Fades the cover over 3 seconds to reveal the preview.
                    ovalFragment.viewCover.animate().alpha(0).setDuration(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted so that startCamera runs after this callback returns, once the size and
                // margin changes have been requested.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        startCamera();
                    }
                });
            }
        });
        // On a landscape tablet the view is centred and 600 dp wide. At 320 dpi that is 600 x 320
        // / 160 = 1200 pixels.
        if (DeviceUtils.isTablet(requireContext()) && DeviceUtils.isLandscape(requireContext())) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParams.width = (int) (600 * ((float) requireContext().getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
            view.setLayoutParams(layoutParams);
            view.requestLayout();
        }
    }

    /**
     * Turns each display-surface size to landscape and keeps those that are exactly 4:3 with a
     * short side no larger than width. With width 1080, 1440x1080 is kept, but 1920x1440 and
     * 1920x1080 are not. No match falls back to 960x720, and several matches are compared with
     * SizeHeightComparator, which is the only use of capture here.
     */
    public static Size chooseOutputSize(CaptureController capture, CameraCharacteristics characteristics, int width) {
        StreamConfigurationMap map =
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] choices = map.getOutputSizes(SurfaceHolder.class);
        List<Size> collectedSizes = new ArrayList<>();
        for (Size size : choices) {
            int sizeWidth = Math.max(size.getWidth(), size.getHeight());
            int sizeHeight = Math.min(size.getWidth(), size.getHeight());
            // Cross-multiplying tests 4:3 without division, so no rounding enters the ratio check.
            if (sizeWidth * 240 == sizeHeight * 320 && sizeHeight <= width) {
                collectedSizes.add(new Size(sizeWidth, sizeHeight));
            }
        }

        Size bestSize;
        if (collectedSizes.size() == 0) {
            bestSize = new Size(960, 720);
        } else if (collectedSizes.size() == 1) {
            bestSize = collectedSizes.get(0);
        } else {
            bestSize = Collections.max(collectedSizes, new SizeHeightComparator(capture));
        }
        return bestSize;
    }

    /**
     * Creates the session over all given surfaces and, once it is configured, starts a repeating
     * preview request. If building or starting the request fails, the session stays idle. Errors
     * other than CameraAccessException are also reported to cameraErrorListener with an empty
     * string.
     */
    public final void createPreviewSession(
            final CameraDevice device, List<Surface> surfaces, Handler handler
    ) {
        try {
            device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    captureSession = session;
                    try {
                        requestBuilder = cameraDevice.createCaptureRequest(
                                CameraDevice.TEMPLATE_PREVIEW);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }catch(Exception e) {
                        e.printStackTrace();
                        if (cameraErrorListener != null) {
                            cameraErrorListener.onText("");
                        }
                    }
                    // captureReader is left out of the repeating request, so JPEG images arrive
                    // only from captureFace.
                    if (requestBuilder != null) {
                        requestBuilder.addTarget(surfaceView.getHolder().getSurface());
                        requestBuilder.addTarget(previewReader.getSurface());
                        try {
                            captureSession.setRepeatingRequest(requestBuilder.build(), null,
                                    cameraHandler);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }catch(Exception e) {
                            e.printStackTrace();
                            if (cameraErrorListener != null) {
                                cameraErrorListener.onText("");
                            }
                        }
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    // A configuration failure is only logged, and captureSession keeps its
                    // previous value.
                    RuntimeException exc = new RuntimeException(
                            "Camera " + device.getId() + " session configuration failed");
                    Log.e(TAG, exc.getMessage(), exc);
                }
            }, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }catch(Exception e) {
            e.printStackTrace();
            if (cameraErrorListener != null) {
                cameraErrorListener.onText("");
            }
        }
    }

    /**
     * Stores the flag and returns it unchanged, so a caller can set it inside an expression.
     */
    public static boolean setReadyForNextFrame(CaptureController capture, boolean ready) {
        capture.detectionEnabled = ready;
        return ready;
    }

    /**
     * Decodes the JPEG bytes of plane 0, transforms them with the matrix RotationUtils builds for
     * rotation, and rewrites them at quality 100 to the file createOutputFile picks for the
     * current stage. It returns null when writing fails, and the caller still closes image.
     */
    public static File saveImage(CaptureController capture, Image image, int rotation) {
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        int length = buffer.remaining();
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
        Matrix matrix = RotationUtils.rotationMatrix(rotation);
        Bitmap newBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix,
                true);
        bm.recycle();
        File file = capture.createOutputFile("jpg");
        try (FileOutputStream output = new FileOutputStream(file)) {
            newBm.compress(Bitmap.CompressFormat.JPEG, 100, output);
            output.flush();
            output.close();
            // The EXIF tag is written only when isAddMetadataImage is set, and only while the
            // fragment is attached to an activity.
            if (SdkConfig.isAddMetadataImage) {
                if (capture.getActivity() != null) {
                    ExifWriter exifWriter = new ExifWriter(capture.getActivity(), file.getAbsoluteFile());
                    // Sets the Make tag and saves it into the file just written.
                    exifWriter.setAttribute("Make", "ExampleMaker");
                    exifWriter.save();
                }
            }
        } catch (IOException e) {
            Log.e(capture.TAG, "Unable to write JPEG image to file", e);
            file = null;
            e.printStackTrace();
        }
        return file;
    }

    /**
     * The calls in this class come from captureFace's stage change, which runs on the UI thread.
     */
    public static void scheduleCaptureEnd(CaptureController capture) {
        // Buffered frames are replayed immediately once at least 150 have collected, otherwise
        // after 500 ms, and the recorder then closes the camera and reports the files. Without
        // frames, that is done after 1500 ms.
        if (SdkConfig.isEnableGotIt && capture.frameBitmaps != null && !capture.frameBitmaps.isEmpty())
            capture.surfaceView.postDelayed(new FrameReplayTask(capture), capture.frameBitmaps.size() >= 150 ? 0 : 500);
        else {
            // Without buffered frames, the task depends only on isEnableGotIt: RestartCaptureTask
            // when it is set, ReinitCaptureTask otherwise.
            if (SdkConfig.isEnableGotIt) {
                capture.handler.postDelayed(new RestartCaptureTask(capture), 1500);
            } else
                capture.handler.postDelayed(new ReinitCaptureTask(capture), 1500);
        }
    }

    /**
     * Stage 0 names files far, and any other stage near. For jpg the name becomes, for example,
     * near_portrait_preview at stage 1. Any other extension ignores the stage and uses
     * 3DFace_portrait with that extension.
     */
    public final File createOutputFile(String imageExtension) {
        String filenameSuffix = this.captureStage == 0 ? "far" : "near";
        if (imageExtension.equals("jpg")) {
            filenameSuffix += "_portrait_preview";
            return new File(ImageStore.getImagePath(getContext(), filenameSuffix));
        } else {
            return new File(ImageStore.getFilePath(getContext(), "3DFace_portrait", imageExtension));
        }
    }

    /**
     * Acquiring and at once releasing the permit waits until any pending open has called back or
     * failed, and only then closes the device.
     */
    public void closeCamera() {
        try {
            cameraLock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();

        } finally {
            cameraLock.release();
        }
        try {
            cameraDevice.close();
        } catch (Throwable exc) {
            Log.e(TAG, "Error closing camera", exc);
        }
    }

    /**
     * Clears the collected paths so that a later run starts empty, then reports three nulls.
     */
    public final void reportEmptyResult() {
        if (capturedPaths != null)
            capturedPaths.clear();
        if (resultListener != null)
            resultListener.onResult(null, null, null);
    }

    /**
     * Takes one JPEG still and blocks the camera thread until its image arrives, then saves it and
     * advances the stage. It needs the open session and the captureReader set up in onOpened.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public final void captureFace() {
        /* Flush images from previous captures */
        while (true) {
            // acquireNextImage returns null once the reader is empty, which ends this drain of
            // stale images.
            Image image = captureReader.acquireNextImage();
            if (image != null) {
                image.close();
                continue;
            } else {
                break;
            }
        }

        // Images that arrive during this capture are queued here. A full queue makes add throw,
        // which the listener catches and prints.
        final ArrayBlockingQueue<Image> imageQueue = new ArrayBlockingQueue<>(captureMaxImages);

        captureReader.setOnImageAvailableListener(
                new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        try {
                            Image image = reader.acquireNextImage();
                            if (image == null) {
                                return;
                            }
                            Log.d(TAG, "Image available in queue: " + image.getTimestamp());
                            imageQueue.add(image);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, imageReaderHandler);

        try {
            final CaptureRequest.Builder captureBuilder = captureSession.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(captureReader.getSurface());
            captureSession.capture(captureBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                               @NonNull TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);

                    // SENSOR_TIMESTAMP identifies the captured frame; on Android Q and later it is
                    // matched against the image timestamps.
                    long resultTimestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
                    Log.d(TAG, "Capture result received: " + resultTimestamp);

                    try {
                        // Dequeue images while timestamps don't match
                        Image image = imageQueue.take();
                        // Below Android Q, or for a DEPTH_JPEG image, the first queued image is
                        // used without matching. take() blocks until an image arrives.
                        while (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                                image.getFormat() != ImageFormat.DEPTH_JPEG &&
                                image.getTimestamp() != resultTimestamp) {
                            Log.d(TAG, "Matching image dequeued: " + image.getTimestamp());
                            image.close();
                            image = imageQueue.take();
                        }

                        // Unset the image reader listener
                        captureReader.setOnImageAvailableListener(null, null);

                        // Clear the queue of images, if there are left
                        while (imageQueue.size() > 0) {
                            imageQueue.take().close();
                        }

                        // The rotation comes from the sensor orientation together with whether the
                        // lens faces front.
                        int lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                        boolean isFront = lensFacing == CameraCharacteristics.LENS_FACING_FRONT;
                        int rotation = RotationUtils.computeRotation((int) sensorOrientation, isFront);

                        File imageFile = saveImage(CaptureController.this, image, rotation);
                        image.close();
                        // A failed save adds no path, which shifts the indexes that
                        // processCapturedFiles reads.
                        if (imageFile != null) {
                            capturedPaths.add(imageFile.getAbsolutePath());
                            Log.d(TAG, "Image saved: " + imageFile.getAbsolutePath());
                        }

                        // After the near shot in FACE_FULL mode, the native 3D scan string is
                        // written to a 3dobj file, which becomes capturedPaths index 2 when the
                        // write succeeds.
                        if(captureStage == 1 && SdkConfig.faceOvalMode == SDKEnum.ModeVersionFaceOval.FACE_FULL.getValue()) {
                            boolean isSaved = false;
                            String saveString = Face3DWrapper.get3DScan(SdkConfig.logBuffer);
                            File resultFile = createOutputFile("3dobj");
                            try (FileWriter writer = new FileWriter(resultFile)) {
                                writer.append(saveString);
                                writer.flush();
                                writer.close();
                                isSaved = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if(isSaved) {
                                capturedPaths.add(resultFile.getAbsolutePath());
                                Log.d(TAG, "3DObject saved: " + resultFile.getAbsolutePath());
                            }
                        }

                        // Stage changes run on the UI thread. 0 becomes 1 after the far shot, and
                        // only in FACE_FAR mode is the end of capture scheduled then. 1 becomes 2
                        // after the near shot, and the end is scheduled. Any other stage does
                        // nothing.
                        getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            switch (captureStage) {
                                                                case 0: {
                                                                    captureStage = 1;
                                                                    if (stateListener != null) {
                                                                        stateListener.onStatus(1);
                                                                    }
                                                                    setReadyForNextFrame(CaptureController.this, true);
                                                                    if(SdkConfig.faceOvalMode == SDKEnum.ModeVersionFaceOval.FACE_FAR.getValue())
                                                                        scheduleCaptureEnd(CaptureController.this);
                                                                    break;
                                                                }
                                                                case 1: {
                                                                    captureStage = 2;
                                                                    if (stateListener != null) {
                                                                        stateListener.onStatus(2);
                                                                    }
                                                                    scheduleCaptureEnd(CaptureController.this);
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                        );
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    Log.d(TAG, "onCaptureFailed");
                }
            }, cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view-scoped bitmap and nulls the listeners, so later callbacks pass their
        // null checks without reporting. The previewReader and surfaceView references are dropped
        // as well.
        if (frameBitmap != null && !frameBitmap.isRecycled()) {
            frameBitmap.recycle();
            frameBitmap = null;
        }
        resultListener = null;
        stateListener = null;
        cameraErrorListener = null;

        previewReader = null;
        surfaceView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears down what onViewCreated and onOpened built: the buffered frames, the recorder, the
        // three threads and the native face instance.
        if (frameBitmaps != null && !frameBitmaps.isEmpty()) {
            frameBitmaps.clear();
        }
        if (SdkConfig.isEnableGotIt && videoRecorder != null) {
            if (videoRecorder != null)
                videoRecorder.release();
        }
        if (cameraThread != null)
            cameraThread.quitSafely();
        if (imageReaderThread != null)
            imageReaderThread.quitSafely();
        if (previewReaderThread != null)
            previewReaderThread.quitSafely();

        stopBackgroundThread();

        Face3DWrapper.deleteInstance();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The camera is closed on every stop. surfaceCreated starts it again when the surface is
        // created anew.
        closeCamera();
    }

    /**
     * Turns capturedPaths into the result. With isRecordingOcr, each image is validated with
     * CardWrapper and the returned image overwrites its file in place. FACE_FAR mode reports path
     * 0 as the second argument; other modes need three paths and report near, far and 3D. Anything
     * short of that reports three nulls, and nothing runs without resultListener.
     */
    public final void processCapturedFiles() {
        CardConfig config = new CardConfig(false, 0);
        if (resultListener != null) {
            if (capturedPaths == null || capturedPaths.size() < 1) {
                reportEmptyResult();
                return;
            }

            if (SdkConfig.isRecordingOcr) {
                if (SdkConfig.faceOvalMode == SDKEnum.ModeVersionFaceOval.FACE_FAR.getValue()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(capturedPaths.get(0));
                    backResult = CardWrapper.validate(DeviceUtils.toBytes(bitmap), config);
                    if (!DeviceUtils.isNullOrRecycled(bitmap))
                        bitmap.recycle();
                    // appSecret is filled from the token only while it is still empty, so the
                    // first result sets it.
                    if (DeviceUtils.isEmpty(SdkConfig.appSecret) && backResult != null) {
                        SdkConfig.appSecret = backResult.getTk();
                    }
                    if (backResult != null) {
                        Bitmap backBitmap = DeviceUtils.toBitmap(backResult.getArray());
                        if (!DeviceUtils.isNullOrRecycled(backBitmap)) {
                            ImageStore.saveBitmap(getActivity(), capturedPaths.get(0), backBitmap);
                            if (!DeviceUtils.isNullOrRecycled(backBitmap))
                                backBitmap.recycle();
                        }
                    }
                } else if (capturedPaths.size() >= 3) {
                    Bitmap frontBitmap = BitmapFactory.decodeFile(capturedPaths.get(1));
                    Bitmap backBitmap = BitmapFactory.decodeFile(capturedPaths.get(0));
                    frontResult = CardWrapper.validate(DeviceUtils.toBytes(frontBitmap), config);
                    backResult = CardWrapper.validate(DeviceUtils.toBytes(backBitmap), config);
                    if (!DeviceUtils.isInvalid(frontBitmap, backBitmap)) {
                        frontBitmap.recycle();
                        backBitmap.recycle();
                    }

                    if (DeviceUtils.isEmpty(SdkConfig.appSecret) && frontResult != null) {
                        SdkConfig.appSecret = frontResult.getTk();
                    }

                    // The validated images are written back only when both results exist.
                    if (frontResult != null && backResult != null) {
                        Bitmap front = DeviceUtils.toBitmap(frontResult.getArray());
                        Bitmap back = DeviceUtils.toBitmap(backResult.getArray());
                        if (!DeviceUtils.isInvalid(front, back)) {
                            ImageStore.saveBitmap(getActivity(), capturedPaths.get(1), front);
                            ImageStore.saveBitmap(getActivity(), capturedPaths.get(0), back);
                            if (!DeviceUtils.isInvalid(front, back)) {
                                front.recycle();
                                back.recycle();
                            }
                        }
                    }
                } else {
                    reportEmptyResult();
                    return;
                }
            }

            // FACE_FAR ends after one shot, so path 0 is the only image reported.
            if (SdkConfig.faceOvalMode == SDKEnum.ModeVersionFaceOval.FACE_FAR.getValue() && resultListener != null) {
                resultListener.onResult(null, capturedPaths.get(0), null);
                return;
            }
            // Three paths are far, near and the 3D file that captureFace adds in FACE_FULL mode.
            if (capturedPaths.size() >= 3 && resultListener != null) {
                resultListener.onResult(capturedPaths.get(1), capturedPaths.get(0), capturedPaths.get(2));
                return;
            }
            reportEmptyResult();
        }
    }
}
