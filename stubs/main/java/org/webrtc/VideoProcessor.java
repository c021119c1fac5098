// Stand-in for the WebRTC native media engine's org.webrtc API: a hook between a capturer and its video source.
package org.webrtc;

public interface VideoProcessor extends CapturerObserver {
  /** How the source wants a captured frame cropped, scaled or dropped. */
  class FrameAdaptationParameters {
    public final int cropX;
    public final int cropY;
    public final int cropWidth;
    public final int cropHeight;
    public final int scaleWidth;
    public final int scaleHeight;
    public final long timestampNs;
    public final boolean drop;

    public FrameAdaptationParameters(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth,
        int scaleHeight, long timestampNs, boolean drop) {
      this.cropX = cropX;
      this.cropY = cropY;
      this.cropWidth = cropWidth;
      this.cropHeight = cropHeight;
      this.scaleWidth = scaleWidth;
      this.scaleHeight = scaleHeight;
      this.timestampNs = timestampNs;
      this.drop = drop;
    }
  }

  /** Applies the parameters and passes the adapted frame to onFrameCaptured(frame). */
  default void onFrameCaptured(VideoFrame frame, FrameAdaptationParameters parameters) {
    if (parameters.drop) return;
    VideoFrame adapted = new VideoFrame(frame.getBuffer().cropAndScale(parameters.cropX, parameters.cropY,
        parameters.cropWidth, parameters.cropHeight, parameters.scaleWidth, parameters.scaleHeight),
        frame.getRotation(), parameters.timestampNs);
    onFrameCaptured(adapted);
    adapted.release();
  }

  /** The sink that processed frames go to; null detaches. */
  void setSink(VideoSink sink);
}
