// Stand-in for the WebRTC native media engine's org.webrtc API: cameras as listed by android.hardware.Camera.
package org.webrtc;

import android.hardware.Camera;
import java.util.List;

@SuppressWarnings("deprecation")
public class Camera1Enumerator implements CameraEnumerator {
  public Camera1Enumerator(boolean captureToTexture) {}

  /** Names like "Camera 1, Facing front, Orientation 270". */
  @Override
  public String[] getDeviceNames() {
    String[] names = new String[Camera.getNumberOfCameras()];
    for (int index = 0; index < names.length; index++) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(index, info);
      String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
      names[index] = "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
    }
    return names;
  }

  @Override
  public boolean isFrontFacing(String deviceName) { return deviceName != null && deviceName.contains(", Facing front,"); }

  @Override
  public boolean isBackFacing(String deviceName) { return deviceName != null && deviceName.contains(", Facing back,"); }

  /** Reading the real list needs the camera opened; the common sizes at 30 fps are reported. */
  @Override
  public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
    return CameraEnumerationAndroid.defaultFormats(15000, 30000);
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new CameraCapturer(deviceName, eventsHandler, this);
  }
}
