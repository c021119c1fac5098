// Stand-in for the WebRTC native media engine's org.webrtc API: base of audio and video tracks.
package org.webrtc;

public class MediaStreamTrack {
  public static final String AUDIO_TRACK_KIND = "audio";
  public static final String VIDEO_TRACK_KIND = "video";

  final String id;
  final String kind;
  private volatile boolean enabled = true;
  private volatile boolean disposed;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public String id() { checkNotDisposed(); return id; }

  public String kind() { checkNotDisposed(); return kind; }

  public boolean enabled() { checkNotDisposed(); return enabled; }

  public boolean setEnabled(boolean enable) {
    checkNotDisposed();
    enabled = enable;
    return true;
  }

  public void dispose() { disposed = true; }

  /** Like the native track, a disposed track can no longer be used. */
  void checkNotDisposed() {
    if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
  }
}
