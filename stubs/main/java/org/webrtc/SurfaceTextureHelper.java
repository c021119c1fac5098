// Stand-in for the WebRTC native media engine's org.webrtc API: the capture thread and its SurfaceTexture.
package org.webrtc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
  private final HandlerThread thread;
  private final Handler handler;
  private SurfaceTexture surfaceTexture;

  private SurfaceTextureHelper(String threadName) {
    thread = new HandlerThread(threadName);
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  /** Starts a thread named threadName; no GL context is made, so sharedContext is not used. */
  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  public Handler getHandler() { return handler; }

  /** Made on first use. */
  public synchronized SurfaceTexture getSurfaceTexture() {
    if (surfaceTexture == null) surfaceTexture = new SurfaceTexture(0);
    return surfaceTexture;
  }

  /** Releases the texture and ends the thread once the queued work has run. */
  public synchronized void dispose() {
    if (surfaceTexture != null) surfaceTexture.release();
    thread.quitSafely();
  }
}
