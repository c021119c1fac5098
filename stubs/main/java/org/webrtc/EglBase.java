// Stand-in for the WebRTC native media engine's org.webrtc API: the shared EGL context (no GL in the stand-in).
package org.webrtc;

public interface EglBase {
  interface Context {}

  Context getEglBaseContext();

  void release();
}
