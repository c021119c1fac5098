// Stand-in for the WebRTC native media engine's org.webrtc API: a microphone source (no samples flow in the stand-in).
package org.webrtc;

public class AudioSource extends MediaSource {
  AudioSource() {}
}
