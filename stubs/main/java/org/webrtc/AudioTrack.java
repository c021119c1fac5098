// Stand-in for the WebRTC native media engine's org.webrtc API: an audio track (local from an AudioSource, or remote).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) { super(id, AUDIO_TRACK_KIND); }
}
