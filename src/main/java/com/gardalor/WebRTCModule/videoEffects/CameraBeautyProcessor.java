/*
 * Lightly smooths skin-toned areas of each camera frame's luma plane before handing the frame on
 * to the current WebRTC sink. onFrameCaptured calls beautifyFrame, which copies the Y plane into a
 * packed array, rewrites pixels whose chroma falls in a fixed range, and copies U and V unchanged
 * into a new I420 buffer. Frames that are too small or too large, or that arrive after any
 * conversion error, pass through untouched. The work arrays are reused across frames, so frames
 * are handled one at a time.
 */
package com.gardalor.WebRTCModule.videoEffects;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSink;

// Applies light skin smoothing before WebRTC encodes camera frames.
public final class CameraBeautyProcessor implements VideoProcessor {
  /**
   * Volatile so a sink set from another thread is seen by the capture thread.
   */
  private volatile VideoSink sink;
  /**
   * yPlane holds the current frame's luma packed at width bytes per row; rowBuffer is scratch
   * space for one output row.
   */
  private byte[] yPlane = new byte[0];
  private byte[] rowBuffer = new byte[0];
  /**
   * Once set, it is never reset, so every later frame is forwarded unmodified.
   */
  private boolean conversionFailed;

  @Override
  public void setSink(VideoSink sink) {
    this.sink = sink;
  }

  @Override
  public void onCapturerStarted(boolean success) {}

  @Override
  public void onCapturerStopped() {}

  @Override
  public void onFrameCaptured(VideoFrame frame) {
    // The sink is read once so the null check and the delivery use the same instance.
    VideoSink currentSink = sink;
    if (currentSink == null) return;

    VideoFrame outputFrame = null;
    if (!conversionFailed) {
      try {
        outputFrame = beautifyFrame(frame);
      } catch (RuntimeException e) {
        conversionFailed = true;
        Log.w("CameraBeautyProcessor", "Camera frame conversion failed", e);
      }
    }

    try {
      // If setSink changed the sink while the frame was being processed, the frame is dropped.
      if (sink == currentSink) {
        currentSink.onFrame(outputFrame != null ? outputFrame : frame);
      }
    } finally {
      // Only the frame built here is released; the captured frame is left to its caller.
      if (outputFrame != null) {
        outputFrame.release();
      }
    }
  }

  private VideoFrame beautifyFrame(VideoFrame frame) {
    int width = frame.getBuffer().getWidth();
    int height = frame.getBuffer().getHeight();
    // The product is computed as a long so large sizes cannot overflow; the cap is 1920 × 1080 =
    // 2,073,600 pixels, and the 5-pixel minimum leaves room for the 2-pixel border.
    if (width < 5 || height < 5 || (long) width * height > 1920 * 1080) {
      return null;
    }

    VideoFrame.I420Buffer source = frame.getBuffer().toI420();
    if (source == null) {
      return null;
    }

    JavaI420Buffer dest = null;
    VideoFrame result;
    try {
      dest = JavaI420Buffer.allocate(width, height);
      // yPlane is reallocated only when the frame size changes, while rowBuffer only grows; chroma
      // rows of (width + 1) / 2 bytes therefore also fit in it.
      if (yPlane.length != width * height) {
        yPlane = new byte[width * height];
      }
      if (rowBuffer.length < width) {
        rowBuffer = new byte[width];
      }
      ByteBuffer inY = source.getDataY();
      for (int y = 0; y < height; y++) {
        ((Buffer) inY).position(y * source.getStrideY());
        inY.get(yPlane, y * width, width);
      }
      ByteBuffer inU = source.getDataU();
      ByteBuffer inV = source.getDataV();
      ByteBuffer outY = dest.getDataY();

      for (int y = 0; y < height; y++) {
        int row = y * width;
        // Each output row starts as the unsmoothed luma, and smoothPixel reads only yPlane, so
        // pixels already smoothed never feed their neighbours.
        System.arraycopy(yPlane, row, rowBuffer, 0, width);
        // Rows within 2 of the top or bottom are skipped so the up and down taps at ± 2 rows stay
        // in bounds.
        if (y >= 2 && y < height - 2) {
          int chromaRowU = (y / 2) * source.getStrideU();
          int chromaRowV = (y / 2) * source.getStrideV();
          for (int x = 2; x < width - 2; x += 2) {
            int u = inU.get(chromaRowU + x / 2) & 0xFF;
            int v = inV.get(chromaRowV + x / 2) & 0xFF;
            // x is even, so x and x + 1 share one chroma sample at column x / 2 of chroma row y /
            // 2, and both are smoothed together when it is skin-toned.
            if (u >= 76 && u <= 132 && v >= 128 && v <= 174 && v - u >= 12) {
              rowBuffer[x] = smoothPixel(row + x, width);
              if (x + 1 < width - 2) {
                rowBuffer[x + 1] = smoothPixel(row + x + 1, width);
              }
            }
          }
        }
        ((Buffer) outY).position(y * dest.getStrideY());
        outY.put(rowBuffer, 0, width);
      }

      // Rounding up covers odd sizes: a width of 641 gives 321 chroma columns.
      int chromaWidth = (width + 1) / 2;
      int chromaHeight = (height + 1) / 2;
      copyPlane(inU, source.getStrideU(), dest.getDataU(), dest.getStrideU(), chromaWidth, chromaHeight);
      copyPlane(inV, source.getStrideV(), dest.getDataV(), dest.getStrideV(), chromaWidth, chromaHeight);
      result = new VideoFrame(dest, frame.getRotation(), frame.getTimestampNs());
    } catch (Throwable e) {
      if (dest != null) {
        dest.release();
      }
      source.release();
      throw e;
    }
    // The destination buffer is now owned by the returned frame.
    source.release();
    return result;
  }

  /**
   * Averages the differences to the four neighbours two pixels away, dropping any larger than 24.
   * Example: centre 100 with neighbours 120, 116, 108 and 100 gives differences +20, +16, +8 and
   * 0, a sum of 44, and 44 / 8 = 5, so the result is 105.
   */
  private byte smoothPixel(int index, int width) {
    int center = yPlane[index] & 0xFF;
    int left = (yPlane[index - 2] & 0xFF) - center;
    int right = (yPlane[index + 2] & 0xFF) - center;
    int up = (yPlane[index - width * 2] & 0xFF) - center;
    int down = (yPlane[index + width * 2] & 0xFF) - center;
    return (byte) (center + (limitDifference(left)
        + limitDifference(right)
        + limitDifference(up)
        + limitDifference(down)) / 8);
  }

  private static int limitDifference(int difference) {
    return Math.abs(difference) <= 24 ? difference : 0;
  }

  private void copyPlane(
      ByteBuffer in, int inStride, ByteBuffer out, int outStride, int width, int height) {
    for (int y = 0; y < height; y++) {
      ((Buffer) in).position(y * inStride);
      in.get(rowBuffer, 0, width);
      ((Buffer) out).position(y * outStride);
      out.put(rowBuffer, 0, width);
    }
  }
}
