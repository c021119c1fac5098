// Stand-in for the WebRTC native media engine's org.webrtc API: the sending side of one local track.
package org.webrtc;

public class RtpSender {
  private final MediaStreamTrack track;
  private RtpParameters parameters = new RtpParameters();

  RtpSender(MediaStreamTrack track) {
    this.track = track;
    parameters.encodings.add(new RtpParameters.Encoding());
  }

  public MediaStreamTrack track() { return track; }

  /** A copy; changes apply through setParameters. */
  public synchronized RtpParameters getParameters() { return parameters.copy(); }

  public synchronized boolean setParameters(RtpParameters newParameters) {
    if (newParameters.encodings.size() != parameters.encodings.size()) return false;
    parameters = newParameters.copy();
    return true;
  }

  synchronized Integer maxBitrateBps() { return parameters.encodings.get(0).maxBitrateBps; }
}
