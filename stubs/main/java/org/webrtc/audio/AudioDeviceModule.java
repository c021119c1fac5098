// Stand-in for the WebRTC native media engine's org.webrtc API: the audio device module (microphone and speaker).
package org.webrtc.audio;

public interface AudioDeviceModule {
  /** Drops the caller's reference; a factory built with the module keeps using it. */
  void release();
}
