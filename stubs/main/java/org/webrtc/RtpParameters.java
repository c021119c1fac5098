// Stand-in for the WebRTC native media engine's org.webrtc API: send parameters of an RtpSender.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
  public static class Encoding {
    public boolean active = true;
    /** Null means no limit. */
    public Integer maxBitrateBps;

    Encoding() {}
  }

  public final List<Encoding> encodings = new ArrayList<>();

  RtpParameters() {}

  RtpParameters copy() {
    RtpParameters copy = new RtpParameters();
    for (Encoding encoding : encodings) {
      Encoding e = new Encoding();
      e.active = encoding.active;
      e.maxBitrateBps = encoding.maxBitrateBps;
      copy.encodings.add(e);
    }
    return copy;
  }
}
