// Stand-in for the WebRTC native media engine's org.webrtc API: receiver of video frames.
package org.webrtc;

public interface VideoSink {
  /** The frame is valid during the call; retain it to keep it longer. */
  void onFrame(VideoFrame frame);
}
