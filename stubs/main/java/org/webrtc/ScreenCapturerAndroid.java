// Stand-in for the WebRTC native media engine's org.webrtc API: screen capture; the projection is not opened,
// generated frames of the asked size come on the helper's thread.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Handler;

public class ScreenCapturerAndroid implements VideoCapturer {
  private final Intent mediaProjectionPermissionResultData;
  private final MediaProjection.Callback mediaProjectionCallback;
  private Handler handler;
  private CapturerObserver observer;
  private FrameGenerator generator;
  private volatile boolean started;
  private volatile boolean disposed;

  /**
   * The intent and callback are only stored: no projection is made from the intent and the
   * callback is never registered, so it never hears a stop, unlike the library capturer, which
   * registers it when capture starts.
   */
  public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
    this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
    this.mediaProjectionCallback = mediaProjectionCallback;
  }

  @Override
  public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
      CapturerObserver capturerObserver) {
    checkNotDisposed();
    handler = surfaceTextureHelper.getHandler();
    observer = capturerObserver;
    generator = new FrameGenerator(handler, capturerObserver);
  }

  @Override
  public synchronized void startCapture(int width, int height, int framerate) {
    checkNotDisposed();
    started = true;
    observer.onCapturerStarted(true);
    generator.start(width, height, framerate, null);
  }

  @Override
  public synchronized void stopCapture() throws InterruptedException {
    checkNotDisposed();
    if (!started) return;
    started = false;
    FrameGenerator.runAndWait(handler, () -> {
      generator.stop();
      observer.onCapturerStopped();
    });
  }

  /** A running capture restarts at the new size. */
  @Override
  public synchronized void changeCaptureFormat(int width, int height, int framerate) {
    checkNotDisposed();
    if (started) generator.start(width, height, framerate, null);
  }

  @Override
  public synchronized void dispose() {
    disposed = true;
    if (generator != null) generator.stop();
  }

  @Override
  public boolean isScreencast() { return true; }

  private void checkNotDisposed() {
    if (disposed) throw new RuntimeException("capturer is disposed.");
  }
}
