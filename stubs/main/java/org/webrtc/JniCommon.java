// Stand-in for the WebRTC native media engine's org.webrtc API: native memory helpers.
package org.webrtc;

import java.nio.ByteBuffer;

public class JniCommon {
  /** The native engine frees memory it allocated; here every buffer is a Java ByteBuffer that the GC frees, so this does nothing. */
  public static void nativeFreeByteBuffer(ByteBuffer buffer) {}
}
