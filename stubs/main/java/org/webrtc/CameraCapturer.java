// Stand-in for the WebRTC native media engine's org.webrtc API: the camera capturer of both enumerators; it opens
// any device its enumerator lists and makes generated frames on the helper's thread.
package org.webrtc;

import android.content.Context;
import android.os.Handler;
import java.util.Arrays;

class CameraCapturer implements CameraVideoCapturer {
  private static final String TAG = "CameraCapturer";
  private final CameraEnumerator enumerator;
  private final CameraEventsHandler events;
  private volatile String deviceName;
  private Handler handler;
  private CapturerObserver observer;
  private FrameGenerator generator;
  private boolean capturing; // read and written on the capture thread
  private int width;
  private int height;
  private int framerate;

  /**
   * Unlike the library's CameraCapturer, which throws IllegalArgumentException here when
   * deviceName is not among the enumerator's device names, this constructor accepts any name. An
   * unknown name only shows up once capture starts, as onCapturerStarted(false) plus
   * onCameraError.
   */
  CameraCapturer(String deviceName, CameraEventsHandler eventsHandler, CameraEnumerator enumerator) {
    this.deviceName = deviceName;
    this.enumerator = enumerator;
    this.events = eventsHandler != null ? eventsHandler : new CameraEventsHandler() {
      @Override public void onCameraError(String errorDescription) {}

      @Override public void onCameraDisconnected() {}

      @Override public void onCameraFreezed(String errorDescription) {}

      @Override public void onCameraOpening(String cameraName) {}

      @Override public void onFirstFrameAvailable() {}

      @Override public void onCameraClosed() {}
    };
  }

  @Override
  public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
      CapturerObserver capturerObserver) {
    handler = surfaceTextureHelper.getHandler();
    observer = capturerObserver;
    generator = new FrameGenerator(handler, capturerObserver);
  }

  @Override
  public void startCapture(int width, int height, int framerate) {
    if (handler == null) throw new IllegalStateException("CameraCapturer must be initialized before startCapture.");
    handler.post(() -> {
      if (capturing) return;
      this.width = width;
      this.height = height;
      this.framerate = framerate;
      if (!exists(deviceName)) {
        Logging.e(TAG, "Failed to open camera " + deviceName);
        observer.onCapturerStarted(false);
        events.onCameraError("Camera " + deviceName + " is not available on this device.");
        return;
      }
      Logging.d(TAG, "Opening camera " + deviceName + " at " + width + "x" + height + "@" + framerate);
      events.onCameraOpening(deviceName);
      capturing = true;
      observer.onCapturerStarted(true);
      // Frames come at exactly the asked width, height and rate, whereas a real camera session
      // opens the supported format nearest to them.
      generator.start(width, height, framerate, events::onFirstFrameAvailable);
    });
  }

  @Override
  public void stopCapture() throws InterruptedException {
    if (handler == null) return;
    FrameGenerator.runAndWait(handler, () -> {
      if (!capturing) return;
      capturing = false;
      generator.stop();
      observer.onCapturerStopped();
      events.onCameraClosed();
    });
  }

  /** Like a real camera session: stops, then starts again with the new format. */
  @Override
  public void changeCaptureFormat(int width, int height, int framerate) {
    try {
      stopCapture();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    startCapture(width, height, framerate);
  }

  @Override
  public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
    if (handler == null) throw new IllegalStateException("CameraCapturer must be initialized before switchCamera.");
    handler.post(() -> {
      if (!exists(cameraName)) {
        switchEventsHandler.onCameraSwitchError("Attempted to switch to unknown camera device " + cameraName);
      } else if (!capturing) {
        switchEventsHandler.onCameraSwitchError("switchCamera: camera is not running.");
      } else {
        events.onCameraClosed();
        deviceName = cameraName;
        events.onCameraOpening(cameraName);
        switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
        generator.start(width, height, framerate, events::onFirstFrameAvailable);
      }
    });
  }

  @Override
  public void dispose() {
    try {
      stopCapture();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public boolean isScreencast() { return false; }

  private boolean exists(String name) { return Arrays.asList(enumerator.getDeviceNames()).contains(name); }
}
