// Stand-in for the WebRTC native media engine's org.webrtc API: I420 pixels held in Java ByteBuffers.
package org.webrtc;

import java.nio.ByteBuffer;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
  private final int width;
  private final int height;
  private final ByteBuffer dataY;
  private final ByteBuffer dataU;
  private final ByteBuffer dataV;
  private final int strideY;
  private final int strideU;
  private final int strideV;
  private final RefCount refCount;

  private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU,
      ByteBuffer dataV, int strideV, Runnable releaseCallback) {
    this.width = width;
    this.height = height;
    this.dataY = dataY;
    this.dataU = dataU;
    this.dataV = dataV;
    this.strideY = strideY;
    this.strideU = strideU;
    this.strideV = strideV;
    this.refCount = new RefCount(releaseCallback);
  }

  /**
   * Nothing is checked here. The library's wrap throws IllegalArgumentException for null or
   * non-direct planes and for planes smaller than stride times rows.
   */
  public static JavaI420Buffer wrap(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
      int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
    return new JavaI420Buffer(width, height, dataY.slice(), strideY, dataU.slice(), strideU, dataV.slice(), strideV,
        releaseCallback);
  }

  /** Zero-filled planes: Y of width x height, U and V of half size rounded up. */
  public static JavaI420Buffer allocate(int width, int height) {
    int chromaWidth = (width + 1) / 2;
    int chromaHeight = (height + 1) / 2;
    // Three separate direct buffers and no release callback. The library allocates one native
    // block for all planes and frees it on the last release.
    return new JavaI420Buffer(width, height, ByteBuffer.allocateDirect(width * height), width,
        ByteBuffer.allocateDirect(chromaWidth * chromaHeight), chromaWidth,
        ByteBuffer.allocateDirect(chromaWidth * chromaHeight), chromaWidth, null);
  }

  @Override public int getWidth() { return width; }

  @Override public int getHeight() { return height; }

  @Override public ByteBuffer getDataY() { return dataY.slice(); }

  @Override public ByteBuffer getDataU() { return dataU.slice(); }

  @Override public ByteBuffer getDataV() { return dataV.slice(); }

  @Override public int getStrideY() { return strideY; }

  @Override public int getStrideU() { return strideU; }

  @Override public int getStrideV() { return strideV; }

  @Override
  public VideoFrame.I420Buffer toI420() {
    retain();
    return this;
  }

  @Override public void retain() { refCount.retain(); }

  @Override public void release() { refCount.release(); }

  @Override
  public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth,
      int scaleHeight) {
    return cropAndScaleI420(this, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
  }

  /** Copies the crop rectangle of src into a new buffer of scaleWidth x scaleHeight (nearest neighbour). */
  static JavaI420Buffer cropAndScaleI420(VideoFrame.I420Buffer src, int cropX, int cropY, int cropWidth,
      int cropHeight, int scaleWidth, int scaleHeight) {
    // Always copies with nearest-neighbour sampling. When no scaling is asked, the library instead
    // returns a view onto src's crop; otherwise it scales in native code.
    JavaI420Buffer dst = allocate(scaleWidth, scaleHeight);
    scalePlane(src.getDataY(), src.getStrideY(), cropX, cropY, cropWidth, cropHeight, dst.dataY, dst.strideY,
        scaleWidth, scaleHeight);
    int chromaWidth = (scaleWidth + 1) / 2;
    int chromaHeight = (scaleHeight + 1) / 2;
    int cropChromaWidth = Math.max(1, (cropWidth + 1) / 2);
    int cropChromaHeight = Math.max(1, (cropHeight + 1) / 2);
    scalePlane(src.getDataU(), src.getStrideU(), cropX / 2, cropY / 2, cropChromaWidth, cropChromaHeight, dst.dataU,
        dst.strideU, chromaWidth, chromaHeight);
    scalePlane(src.getDataV(), src.getStrideV(), cropX / 2, cropY / 2, cropChromaWidth, cropChromaHeight, dst.dataV,
        dst.strideV, chromaWidth, chromaHeight);
    return dst;
  }

  private static void scalePlane(ByteBuffer src, int srcStride, int x0, int y0, int srcWidth, int srcHeight,
      ByteBuffer dst, int dstStride, int dstWidth, int dstHeight) {
    for (int y = 0; y < dstHeight; y++) {
      int srcRow = (y0 + (int) ((long) y * srcHeight / dstHeight)) * srcStride;
      for (int x = 0; x < dstWidth; x++) {
        dst.put(y * dstStride + x, src.get(srcRow + x0 + (int) ((long) x * srcWidth / dstWidth)));
      }
    }
  }
}
