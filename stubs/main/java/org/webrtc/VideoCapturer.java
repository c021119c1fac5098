// Stand-in for the WebRTC native media engine's org.webrtc API: a source of captured frames.
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
  /** Frames are produced on the helper's thread and reported to capturerObserver. */
  void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver);

  void startCapture(int width, int height, int framerate);

  void stopCapture() throws InterruptedException;

  void changeCaptureFormat(int width, int height, int framerate);

  void dispose();

  boolean isScreencast();
}
