// Stand-in for the WebRTC native media engine's org.webrtc API: camera capture formats.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class CameraEnumerationAndroid {
  public static class CaptureFormat {
    /** Frame rates are in frames per second x 1000. */
    public static class FramerateRange {
      public int min;
      public int max;

      public FramerateRange(int min, int max) {
        this.min = min;
        this.max = max;
      }

      @Override
      public String toString() { return "[" + (min / 1000.0f) + ":" + (max / 1000.0f) + "]"; }
    }

    public final int width;
    public final int height;
    public final FramerateRange framerate;

    public CaptureFormat(int width, int height, int minFramerate, int maxFramerate) {
      this.width = width;
      this.height = height;
      this.framerate = new FramerateRange(minFramerate, maxFramerate);
    }

    @Override
    public String toString() { return width + "x" + height + "@" + framerate; }
  }

  /** Formats reported when a camera tells none: 1280x720, 640x480 and 320x240 (frame rates x 1000). */
  static List<CaptureFormat> defaultFormats(int minFramerate, int maxFramerate) {
    List<CaptureFormat> formats = new ArrayList<>();
    for (int[] size : new int[][] {{1280, 720}, {640, 480}, {320, 240}}) {
      formats.add(new CaptureFormat(size[0], size[1], minFramerate, maxFramerate));
    }
    return formats;
  }
}
