// Stand-in for the WebRTC native media engine's org.webrtc API: the video decoders a factory offers.
package org.webrtc;

public class DefaultVideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
