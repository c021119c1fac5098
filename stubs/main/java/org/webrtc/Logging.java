// Stand-in for the WebRTC native media engine's org.webrtc API: engine logging routed to the injected Loggable.
package org.webrtc;

public class Logging {
  public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

  private static volatile Loggable loggable;
  private static volatile Severity loggableSeverity = Severity.LS_NONE;

  static void injectLoggable(Loggable injected, Severity severity) {
    loggableSeverity = severity == null ? Severity.LS_INFO : severity;
    loggable = injected;
  }

  static void deleteInjectedLoggable() {
    loggable = null;
  }

  /** Messages below the injected severity are dropped; without an injected Loggable nothing is written. */
  public static void log(Severity severity, String tag, String message) {
    Loggable target = loggable;
    if (target != null && severity.ordinal() >= loggableSeverity.ordinal()) {
      target.onLogMessage(message, severity, tag);
    }
  }

  public static void d(String tag, String message) { log(Severity.LS_INFO, tag, message); }

  public static void e(String tag, String message) { log(Severity.LS_ERROR, tag, message); }

  public static void w(String tag, String message) { log(Severity.LS_WARNING, tag, message); }

  public static void v(String tag, String message) { log(Severity.LS_VERBOSE, tag, message); }
}
