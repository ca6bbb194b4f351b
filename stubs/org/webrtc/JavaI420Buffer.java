// Stand-in for the WebRTC SDK: an I420 buffer held in Java heap memory, with a reference count.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public final class JavaI420Buffer implements VideoFrame.I420Buffer {
  private final int width;
  private final int height;
  private final ByteBuffer dataY;
  private final ByteBuffer dataU;
  private final ByteBuffer dataV;
  private final int strideY;
  private final int strideUV;
  private final AtomicInteger references = new AtomicInteger(1);

  private JavaI420Buffer(int width, int height, ByteBuffer y, int strideY, ByteBuffer u, ByteBuffer v, int strideUV) {
    this.width = width;
    this.height = height;
    this.dataY = y;
    this.dataU = u;
    this.dataV = v;
    this.strideY = strideY;
    this.strideUV = strideUV;
  }

  /**
   * Unlike WebRTC's wrap, this takes no release callback and skips its null, direct-buffer and
   * capacity checks.
   */
  public static JavaI420Buffer wrap(int width, int height, ByteBuffer y, int strideY, ByteBuffer u, ByteBuffer v, int strideUV) {
    return new JavaI420Buffer(width, height, y, strideY, u, v, strideUV);
  }

  public static JavaI420Buffer allocate(int width, int height) {
    int chromaStride = (width + 1) / 2;
    int chromaHeight = (height + 1) / 2;
    return new JavaI420Buffer(width, height, ByteBuffer.allocateDirect(width * height), width,
        ByteBuffer.allocateDirect(chromaStride * chromaHeight), ByteBuffer.allocateDirect(chromaStride * chromaHeight), chromaStride);
  }

  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }
  @Override public ByteBuffer getDataY() { return dataY.slice(); }
  @Override public ByteBuffer getDataU() { return dataU.slice(); }
  @Override public ByteBuffer getDataV() { return dataV.slice(); }
  @Override public int getStrideY() { return strideY; }
  @Override public int getStrideU() { return strideUV; }
  @Override public int getStrideV() { return strideUV; }

  @Override
  public VideoFrame.I420Buffer toI420() {
    references.incrementAndGet();
    return this;
  }

  @Override
  public void release() {
    // Reaching zero frees nothing here; WebRTC's buffer then runs its release callback.
    if (references.decrementAndGet() < 0) throw new IllegalStateException("Buffer released twice");
  }
}
