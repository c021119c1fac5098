// Stand-in for the WebRTC native media engine's org.webrtc API: makes the root EglBase.
package org.webrtc;

public class EglHelper {
  public static EglBase create() {
    EglBase.Context context = new EglBase.Context() {};
    return new EglBase() {
      @Override public EglBase.Context getEglBaseContext() { return context; }

      @Override public void release() {}
    };
  }
}
