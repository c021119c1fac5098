// Stand-in for the WebRTC native media engine's org.webrtc API: a reference-counted video frame over a pixel buffer.
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoFrame {
  /** Pixel data; retain/release count references, the last release frees it. */
  public interface Buffer {
    int getWidth();

    int getHeight();

    /** A new reference to I420 pixels of this buffer; the caller releases it. */
    I420Buffer toI420();

    void retain();

    void release();

    /** A new buffer with the crop rectangle scaled to scaleWidth x scaleHeight. */
    Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);
  }

  public interface I420Buffer extends Buffer {
    ByteBuffer getDataY();

    ByteBuffer getDataU();

    ByteBuffer getDataV();

    int getStrideY();

    int getStrideU();

    int getStrideV();
  }

  private final Buffer buffer;
  private final int rotation;
  private final long timestampNs;

  public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
    if (buffer == null) throw new IllegalArgumentException("buffer not allowed to be null");
    if (rotation % 90 != 0) throw new IllegalArgumentException("rotation must be a multiple of 90");
    this.buffer = buffer;
    this.rotation = rotation;
    this.timestampNs = timestampNs;
  }

  public Buffer getBuffer() { return buffer; }

  public int getRotation() { return rotation; }

  public long getTimestampNs() { return timestampNs; }

  public int getRotatedWidth() { return rotation % 180 == 0 ? buffer.getWidth() : buffer.getHeight(); }

  public int getRotatedHeight() { return rotation % 180 == 0 ? buffer.getHeight() : buffer.getWidth(); }

  public void retain() { buffer.retain(); }

  public void release() { buffer.release(); }
}
