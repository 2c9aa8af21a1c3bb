package ekyc;

import ai.icenter.face3d.native_lib.Utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.face.callback.FrameResultListener;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.activity.BaseEkycActivity;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.utils.SdkConfig;

import recorder.VideoRecorder;
import util.Constants;
import util.FrameProcessor;
import util.ImageStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Camera2 back camera behind the card screens. The preview shows on the layout's TextureView and
 * every frame also goes to a YUV ImageReader, where CardImageAvailableListener checks the card
 * area. Capture takes the newest frame: the full frame and the card area are handed to the card
 * screen on show.
 */
public class CameraFragment extends BaseFragment {

    public String TAG = "IDG_CameraFragment";

    /**
     * Frames larger than 1920x1080 are not needed to read a card and slow each check down.
     */
    public static final int MAX_FRAME_WIDTH = 1920;
    public static final int MAX_FRAME_HEIGHT = 1080;

    /**
     * Card area in the coordinates of the corrected (rotated, cropped) frame. Until the screen
     * reports its scanner through setScannerBounds, it is the whole corrected frame.
     */
    public static Rect cropArea = new Rect();

    public TextureView textureView;
    public CameraManager cameraManager;
    public String cameraId;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public CaptureRequest.Builder requestBuilder;
    public ImageReader previewReader;

    /**
     * Guards cameraDevice and cameraOpening between the UI thread and the camera thread.
     */
    public final Object cameraStateLock = new Object();
    public boolean cameraOpening = false;

    public HandlerThread cameraThread, previewReaderThread, validationThread;
    public Handler cameraHandler, previewReaderHandler, validationHandler;
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Size of the camera frames (landscape, as the sensor gives them).
     */
    public Size frameSize;
    /**
     * Size the preview takes on the screen, in view pixels. The card screens size their layouts
     * from it.
     */
    public Size previewSize;
    /**
     * View pixels per frame pixel, and where the shown preview starts inside the view.
     */
    public float previewScale = 1f;
    public int previewLeft = 0;
    /**
     * The scanner view's bounds on the screen, as the card screen reports them.
     */
    public Rect scannerBounds;

    /**
     * Part of the raw frame that shows on the screen; each frame is cut to it before conversion.
     */
    public Rect cropRect;
    public Bitmap frameBitmap;
    /**
     * Degrees that turn a raw frame upright, and -1 to mirror a front lens.
     */
    public int rotation = 0;
    public int horizontalScale = 1;

    /**
     * 0 while the front of the card is captured, 1 for the back.
     */
    public int cardType = 0;
    public boolean isCapturing = false;
    public long startTime = 0;
    public boolean frontCaptured = false, flipDone = false;
    public boolean isReady = false;

    public GuideCallback guideCallback;
    public FrameResultListener frameResultListener;

    /**
     * The last capture, kept until the screen takes it or clearCapturedResult drops it.
     */
    public Bitmap fullBitmap, cropBitmap;
    /**
     * Corrected frames kept while isHiddenDiplomaIbeta is set; startNextCapture writes them to
     * the OCR video.
     */
    public List<Bitmap> debugBitmaps = Collections.synchronizedList(new ArrayList<Bitmap>());

    public static CameraFragment newInstance() {
        Bundle args = new Bundle();
        CameraFragment fragment = new CameraFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Return the value they stored, so callers can use them inline.
     */
    public static boolean setCapturing(CameraFragment fragment, boolean capturing) {
        fragment.isCapturing = capturing;
        return capturing;
    }

    public static boolean setFrontCaptured(CameraFragment fragment, boolean captured) {
        fragment.frontCaptured = captured;
        return captured;
    }

    public static boolean setFlipDone(CameraFragment fragment, boolean done) {
        fragment.flipDone = done;
        return done;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraThread = new HandlerThread("CameraThread");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        previewReaderThread = new HandlerThread("previewImageReaderThread");
        previewReaderThread.start();
        previewReaderHandler = new Handler(previewReaderThread.getLooper());
        validationThread = new HandlerThread("validationThread");
        validationThread.start();
        validationHandler = new Handler(validationThread.getLooper());
        // The background handler writes the OCR video.
        startBackgroundThread();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ekyc_camera, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textureView = view.findViewById(R.id.texture);
    }

    @Override
    public void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    public void onPause() {
        closeCamera();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quitSafely lets the tasks already due run before each looper stops.
        cameraThread.quitSafely();
        previewReaderThread.quitSafely();
        validationThread.quitSafely();
        stopBackgroundThread();
    }

    /**
     * Opens the camera once the TextureView has its surface. The activities call it again when
     * the camera permission is granted.
     */
    public void startCamera() {
        if (textureView == null) {
            return;
        }
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    public final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture texture, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture texture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture texture) {
        }
    };

    /**
     * Does nothing without the camera permission (the activity asks for it and calls startCamera
     * on a grant), or while a camera is open or opening.
     */
    @SuppressLint("MissingPermission")
    public final void openCamera() {
        if (getActivity() == null || textureView == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        synchronized (cameraStateLock) {
            if (cameraDevice != null || cameraOpening) {
                return;
            }
            cameraOpening = true;
        }
        try {
            cameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
            cameraId = selectCameraId(cameraManager);
            if (cameraId == null) {
                synchronized (cameraStateLock) {
                    cameraOpening = false;
                }
                showFatalDialog(getResources().getString(R.string.notice_camera_broken));
                return;
            }
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // The screens are portrait, so the sensor orientation is the turn that makes a frame
            // upright; a front lens is mirrored as well.
            rotation = sensorOrientation != null ? sensorOrientation : 0;
            horizontalScale = lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT ? -1 : 1;
            frameSize = chooseOutputSize(characteristics);
            computeFrameGeometry();
            cameraManager.openCamera(cameraId, stateCallback, cameraHandler);
        } catch (CameraAccessException e) {
            synchronized (cameraStateLock) {
                cameraOpening = false;
            }
            e.printStackTrace();
        }
    }

    /**
     * The first back camera, else the first camera listed, else null when there is none.
     */
    public final String selectCameraId(CameraManager manager) throws CameraAccessException {
        String[] cameraIdList = manager.getCameraIdList();
        for (String id : cameraIdList) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                return id;
            }
        }
        return cameraIdList.length > 0 ? cameraIdList[0] : null;
    }

    /**
     * The tallest YUV size within 1920x1080; 1280x720 when the camera lists none.
     */
    public final Size chooseOutputSize(CameraCharacteristics characteristics) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        List<Size> collectedSizes = new ArrayList<>();
        if (map != null && map.getOutputSizes(ImageFormat.YUV_420_888) != null) {
            for (Size size : map.getOutputSizes(ImageFormat.YUV_420_888)) {
                if (size.getWidth() <= MAX_FRAME_WIDTH && size.getHeight() <= MAX_FRAME_HEIGHT) {
                    collectedSizes.add(size);
                }
            }
        }
        if (collectedSizes.isEmpty()) {
            return new Size(1280, 720);
        }
        return (Size) Collections.max(collectedSizes, new SizeHeightComparator(this));
    }

    /**
     * The upright frame fills the view's height and is centred; what overflows the view's width
     * is cut off. For a 1080x2340 view and 1920x1080 frames turned 90 degrees: scale 1.219, the
     * frame shows 1316 px wide, so 886 of its 1080 px show and cropRect is (517, 0, 1403, 1080).
     */
    public final void computeFrameGeometry() {
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();
        if (viewWidth == 0 || viewHeight == 0) {
            viewWidth = getResources().getDisplayMetrics().widthPixels;
            viewHeight = getResources().getDisplayMetrics().heightPixels;
        }
        boolean turned = rotation == 90 || rotation == 270;
        int uprightWidth = turned ? frameSize.getHeight() : frameSize.getWidth();
        int uprightHeight = turned ? frameSize.getWidth() : frameSize.getHeight();

        previewScale = (float) viewHeight / uprightHeight;
        int shownWidth = Math.min(viewWidth, Math.round(uprightWidth * previewScale));
        previewSize = new Size(shownWidth, viewHeight);
        previewLeft = (viewWidth - shownWidth) / 2;

        int visibleWidth = Math.min(uprightWidth, Math.round(viewWidth / previewScale));
        int rawWidth = turned ? uprightHeight : visibleWidth;
        int rawHeight = turned ? visibleWidth : uprightHeight;
        int left = (frameSize.getWidth() - rawWidth) / 2;
        int top = (frameSize.getHeight() - rawHeight) / 2;
        Rect newCropRect = new Rect(left, top, left + rawWidth, top + rawHeight);
        // frameBitmap is sized from cropRect, so it is dropped when cropRect changes.
        if (!newCropRect.equals(cropRect)) {
            cropRect = newCropRect;
            frameBitmap = null;
        }
        computeCropArea();

        // The view stretches the upright frame to its own size; this evens the horizontal scale
        // out to previewScale.
        Matrix matrix = new Matrix();
        matrix.setScale(uprightWidth * previewScale / viewWidth, 1f, viewWidth / 2f, viewHeight / 2f);
        textureView.setTransform(matrix);
    }

    /**
     * Maps the scanner bounds from the screen to the corrected frame, kept inside the frame.
     */
    public final void computeCropArea() {
        boolean turned = rotation == 90 || rotation == 270;
        int width = turned ? cropRect.height() : cropRect.width();
        int height = turned ? cropRect.width() : cropRect.height();
        Rect area = new Rect(0, 0, width, height);
        if (scannerBounds != null) {
            int[] location = new int[2];
            textureView.getLocationOnScreen(location);
            Rect mapped = new Rect(
                    Math.round((scannerBounds.left - location[0] - previewLeft) / previewScale),
                    Math.round((scannerBounds.top - location[1]) / previewScale),
                    Math.round((scannerBounds.right - location[0] - previewLeft) / previewScale),
                    Math.round((scannerBounds.bottom - location[1]) / previewScale));
            if (mapped.intersect(area)) {
                area = mapped;
            }
        }
        cropArea = area;
    }

    /**
     * Called by the card screens with the scanner view's place on the screen.
     */
    public void setScannerBounds(int left, int top, int width, int height) {
        scannerBounds = new Rect(left, top, left + width, top + height);
        if (cropRect != null && textureView != null) {
            computeCropArea();
        }
    }

    public final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            synchronized (cameraStateLock) {
                // closeCamera ran while the camera was opening: it is not wanted any more.
                if (!cameraOpening) {
                    camera.close();
                    return;
                }
                cameraOpening = false;
                cameraDevice = camera;
            }
            createPreviewSession();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            releaseDevice(camera);
            Log.w(TAG, "Camera " + cameraId + " has been disconnected");
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            releaseDevice(camera);
            Log.e(TAG, "Camera " + cameraId + " error: " + error);
        }
    };

    public final void releaseDevice(CameraDevice camera) {
        synchronized (cameraStateLock) {
            cameraOpening = false;
            if (cameraDevice == camera) {
                cameraDevice = null;
                captureSession = null;
            }
        }
        camera.close();
    }

    /**
     * One session with the TextureView and the YUV reader; the repeating preview request feeds
     * both.
     */
    public final void createPreviewSession() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            if (texture == null) {
                return;
            }
            texture.setDefaultBufferSize(frameSize.getWidth(), frameSize.getHeight());
            Surface previewSurface = new Surface(texture);

            previewReader = ImageReader.newInstance(frameSize.getWidth(), frameSize.getHeight(), ImageFormat.YUV_420_888, 2);
            // Every frame enters here: the listener converts it and checks the card area.
            previewReader.setOnImageAvailableListener(
                    new CardImageAvailableListener(this, new FrameProcessor(getContext())), previewReaderHandler);

            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(previewSurface);
            requestBuilder.addTarget(previewReader.getSurface());
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, previewReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            synchronized (cameraStateLock) {
                                if (cameraDevice == null) {
                                    session.close();
                                    return;
                                }
                                captureSession = session;
                            }
                            startPreview();
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    isReady = true;
                                    if (guideCallback != null) {
                                        guideCallback.onGuideDone();
                                    }
                                }
                            });
                            mainHandler.post(new CaptureStarter(CameraFragment.this));
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            Log.e(TAG, "Camera " + cameraId + " session configuration failed");
                        }
                    }, cameraHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            // IllegalStateException: the camera was closed while the session was being set up.
            e.printStackTrace();
        }
    }

    /**
     * Starts (again) the repeating preview request of the open session.
     */
    public final void startPreview() {
        if (captureSession == null || requestBuilder == null) {
            return;
        }
        try {
            captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frames are checked from now on; the 45 s window starts here.
     */
    public void startCapture() {
        startTime = System.currentTimeMillis();
        isCapturing = true;
    }

    /**
     * Called from the frame thread once 45 s have passed: the window and the guide start again,
     * and the listener hears TIME_EXCEED so the screen can restart its flow.
     */
    public void restartCapture() {
        startTime = System.currentTimeMillis();
        resetGuide();
        if (frameResultListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (frameResultListener != null) {
                        frameResultListener.onFrameResult(Utils.MESSAGE.TIME_EXCEED, false, cardType);
                    }
                }
            });
        }
    }

    /**
     * Switches the frame checks on (restarting a stopped preview) or off.
     */
    public void setCaptureEnabled(boolean enabled) {
        if (enabled) {
            startPreview();
            startCapture();
        } else {
            isCapturing = false;
        }
    }

    /**
     * Stops the frame checks and the preview; pending checks are dropped.
     */
    public void stopPreview() {
        isCapturing = false;
        if (validationHandler != null) {
            validationHandler.removeCallbacksAndMessages(null);
        }
        if (captureSession != null) {
            try {
                captureSession.stopRepeating();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The card has to be found, and flipped, again.
     */
    public void resetGuide() {
        frontCaptured = false;
        flipDone = false;
    }

    /**
     * Drops the last capture; the screens call it when they reject it.
     */
    public void clearCapturedResult() {
        if (fullBitmap != null && !fullBitmap.isRecycled()) {
            fullBitmap.recycle();
        }
        if (cropBitmap != null && !cropBitmap.isRecycled()) {
            cropBitmap.recycle();
        }
        fullBitmap = null;
        cropBitmap = null;
    }

    /**
     * Takes the picture on the frame thread, so the newest frame is not being written meanwhile.
     */
    public void takePicture() {
        if (previewReaderHandler == null) {
            return;
        }
        previewReaderHandler.post(new Runnable() {
            @Override
            public void run() {
                captureFrame();
            }
        });
    }

    /**
     * The newest frame, corrected, is the full image; cropArea of it is the card. Both go to the
     * card screen on show, on the UI thread.
     */
    public final void captureFrame() {
        if (frameBitmap == null || frameBitmap.isRecycled()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        showToast(getString(R.string.cannot_capture_image));
                    }
                }
            });
            return;
        }
        isCapturing = false;
        clearCapturedResult();

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        matrix.postScale(horizontalScale, 1f);
        fullBitmap = Bitmap.createBitmap(frameBitmap, 0, 0, frameBitmap.getWidth(), frameBitmap.getHeight(), matrix, true);
        Rect area = new Rect(cropArea);
        if (!area.intersect(0, 0, fullBitmap.getWidth(), fullBitmap.getHeight())) {
            area.set(0, 0, fullBitmap.getWidth(), fullBitmap.getHeight());
        }
        cropBitmap = Bitmap.createBitmap(fullBitmap, area.left, area.top, area.width(), area.height());

        if (SdkConfig.isShowRequiredPermissionDecree) {
            // Top and bottom margins of the card as fractions of the frame height, rounded up to
            // two decimals, as the Camera1 path gives them.
            BaseEkycActivity.cropParam[Constants.ZERO] = Math.ceil((double) area.top / (double) fullBitmap.getHeight() * 100.0) / 100.0;
            BaseEkycActivity.cropParam[Constants.ONE] = Math.ceil((1 - (double) area.bottom / (double) fullBitmap.getHeight()) * 100) / 100.0;
        }

        final Bitmap full = fullBitmap;
        final Bitmap crop = cropBitmap;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BaseEkycActivity activity = getBaseActivity();
                if (activity == null) {
                    return;
                }
                if (uiState == SDKEnum.UIFragmentEnum.FRONT.getValue() && activity.frontFragment != null) {
                    activity.frontFragment.setCapturedImages(full, crop);
                } else if (uiState == SDKEnum.UIFragmentEnum.REAR.getValue() && activity.rearFragment != null) {
                    activity.rearFragment.setCapturedImages(full, crop);
                }
            }
        });
    }

    /**
     * Ends the card capture: the frames kept while isHiddenDiplomaIbeta is set are written to the
     * OCR video that the activities return as VIDEO_RECORDING_OCR_PATH.
     */
    public void startNextCapture() {
        isCapturing = false;
        if (debugBitmaps.isEmpty() || handler == null) {
            return;
        }
        final List<Bitmap> frames = new ArrayList<>(debugBitmaps);
        debugBitmaps.clear();
        final String outputPath = ImageStore.getVideoPath(getContext(), "video_ocr.mp4");
        handler.post(new Runnable() {
            @Override
            public void run() {
                VideoRecorder videoRecorder = new VideoRecorder();
                videoRecorder.outputPath = outputPath;
                videoRecorder.width = frames.get(0).getWidth();
                videoRecorder.height = frames.get(0).getHeight();
                videoRecorder.completeListener = new NoOpCallback(CameraFragment.this);
                videoRecorder.start();
                for (int i = 0; i < frames.size(); i++) {
                    // The recorder finishes the file after the frame marked last.
                    if (i == frames.size() - 1) {
                        videoRecorder.state = 2;
                    }
                    videoRecorder.addFrame(frames.get(i));
                }
            }
        });
    }

    /**
     * Stops the checks and closes the session, the camera and the frame reader.
     */
    public void closeCamera() {
        isCapturing = false;
        synchronized (cameraStateLock) {
            // An open still in progress closes its camera as it arrives.
            cameraOpening = false;
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        }
        final ImageReader reader = previewReader;
        previewReader = null;
        if (reader != null) {
            // Closed on the frame thread, after any frame it is handling.
            previewReaderHandler.post(new Runnable() {
                @Override
                public void run() {
                    reader.close();
                }
            });
        }
    }
}
