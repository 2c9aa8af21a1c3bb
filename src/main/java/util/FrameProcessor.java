/*
 * Converts one YUV_420_888 camera frame into ARGB pixels in a caller-supplied bitmap. Each plane
 * is read through its own row and pixel strides, so both planar and interleaved chroma layouts
 * decode correctly. One int buffer is kept between calls and only ever grown, so same-size frames
 * allocate nothing after the first.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Turns a YUV_420_888 camera frame into ARGB pixels: the frame's crop rect is written into a
 * bitmap of the crop rect's size.
 */
public class FrameProcessor {
    private int[] pixels;

    public FrameProcessor(Context context) {
    }

    public void convertToBitmap(Image image, Bitmap output) {
        Rect crop = image.getCropRect();
        // Only the overlap of the crop rect and the bitmap is converted. For example, a 640x480
        // crop into a 320x240 bitmap fills it from the crop's top-left 320x240 pixels.
        int width = Math.min(crop.width(), output.getWidth());
        int height = Math.min(crop.height(), output.getHeight());
        if (pixels == null || pixels.length < width * height) {
            pixels = new int[width * height];
        }
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int yRowStride = planes[0].getRowStride(), yPixelStride = planes[0].getPixelStride();
        int uRowStride = planes[1].getRowStride(), uPixelStride = planes[1].getPixelStride();
        int vRowStride = planes[2].getRowStride(), vPixelStride = planes[2].getPixelStride();
        for (int row = 0; row < height; row++) {
            int y = crop.top + row;
            for (int col = 0; col < width; col++) {
                int x = crop.left + col;
                int luma = yBuffer.get(y * yRowStride + x * yPixelStride) & 0xff;
                // Chroma is subsampled 2x2, so pixel (x, y) reads chroma sample (x/2, y/2).
                // Subtracting 128 centres U and V on zero.
                int u = (uBuffer.get((y / 2) * uRowStride + (x / 2) * uPixelStride) & 0xff) - 128;
                int v = (vBuffer.get((y / 2) * vRowStride + (x / 2) * vPixelStride) & 0xff) - 128;
                // Full-range BT.601, as camera frames are encoded; coefficients scaled by 1024.
                int r = luma + ((1436 * v) >> 10);
                // Worked red value from above: luma 100 and v = +50 give 100 + (71800 >> 10) = 100
                // + 70 = 170, which clamp keeps in 0..255.
                int g = luma - ((352 * u + 731 * v) >> 10);
                int b = luma + ((1815 * u) >> 10);
                pixels[row * width + col] = 0xff000000
                        | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
            }
        }
        // The stride passed is width, matching how the buffer was packed row by row. Bitmap pixels
        // outside width x height keep their old values.
        output.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
