// Stand-in for the WebRTC native media engine's org.webrtc API: the Java audio device module and its builder (no audio I/O).
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
  public static class Builder {
    private final Context context;
    private boolean useHardwareAcousticEchoCanceler;
    private boolean useHardwareNoiseSuppressor;

    private Builder(Context context) { this.context = context; }

    public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
      useHardwareAcousticEchoCanceler = use;
      return this;
    }

    public Builder setUseHardwareNoiseSuppressor(boolean use) {
      useHardwareNoiseSuppressor = use;
      return this;
    }

    public AudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule(context, useHardwareAcousticEchoCanceler, useHardwareNoiseSuppressor);
    }
  }

  final Context context;
  final boolean useHardwareAcousticEchoCanceler;
  final boolean useHardwareNoiseSuppressor;

  private JavaAudioDeviceModule(Context context, boolean aec, boolean ns) {
    this.context = context;
    this.useHardwareAcousticEchoCanceler = aec;
    this.useHardwareNoiseSuppressor = ns;
  }

  public static Builder builder(Context context) { return new Builder(context); }

  /**
   * Does nothing in this stub, unlike the library module, which frees its native reference here.
   */
  @Override
  public void release() {}
}
