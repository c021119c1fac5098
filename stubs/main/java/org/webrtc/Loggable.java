// Stand-in for the WebRTC native media engine's org.webrtc API: receiver of the engine's log messages.
package org.webrtc;

public interface Loggable {
  void onLogMessage(String message, Logging.Severity severity, String tag);
}
