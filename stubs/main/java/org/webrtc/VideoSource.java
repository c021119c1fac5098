// Stand-in for the WebRTC native media engine's org.webrtc API: a video source adapting captured frames for its tracks.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
  private final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
  private volatile VideoProcessor processor;
  // Requested output format, 0 while none was asked.
  private volatile int targetLandscapeWidth;
  private volatile int targetLandscapeHeight;

  /** Fan-out to the tracks; this is also the processor's sink. */
  private final VideoSink tracksSink = frame -> {
    if (disposed) return;
    for (VideoTrack track : tracks) track.deliver(frame);
  };

  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {
      VideoProcessor current = processor;
      if (current != null) current.onCapturerStarted(success);
    }

    @Override
    public void onCapturerStopped() {
      VideoProcessor current = processor;
      if (current != null) current.onCapturerStopped();
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
      if (disposed) return;
      VideoProcessor.FrameAdaptationParameters parameters = adaptFrame(frame);
      VideoProcessor current = processor;
      if (current != null) {
        current.onFrameCaptured(frame, parameters);
      } else if (parameters.cropWidth == frame.getBuffer().getWidth()
          && parameters.cropHeight == frame.getBuffer().getHeight()
          && parameters.scaleWidth == parameters.cropWidth && parameters.scaleHeight == parameters.cropHeight) {
        tracksSink.onFrame(frame);
      } else {
        VideoFrame adapted = new VideoFrame(frame.getBuffer().cropAndScale(parameters.cropX, parameters.cropY,
            parameters.cropWidth, parameters.cropHeight, parameters.scaleWidth, parameters.scaleHeight),
            frame.getRotation(), parameters.timestampNs);
        tracksSink.onFrame(adapted);
        adapted.release();
      }
    }
  };

  VideoSource() {}

  public CapturerObserver getCapturerObserver() { return capturerObserver; }

  /** Frames are centre-cropped to the aspect of width x height (in the frame's own orientation) and scaled down to it. */
  public void adaptOutputFormat(int width, int height, int fps) {
    // The fps argument is ignored and adaptFrame never sets drop, so every captured frame passes
    // at the capture rate, unlike the library source, which also drops frames to keep to the
    // requested rate.
    targetLandscapeWidth = Math.max(width, height);
    targetLandscapeHeight = Math.min(width, height);
  }

  public void setVideoProcessor(VideoProcessor newProcessor) {
    VideoProcessor old = processor;
    if (old != null) old.setSink(null);
    processor = newProcessor;
    if (newProcessor != null) newProcessor.setSink(tracksSink);
  }

  @Override
  public void dispose() {
    setVideoProcessor(null);
    tracks.clear();
    super.dispose();
  }

  void addTrack(VideoTrack track) { tracks.addIfAbsent(track); }

  void removeTrack(VideoTrack track) { tracks.remove(track); }

  private VideoProcessor.FrameAdaptationParameters adaptFrame(VideoFrame frame) {
    int width = frame.getBuffer().getWidth();
    int height = frame.getBuffer().getHeight();
    int targetWidth = width >= height ? targetLandscapeWidth : targetLandscapeHeight;
    int targetHeight = width >= height ? targetLandscapeHeight : targetLandscapeWidth;
    if (targetWidth <= 0 || targetHeight <= 0) {
      return new VideoProcessor.FrameAdaptationParameters(0, 0, width, height, width, height,
          frame.getTimestampNs(), false);
    }
    int cropWidth = width;
    int cropHeight = height;
    if ((long) width * targetHeight > (long) height * targetWidth) {
      cropWidth = (int) ((long) height * targetWidth / targetHeight);
    } else {
      cropHeight = (int) ((long) width * targetHeight / targetWidth);
    }
    // Never upscale: keep the crop size when the target is larger.
    int scaleWidth = Math.min(targetWidth, cropWidth) & ~1;
    int scaleHeight = Math.min(targetHeight, cropHeight) & ~1;
    return new VideoProcessor.FrameAdaptationParameters((width - cropWidth) / 2, (height - cropHeight) / 2,
        cropWidth, cropHeight, Math.max(2, scaleWidth), Math.max(2, scaleHeight), frame.getTimestampNs(), false);
  }
}
