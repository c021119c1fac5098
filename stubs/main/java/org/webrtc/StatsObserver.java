// Stand-in for the WebRTC native media engine's org.webrtc API: receiver of PeerConnection.getStats results.
package org.webrtc;

public interface StatsObserver {
  void onComplete(StatsReport[] reports);
}
