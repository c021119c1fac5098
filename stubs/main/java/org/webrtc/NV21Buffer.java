// Stand-in for the WebRTC native media engine's org.webrtc API: NV21 pixels (Y plane, then interleaved V,U) in a byte array.
package org.webrtc;

import java.nio.ByteBuffer;

public class NV21Buffer implements VideoFrame.Buffer {
  private final byte[] data;
  private final int width;
  private final int height;
  private final RefCount refCount;

  public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
    this.data = data;
    this.width = width;
    this.height = height;
    this.refCount = new RefCount(releaseCallback);
  }

  @Override public int getWidth() { return width; }

  @Override public int getHeight() { return height; }

  @Override
  public VideoFrame.I420Buffer toI420() {
    JavaI420Buffer i420 = JavaI420Buffer.allocate(width, height);
    ByteBuffer y = i420.getDataY();
    ByteBuffer u = i420.getDataU();
    ByteBuffer v = i420.getDataV();
    y.put(data, 0, width * height);
    int chromaWidth = (width + 1) / 2;
    int chromaHeight = (height + 1) / 2;
    int vuStride = chromaWidth * 2;
    for (int row = 0; row < chromaHeight; row++) {
      for (int col = 0; col < chromaWidth; col++) {
        int src = width * height + row * vuStride + col * 2;
        v.put(row * i420.getStrideV() + col, data[src]);
        u.put(row * i420.getStrideU() + col, data[src + 1]);
      }
    }
    return i420;
  }

  @Override public void retain() { refCount.retain(); }

  @Override public void release() { refCount.release(); }

  @Override
  public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth,
      int scaleHeight) {
    // Converts the whole frame to I420 in Java before cropping, whereas the library crops and
    // scales the NV21 data in native code.
    VideoFrame.I420Buffer i420 = toI420();
    try {
      return JavaI420Buffer.cropAndScaleI420(i420, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
    } finally {
      i420.release();
    }
  }
}
