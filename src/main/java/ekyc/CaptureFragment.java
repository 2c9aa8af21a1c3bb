package ekyc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.activity.BaseEkycActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Camera2 preview of the STANDARD face step on a TextureView, front camera first. Like
 * Camera1Fragment, a capture copies the preview frame: PortraitFragment takes it with
 * updatePreviewBitmap, crops it, and processCaptured hands both bitmaps to the portrait screen.
 */
public class CaptureFragment extends BaseFragment {

    public TextureView textureView;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public int lensFacing = CameraCharacteristics.LENS_FACING_FRONT;
    /**
     * The camera output size the preview runs at, chosen in openCamera.
     */
    public Size previewSize;
    /**
     * The frame last taken from the preview by updatePreviewBitmap.
     */
    public Bitmap previewBitmap;
    /**
     * Set by PortraitFragment from the preview frame: the whole frame and its cropped band.
     */
    public Bitmap capturedBitmap, croppedBitmap;
    /**
     * 0 while captures go to the portrait screen, the only mode this fragment has.
     */
    public int captureMode = 0;
    /**
     * When set, a capture is handed over on the background thread instead of the caller's.
     */
    public boolean deferredProcessing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ekyc_camera, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        textureView = view.findViewById(R.id.texture);
    }

    @Override
    public void onResume() {
        super.onResume();
        startBackgroundThread();
        // A texture that is already available will not fire onSurfaceTextureAvailable again, so
        // the camera is opened directly here.
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    /**
     * Without camera permission it does nothing: the activity asks for it, and onResume opens the
     * camera once it is granted.
     */
    @SuppressLint("MissingPermission")
    public final void openCamera() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        CameraManager manager = (CameraManager) requireContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = findCameraId(manager, lensFacing);
            if (cameraId == null) {
                showFatalDialog(getResources().getString(R.string.notice_camera_broken));
                return;
            }
            StreamConfigurationMap map = manager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            previewSize = choosePreviewSize(map.getOutputSizes(SurfaceTexture.class));
            manager.openCamera(cameraId, stateCallback, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first camera id with the given facing, or null.
     */
    public final String findCameraId(CameraManager manager, int facing) throws CameraAccessException {
        for (String id : manager.getCameraIdList()) {
            Integer cameraFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (cameraFacing != null && cameraFacing == facing) {
                return id;
            }
        }
        return null;
    }

    /**
     * Widest first, the first size with no more pixels than the view wins; the smallest size when
     * none fits.
     */
    public final Size choosePreviewSize(Size[] choices) {
        List<Size> sizes = new ArrayList<>(Arrays.asList(choices));
        Collections.sort(sizes, new SizeWidthComparator(this));
        int maxPreviewPixel = textureView.getWidth() * textureView.getHeight();
        for (Size size : sizes) {
            if (size.getWidth() * size.getHeight() <= maxPreviewPixel) {
                return size;
            }
        }
        return sizes.get(sizes.size() - 1);
    }

    public final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            cameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
            Log.e("IDG_CaptureFragment", "Camera " + camera.getId() + " error: " + error);
        }
    };

    /**
     * Runs a repeating preview request on the texture. Nothing starts while the texture or the
     * camera is missing.
     */
    public final void startPreview() {
        SurfaceTexture texture = textureView.getSurfaceTexture();
        if (texture == null || cameraDevice == null) {
            return;
        }
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        Surface surface = new Surface(texture);
        try {
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            cameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // The camera may have been closed while the session was being configured.
                    if (cameraDevice == null) {
                        return;
                    }
                    captureSession = session;
                    try {
                        session.setRepeatingRequest(builder.build(), null, handler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    Log.e("IDG_CaptureFragment", "Camera session configuration failed");
                }
            }, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public final void closeCamera() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    /**
     * Flips between the front and back camera and reopens the preview.
     */
    public void switchCamera() {
        lensFacing = lensFacing == CameraCharacteristics.LENS_FACING_FRONT
                ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
        closeCamera();
        openCamera();
    }

    /**
     * Where the picture enters: a copy of what the preview shows now, or null while it shows
     * nothing. The frame taken before is left to its holders, as they may still be cropping it.
     */
    public void updatePreviewBitmap() {
        previewBitmap = textureView.getBitmap();
    }

    public Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    /**
     * Hands the capture to the portrait screen: the band as its crop image and the whole frame as
     * its full image.
     */
    public void processCaptured() {
        BaseEkycActivity activity = getBaseActivity();
        if (activity == null || activity.portraitFragment == null) {
            return;
        }
        activity.portraitFragment.setCropImage(croppedBitmap);
        activity.portraitFragment.fullImage = capturedBitmap;
    }

    public void processDeferred() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                processCaptured();
            }
        });
    }

    public void showMessage(String message) {
        showToast(message);
    }

    public final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };
}
