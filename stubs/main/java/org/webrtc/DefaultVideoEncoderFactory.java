// Stand-in for the WebRTC native media engine's org.webrtc API: the video encoders a factory offers.
package org.webrtc;

public class DefaultVideoEncoderFactory {
  final boolean enableIntelVp8Encoder;
  final boolean enableH264HighProfile;

  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
      boolean enableH264HighProfile) {
    this.enableIntelVp8Encoder = enableIntelVp8Encoder;
    this.enableH264HighProfile = enableH264HighProfile;
  }
}
