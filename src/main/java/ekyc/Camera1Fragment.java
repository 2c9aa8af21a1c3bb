/*
 * Runs camera preview and still capture for the eKYC screens using the deprecated
 * android.hardware.Camera API, drawn into a TextureView. onResume opens the camera once the
 * texture surface exists, either directly or through surfaceTextureListener, and onPause and
 * configuration changes release it. openCamera first goes through the camera permission request
 * and its rationale dialog. takePicture snapshots the preview and stores the crop rows in the
 * static BaseEkycActivity.cropBounds, and sometimes cropParam. It keeps the full and cropped
 * snapshots in fullBitmap and cropBitmap, then fires a shot whose PictureTakenCallback consumes
 * those two bitmaps.
 */
package ekyc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.activity.BaseEkycActivity;
import com.telviren.idg.sdk.utils.SdkConfig;

import util.Constants;

import java.util.List;

@SuppressWarnings("deprecation")
public class Camera1Fragment extends BaseFragment {

    public TextureView textureView;
    /**
     * The open camera, or null when released; openCamera only opens when this is null, and
     * releaseCamera resets it to null.
     */
    public Camera camera;
    /**
     * Facing searched by findCameraId; defaults to the back camera.
     */
    public int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Preview snapshots set by takePicture and read, copied and recycled by PictureTakenCallback;
     * each capture recycles the previous pair before making new ones.
     */
    public Bitmap fullBitmap, cropBitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ekyc_camera, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        textureView = view.findViewById(R.id.texture);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The camera is released before super.onPause so the device is freed whenever the fragment
     * leaves the foreground; onResume opens it again.
     */
    @Override
    public void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // An already available surface fires no availability callback, so the camera is opened
        // here; otherwise surfaceTextureListener opens it when the surface arrives.
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // openCamera only acts when camera is null, so releasing first makes it run its full setup
        // again.
        releaseCamera();
        openCamera();
    }

    /**
     * Requires an opened camera. isPortraitCaptureNewLayout selects the crop band. In that layout
     * the band runs from 0 to 0.7 of the display height, otherwise from 0.19 to 0.58. Both edges
     * are shifted up by half the gap between the display and bitmap heights.
     */
    public void takePicture(final boolean isPortraitCaptureNewLayout) {

        Bitmap originBitmap = textureView.getBitmap();

        // A null or recycled snapshot means there is nothing to capture, so the user gets a toast
        // and no shot is taken.
        if (originBitmap == null || originBitmap.isRecycled()) {
            showToast(getString(R.string.cannot_capture_image));
            return;
        }

        if (fullBitmap != null && !fullBitmap.isRecycled()) {
            fullBitmap.recycle();
        }

        if (cropBitmap != null && !cropBitmap.isRecycled()) {
            cropBitmap.recycle();
        }

        originBitmap = textureView.getBitmap();

        // The display height is read only while the fragment is attached to an activity.
        DisplayMetrics metrics = new DisplayMetrics();
        if (getActivity() != null) {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        int heightDevice = metrics.heightPixels;
        int width = originBitmap.getWidth();
        int height = originBitmap.getHeight();

        // Example: display 2000, bitmap height 1800, so the offset is (2000 - 1800) / 2 = 100. Top
        // is then 0.19 * 2000 - 100 = 280; a negative result is clamped to 0.
        int top = (int) ((isPortraitCaptureNewLayout ? 0f : (0.19f)) * heightDevice - (heightDevice - height) / 2);
        if (top < 0) {
            top = 0;
        }

        // With the same numbers bottom is 0.58 * 2000 - 100 = 1060; in the portrait layout it is
        // 0.7 * 2000 - 100 = 1300. Either is clamped to the bitmap height.
        int bottom = (int) ((isPortraitCaptureNewLayout ? 0.7f : (0.58f)) * heightDevice - (heightDevice - height) / 2);
        if (bottom > height) {
            bottom = height;
        }

        // Order in cropBounds is width, height, top row, bottom row; the crop below reads these
        // slots back.
        BaseEkycActivity.cropBounds[Constants.ZERO] = width;
        BaseEkycActivity.cropBounds[Constants.ONE] = height;

        BaseEkycActivity.cropBounds[Constants.TWO] = top;
        BaseEkycActivity.cropBounds[Constants.THREE] = bottom;

        if (!isPortraitCaptureNewLayout && SdkConfig.isShowRequiredPermissionDecree) {
            // These are the fractions of the bitmap above and below the band, rounded up to two
            // decimals. For top 280, bottom 1060 and height 1800, 0.1556 becomes 0.16 and 0.4111
            // becomes 0.42.
            BaseEkycActivity.cropParam[Constants.ZERO] = Math.ceil((double) top / (double) height * 100.0) / 100.0;
            BaseEkycActivity.cropParam[Constants.ONE] = Math.ceil((1 - (double) bottom / (double) height) * 100) / 100.0;
            Log.d("IDG_Camera1Fragment", BaseEkycActivity.cropParam[Constants.ZERO] + " " + BaseEkycActivity.cropParam[Constants.ONE]);
        }

        // An immutable ARGB_8888 copy of the whole snapshot.
        fullBitmap = originBitmap.copy(Bitmap.Config.ARGB_8888, false);

        // Crops full width, rows top to bottom, using the values just stored in cropBounds.
        cropBitmap = Bitmap.createBitmap(originBitmap, 0, BaseEkycActivity.cropBounds[Constants.TWO], BaseEkycActivity.cropBounds[Constants.ZERO], BaseEkycActivity.cropBounds[Constants.THREE] - BaseEkycActivity.cropBounds[Constants.TWO]);

        // The empty preview callback from openCamera is cleared before the shot.
        // PictureTakenCallback builds its result from fullBitmap and cropBitmap, not from the
        // picture bytes.
        camera.setPreviewCallback(null);
        camera.takePicture(null, null, new PictureTakenCallback(this));
    }

    /**
     * Does nothing while a camera is held. Without camera permission it shows the rationale dialog
     * or requests the permission under code Constants.ONE, which onRequestPermissionsResult
     * matches. In both cases it returns without opening.
     */
    public final void openCamera() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                new Camera1Fragment.PermissionRationaleDialog().show(getChildFragmentManager(), "dialog");
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, Constants.ONE);
            }
            return;
        }

        if (camera == null) {

            int id = findCameraId(cameraFacing);

            // -1 means no camera has the wanted facing; showFatalDialog reports it and nothing is
            // opened.
            if (id == -1) {
                showFatalDialog(getResources().getString(R.string.notice_camera_broken));
                return;
            }
            camera = Camera.open(findCameraId(cameraFacing));
            // Rotates the preview image 90 degrees clockwise.
            camera.setDisplayOrientation(90);
            // The preview is attached only if the surface exists now. stopPreview failures are
            // ignored because no preview may be running yet.
            if (textureView.getSurfaceTexture() != null) {
                try {
                    camera.stopPreview();
                } catch (Exception ignored) {
                }
                try {
                    camera.setPreviewTexture(textureView.getSurfaceTexture());
                    camera.startPreview();
                } catch (Exception e) {
                    Log.d("IDG_Camera1Fragment", "Error starting camera preview: " + e.getMessage());
                }
            }
            Camera.Parameters p = camera.getParameters();
            List<String> focusModes = p.getSupportedFocusModes();
            // Continuous picture focus is set only when the device lists it.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // Picks the largest preview size whose pixel count fits the texture; the strict >
            // keeps the first of equal sizes. Example: a 720x1280 texture holds 921600 pixels.
            // That selects 1280x720 over 640x480, and 1920x1080 is excluded.
            int maxPreviewPixel = textureView.getWidth() * textureView.getHeight();
            int minPreviewPixel = 0;
            Camera.Size previewSize = null;
            List<Camera.Size> sizes = p.getSupportedPreviewSizes();
            for (int i = 0; i < sizes.size(); i++) {
                int pixel = sizes.get(i).width * sizes.get(i).height;
                if (pixel <= maxPreviewPixel && pixel > minPreviewPixel) {
                    minPreviewPixel = pixel;
                    previewSize = sizes.get(i);
                }
            }

            p.setPreviewSize(previewSize.width, previewSize.height);

            // The same largest-that-fits search picks the picture size, here capped at 2073600
            // pixels.
            maxPreviewPixel = 2073600;
            minPreviewPixel = 0;
            Camera.Size pictureSize = null;

            sizes = p.getSupportedPictureSizes();
            for (int i = 0; i < sizes.size(); i++) {
                int pixel = sizes.get(i).width * sizes.get(i).height;
                if (pixel <= maxPreviewPixel && pixel > minPreviewPixel) {
                    minPreviewPixel = pixel;
                    pictureSize = sizes.get(i);
                }
            }

            p.setPictureSize(pictureSize.width, pictureSize.height);
            camera.setParameters(p);

            // The empty callback is replaced by null in takePicture and releaseCamera.
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                }
            });
        }
    }

    /**
     * Opens the camera when the surface is ready and resets the view transform on each size
     * change.
     */
    public final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            Matrix matrix = new Matrix();
            // Maps the view's corners so top-left goes to bottom-left, top-right to top-left,
            // bottom-left to bottom-right and bottom-right to top-right. This turns the image a
            // quarter turn counterclockwise and stretches it to fill the view.
            matrix.setPolyToPoly(
                    new float[]{0, 0, textureView.getWidth(), 0, 0, textureView.getHeight(), textureView.getWidth(), textureView.getHeight()}, 0,
                    new float[]{0, textureView.getHeight(), 0, 0, textureView.getWidth(), textureView.getHeight(), textureView.getWidth(), 0}, 0,
                    4);
            textureView.setTransform(matrix);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself; the camera is
            // released separately in onPause.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Code ONE comes from openCamera and from the rationale dialog. Anything other than
        // exactly one granted result opens MessageDialog, whose OK finishes the activity.
        if (requestCode == Constants.ONE) {
            if (grantResults.length != 1 || grantResults[Constants.ZERO] != PackageManager.PERMISSION_GRANTED) {
                String message = getString(R.string.request_permission);
                MessageDialog dialog = new MessageDialog();
                Bundle bundle = new Bundle();
                bundle.putString("message", message);
                dialog.setArguments(bundle);
                dialog.show(getChildFragmentManager(), "dialog");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns the lowest camera id with the matching facing, or -1 when none matches, including
     * when the device reports no cameras.
     */
    public final int findCameraId(int facing) {
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int id = 0; id < numberOfCameras; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    /**
     * Does nothing when no camera is held. Otherwise it stops the preview, clears the preview
     * callback and releases the camera. Setting camera to null lets the next openCamera open a
     * fresh one.
     */
    public final void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Shows a message dialog that finishes the activity when confirmed.
     */
    public static class MessageDialog extends DialogFragment {

        /**
         * Takes its text from the "message" argument set by onRequestPermissionsResult; OK
         * finishes the activity captured when the dialog was built.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity activity = getActivity();
            return new AlertDialog.Builder(activity)
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    })
                    .create();
        }

    }

    /**
     * Shown through the child fragment manager, as openCamera does, so getParentFragment returns
     * that fragment. OK asks the parent for the camera permission again under code ONE, so the
     * parent's onRequestPermissionsResult handles the outcome. Cancel finishes the parent's
     * activity if it is still attached.
     */
    public static class PermissionRationaleDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Fragment parent = getParentFragment();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.request_permission)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            parent.requestPermissions(new String[]{Manifest.permission.CAMERA}, Constants.ONE);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Activity activity = parent.getActivity();
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    })
                    .create();
        }

    }
}
