// Stand-in for the WebRTC native media engine's org.webrtc API: cameras as listed by Android's CameraManager.
package org.webrtc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Size;
import java.util.ArrayList;
import java.util.List;

public class Camera2Enumerator implements CameraEnumerator {
  private static final String TAG = "Camera2Enumerator";
  private final CameraManager cameraManager;

  public Camera2Enumerator(Context context) {
    cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  /** True when the device lists at least one camera. */
  public static boolean isSupported(Context context) {
    // This stub only counts cameras, so a device with none gives false. WebRTC's version instead
    // gives false when any camera reports the legacy hardware level.
    return new Camera2Enumerator(context).getDeviceNames().length > 0;
  }

  @Override
  public String[] getDeviceNames() {
    try {
      return cameraManager.getCameraIdList();
    } catch (Exception e) {
      Logging.e(TAG, "Camera access exception: " + e);
      return new String[0];
    }
  }

  @Override
  public boolean isFrontFacing(String deviceName) { return lensFacing(deviceName) == CameraCharacteristics.LENS_FACING_FRONT; }

  @Override
  public boolean isBackFacing(String deviceName) { return lensFacing(deviceName) == CameraCharacteristics.LENS_FACING_BACK; }

  /** Output sizes of the stream configuration map, or a fixed list; frame rates x 1000. */
  @Override
  public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
    CameraCharacteristics characteristics = characteristics(deviceName);
    List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
    if (characteristics == null) return formats;
    int minFps = 15;
    int maxFps = 30;
    int unit = 1000;
    Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
    if (ranges != null && ranges.length > 0) {
      minFps = Integer.MAX_VALUE;
      maxFps = 0;
      for (Range<Integer> range : ranges) {
        minFps = Math.min(minFps, range.getLower());
        maxFps = Math.max(maxFps, range.getUpper());
      }
      unit = maxFps < 1000 ? 1000 : 1; // some devices report x1000 already
    }
    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
    if (sizes == null || sizes.length == 0) return CameraEnumerationAndroid.defaultFormats(minFps * unit, maxFps * unit);
    for (Size size : sizes) {
      formats.add(new CameraEnumerationAndroid.CaptureFormat(size.getWidth(), size.getHeight(), minFps * unit, maxFps * unit));
    }
    return formats;
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    // WebRTC returns a Camera2Capturer here; this stub returns the shared CameraCapturer class.
    return new CameraCapturer(deviceName, eventsHandler, this);
  }

  private CameraCharacteristics characteristics(String deviceName) {
    try {
      return cameraManager.getCameraCharacteristics(deviceName);
    } catch (Exception e) {
      Logging.e(TAG, "Camera access exception: " + e);
      return null;
    }
  }

  private int lensFacing(String deviceName) {
    CameraCharacteristics characteristics = characteristics(deviceName);
    Integer facing = characteristics == null ? null : characteristics.get(CameraCharacteristics.LENS_FACING);
    return facing == null ? -1 : facing;
  }
}
