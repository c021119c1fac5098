// Stand-in for the WebRTC native media engine's org.webrtc API: a video track passing its source's frames to its sinks.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();
  private final VideoSource source;
  volatile long framesDelivered;
  volatile int lastWidth;
  volatile int lastHeight;

  VideoTrack(String id, VideoSource source) {
    super(id, VIDEO_TRACK_KIND);
    this.source = source;
    if (source != null) source.addTrack(this);
  }

  public void addSink(VideoSink sink) {
    checkNotDisposed();
    sinks.addIfAbsent(sink);
  }

  public void removeSink(VideoSink sink) { sinks.remove(sink); }

  /** Frames from the source; a disabled track passes none. */
  void deliver(VideoFrame frame) {
    if (!enabled()) return;
    framesDelivered++;
    lastWidth = frame.getRotatedWidth();
    lastHeight = frame.getRotatedHeight();
    for (VideoSink sink : sinks) sink.onFrame(frame);
  }

  @Override
  public void dispose() {
    sinks.clear();
    if (source != null) source.removeTrack(this);
    super.dispose();
  }
}
