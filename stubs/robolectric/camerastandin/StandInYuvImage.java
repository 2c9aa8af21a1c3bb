/*
 * Stand-in for the device camera under Robolectric: YuvImage's JPEG encoder, which is native on a
 * device and does nothing under Robolectric. It encodes NV21 camera frames (full-range BT.601, as
 * cameras write them) through Bitmap's JPEG encoder.
 */
package camerastandin;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class StandInYuvImage {

    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height,
                                                  int[] offsets, int[] strides, int quality,
                                                  OutputStream stream, byte[] tempStorage) {
        if (format != ImageFormat.NV21) {
            return false;
        }
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int luma = yuv[offsets[0] + row * strides[0] + col] & 0xff;
                int chroma = offsets[1] + (row / 2) * strides[1] + (col / 2) * 2;
                int v = (yuv[chroma] & 0xff) - 128;
                int u = (yuv[chroma + 1] & 0xff) - 128;
                int r = CameraStandIn.clamp(luma + ((1436 * v) >> 10));
                int g = CameraStandIn.clamp(luma - ((352 * u + 731 * v) >> 10));
                int b = CameraStandIn.clamp(luma + ((1815 * u) >> 10));
                argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
}
