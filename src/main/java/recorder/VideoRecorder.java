/*
 * Turns bitmaps into an H.264 MP4 file. start opens a MediaMuxer, and the first frame sets the
 * video size and starts a MediaCodec encoder. Each frame is converted from ARGB to YUV 4:2:0 and
 * queued with a timestamp taken from the frame count. drain moves encoded output into the muxer,
 * adding the track only once the encoder reports its output format. The public methods are
 * synchronized, so frames arriving from several threads are encoded one at a time.
 */
package recorder;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes the frames it is given to an H.264 MP4 at outputPath with MediaCodec and MediaMuxer.
 * start() opens the file; each addFrame encodes one frame on the caller's thread. The frame added
 * while state is 2 is the last one: the video is finished and completeListener is called. If the
 * device cannot encode, frames are dropped but completeListener is still called after the last
 * one.
 */
public class VideoRecorder {
    private static final String TAG = "VideoRecorder";
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Timestamps step by 1000000 / 15 = 66666 microseconds, so the fourth frame (frameCount 3) is
     * stamped 200000.
     */
    private static final int FRAME_RATE = 15;
    /**
     * Each buffer wait lasts 10 ms, so drain's limit of 100 idle waits comes to about a second.
     */
    private static final long TIMEOUT_US = 10000;

    public String outputPath;
    public int width;
    public int height;
    /** 1 while recording; set to 2 by the caller before the last frame; 3 once finished. */
    public int state;
    public Callbacks.ActionCallback completeListener;

    private MediaMuxer muxer;
    private MediaCodec encoder;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Stays -1 until drain receives the output format, and release sets it back to -1.
     */
    private int track = -1;
    /**
     * MediaMuxer.stop throws if the muxer was never started, so release checks this flag first.
     */
    private boolean muxing;
    private int videoWidth, videoHeight;
    /**
     * Only frames that were actually queued are counted, so a dropped frame leaves no gap in the
     * timestamps.
     */
    private long frameCount;

    public synchronized void start() {
        // Set even when the muxer cannot be opened, so a later state of 2 still leads to finish
        // and the listener.
        state = 1;
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "Unable to open " + outputPath + ": " + e.getMessage());
            muxer = null;
        }
    }

    public synchronized void addFrame(Bitmap frame) {
        boolean last = state == 2;
        if (muxer != null && frame != null && !frame.isRecycled()) {
            try {
                if (encoder == null) {
                    // Created lazily because the video size depends on the first frame.
                    startEncoder(frame);
                }
                encodeFrame(frame);
                drain(false);
            } catch (IOException | RuntimeException e) {
                // Encoding stops here; the remaining frames are dropped.
                Log.d(TAG, "Encoding failed: " + e.getMessage());
                // This nulls the muxer, so later frames skip encoding, but the last frame still
                // reaches finish.
                release();
            }
        }
        if (last) {
            finish();
        }
    }

    /** Stops encoding and closes the file without calling completeListener. */
    public synchronized void release() {
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (RuntimeException ignored) {
            }
            encoder.release();
            encoder = null;
        }
        if (muxer != null) {
            try {
                // If no output format ever arrived, the muxer was never started and is only
                // released.
                if (muxing) muxer.stop();
            } catch (RuntimeException e) {
                Log.d(TAG, "Unable to finish " + outputPath + ": " + e.getMessage());
            }
            muxer.release();
            muxer = null;
        }
        muxing = false;
        track = -1;
    }

    private void finish() {
        if (encoder != null) {
            try {
                // End of stream is sent as an empty input buffer. If no buffer frees up within 10
                // ms, none is sent and drain waits out its idle limit instead.
                int index = encoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    encoder.queueInputBuffer(index, 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                drain(true);
            } catch (RuntimeException e) {
                Log.d(TAG, "Unable to end the video: " + e.getMessage());
            }
        }
        release();
        // The listener runs on the thread that called addFrame, while the recorder's lock is still
        // held.
        state = 3;
        if (completeListener != null) {
            completeListener.onAction();
        }
    }

    /** The video takes width x height, turned to the first frame's orientation, even-sized. */
    private void startEncoder(Bitmap frame) throws IOException {
        // A width or height of 0 or less takes that dimension from the frame.
        int w = width > 0 ? width : frame.getWidth();
        int h = height > 0 ? height : frame.getHeight();
        // The sizes are swapped only when the frame's orientation differs: width 1280 and height
        // 720 with a 720x1280 first frame gives 720x1280. A square frame never causes a swap.
        if ((frame.getWidth() > frame.getHeight()) != (w > h) && frame.getWidth() != frame.getHeight()) {
            int swap = w;
            w = h;
            h = swap;
        }
        // Clearing the low bit makes each side even (721 becomes 720), since 4:2:0 chroma halves
        // both sides.
        videoWidth = w & ~1;
        videoHeight = h & ~1;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, videoWidth, videoHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        // Four bits per pixel: 720x1280 gives 3686400 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, videoWidth * videoHeight * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
    }

    private void encodeFrame(Bitmap frame) {
        int index = encoder.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            // No free input buffer: collect output, then try once more before dropping the frame.
            drain(false);
            index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) return;
        }
        // Frames of another size are scaled to the video size. The scaled copy is recycled once
        // its pixels are read, and the caller's frame is left untouched.
        Bitmap scaled = frame.getWidth() == videoWidth && frame.getHeight() == videoHeight
                ? frame : Bitmap.createScaledBitmap(frame, videoWidth, videoHeight, true);
        int[] argb = new int[videoWidth * videoHeight];
        scaled.getPixels(argb, 0, videoWidth, 0, 0, videoWidth, videoHeight);
        if (scaled != frame) scaled.recycle();
        // A full luma plane plus two quarter-size chroma planes: 720x1280 gives 921600 + 460800 =
        // 1382400 bytes.
        int size = videoWidth * videoHeight * 3 / 2;
        Image image = encoder.getInputImage(index);
        if (image != null) {
            writeYuv(argb, image.getPlanes());
        } else {
            // Without an Image view of the buffer, the frame goes in as planar YUV 4:2:0.
            ByteBuffer buffer = encoder.getInputBuffer(index);
            if (buffer == null || buffer.capacity() < size) {
                throw new IllegalStateException("encoder input buffer smaller than a frame");
            }
            writeI420(argb, buffer);
        }
        // The timestamp is taken before the increment, so the first frame is stamped 0.
        encoder.queueInputBuffer(index, 0, size, presentationTimeUs(), 0);
        frameCount++;
    }

    private long presentationTimeUs() {
        return frameCount * 1000000L / FRAME_RATE;
    }

    /** Moves encoded output to the muxer; at the end of the video, waits for end of stream. */
    private void drain(boolean endOfStream) {
        int idle = 0;
        while (true) {
            // During frames this polls without waiting. At the end it waits 10 ms on each try.
            int index = encoder.dequeueOutputBuffer(bufferInfo, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Waits at most about a second for the end of the stream.
                if (!endOfStream || ++idle > 100) return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (!muxing) {
                    // The muxer needs its track before start, and muxing keeps this from running
                    // twice.
                    track = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    muxing = true;
                }
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                // Codec config data already travels in the output format, so zeroing its size
                // keeps it out of the samples.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }
                // Output that arrives before the muxer has started is dropped.
                if (data != null && bufferInfo.size > 0 && muxing) {
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(track, data, bufferInfo);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    private void writeYuv(int[] argb, Image.Plane[] planes) {
        for (int row = 0; row < videoHeight; row++) {
            for (int col = 0; col < videoWidth; col++) {
                int color = argb[row * videoWidth + col];
                int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
                // Row and pixel strides let the same loop fill both planar and semi-planar buffer
                // layouts.
                planes[0].getBuffer().put(row * planes[0].getRowStride() + col * planes[0].getPixelStride(), luma(r, g, b));
                // Each 2x2 block gets one chroma sample, taken from its top-left pixel.
                if ((row & 1) == 0 && (col & 1) == 0) {
                    int u = (row / 2) * planes[1].getRowStride() + (col / 2) * planes[1].getPixelStride();
                    int v = (row / 2) * planes[2].getRowStride() + (col / 2) * planes[2].getPixelStride();
                    planes[1].getBuffer().put(u, chromaU(r, g, b));
                    planes[2].getBuffer().put(v, chromaV(r, g, b));
                }
            }
        }
    }

    private void writeI420(int[] argb, ByteBuffer buffer) {
        int frameSize = videoWidth * videoHeight;
        int quarter = frameSize / 4;
        for (int row = 0; row < videoHeight; row++) {
            for (int col = 0; col < videoWidth; col++) {
                int color = argb[row * videoWidth + col];
                int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
                buffer.put(row * videoWidth + col, luma(r, g, b));
                if ((row & 1) == 0 && (col & 1) == 0) {
                    // The buffer holds Y, then U, then V. For a width of 720, row 2 col 4 gives 1
                    // * 360 + 2 = 362 into each chroma plane.
                    int chroma = (row / 2) * (videoWidth / 2) + col / 2;
                    buffer.put(frameSize + chroma, chromaU(r, g, b));
                    buffer.put(frameSize + quarter + chroma, chromaV(r, g, b));
                }
            }
        }
    }

    // BT.601 video range, as encoders expect.
    private static byte luma(int r, int g, int b) {
        // White (255,255,255) gives (56100 + 128) >> 8 = 219, plus 16 = 235. Black gives 16.
        return (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
    }

    private static byte chromaU(int r, int g, int b) {
        return (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
    }

    private static byte chromaV(int r, int g, int b) {
        return (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
    }
}
