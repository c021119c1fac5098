// Stand-in for the WebRTC native media engine's org.webrtc API: only named by observer callbacks, never made.
package org.webrtc;

public class DataChannel {
  private DataChannel() {}
}
