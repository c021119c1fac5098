// Stand-in for the WebRTC native media engine's org.webrtc API: base of audio and video sources.
package org.webrtc;

public class MediaSource {
  volatile boolean disposed;

  MediaSource() {}

  public void dispose() { disposed = true; }
}
