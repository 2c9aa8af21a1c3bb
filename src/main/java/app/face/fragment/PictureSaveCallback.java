/*
 * Saves each still the camera takes and advances the capture stage. The JPEG is decoded, rotated,
 * written at quality 100 to the file for the current stage, optionally given EXIF data, and its
 * path is appended to savedPaths. In the near stage the native 3D scan text is also written and
 * its path appended. On the UI thread, stage 0 restarts the preview and moves to stage 1; stage 1
 * moves to 2 and either feeds the buffered frames to the video recorder or calls
 * processCapturedFiles directly.
 */
package app.face.fragment;

import ai.icenter.face3d.native_lib.Face3DWrapper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;
import android.widget.Toast;

import com.telviren.idg.sdk.utils.SdkConfig;

import util.ExifWriter;
import util.RotationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class PictureSaveCallback implements Camera.PictureCallback {
    public final FaceCaptureFragment fragment;

    public PictureSaveCallback(FaceCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        int rotation = RotationUtils.computeRotation((int) fragment.rotationDegrees, true);
        // decode rotate camera
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, null);
        Matrix matrix = RotationUtils.rotationMatrix(rotation);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The undecoded-orientation bitmap is recycled once its rotated copy exists.
        bitmap.recycle();
        // The file name comes from the current captureStage, so the far and near shots do not
        // overwrite each other.
        File pictureFile = fragment.createOutputFile("jpg");
        try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            // EXIF is written only when isAddMetadataImage is set and the activity is still attached.
            if (SdkConfig.isAddMetadataImage && fragment.getActivity() != null) {
                // write exif if enabled
                ExifWriter exifWriter = new ExifWriter(fragment.getActivity(), pictureFile.getAbsoluteFile());
                exifWriter.setAttribute("Make", "ExampleCorp");
                exifWriter.save();
            }
        } catch (IOException e) {
            Log.e(fragment.logTag, "Unable to write JPEG image to file", e);
            e.printStackTrace();
            // A null file marks the failed write, so no path is added and the retry toast below is
            // shown.
            pictureFile = null;
        }
        if (pictureFile != null) {
            // At stage 0 this becomes index 0 and at stage 1 index 1, with the scan at index 2,
            // only if each earlier write succeeded.
            fragment.savedPaths.add(pictureFile.getAbsolutePath());
            Log.d(fragment.logTag, "Image saved: " + pictureFile.getAbsolutePath());
            // write scan info if state is NEAR
            if (fragment.captureStage == 1) {
                // The scan is taken only after the near shot, so at most one scan file is written
                // per flow.
                String scanString = Face3DWrapper.get3DScan(SdkConfig.logBuffer);
                File scanFile = fragment.createOutputFile("3dobj");
                boolean isDumped = false;
                try (FileWriter fileWriter = new FileWriter(scanFile)) {
                    fileWriter.append(scanString);
                    fileWriter.flush();
                    fileWriter.close();
                    isDumped = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The scan path is added only after a successful write; otherwise
                // processCapturedFiles sees fewer than three paths and reports nulls.
                if (isDumped) {
                    fragment.savedPaths.add(scanFile.getAbsolutePath());
                    Log.d(fragment.logTag, "3DObject saved: " + scanFile.getAbsolutePath());
                }
            }

            if (fragment.getActivity() != null) {
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (fragment.captureStage) {
                            case 0:
                                // The camera stops its preview when it takes a picture, so the
                                // preview is restarted for the near stage.
                                fragment.camera.startPreview();
                                fragment.captureStage = 1;
                                if (fragment.stateListener != null) {
                                    fragment.stateListener.onStatus(fragment.captureStage);
                                }
                                break;
                            case 1:
                                fragment.captureStage = 2;
                                if (fragment.stateListener != null) {
                                    fragment.stateListener.onStatus(fragment.captureStage);
                                }
                                // record captured images as GotItMovie if enabled
                                if (SdkConfig.isEnableGotIt) {
                                    // Feeds the buffered frames in order and sets recorder state 2
                                    // just before the last one; the completion listener set in
                                    // startVideoRecording then calls processCapturedFiles.
                                    for (int index = 0; index < fragment.frameBitmaps.size(); index++) {
                                        if (index == fragment.frameBitmaps.size() - 1) {
                                            fragment.videoRecorder.state = 2;
                                        }
                                        fragment.videoRecorder.addFrame(fragment.frameBitmaps.get(index));
                                    }
                                } else {
                                    // Without recording, the results go out as soon as the near
                                    // shot is saved.
                                    FaceCaptureFragment.processCapturedFiles(fragment);
                                }
                                break;
                        }
                    }
                });
            }
        } else {
            // On a failed save the stage is not advanced and savedPaths is unchanged.
            Toast.makeText(fragment.getContext(), "Please try again!", Toast.LENGTH_SHORT).show();
        }
    }
}
