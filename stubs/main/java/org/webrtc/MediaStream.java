// Stand-in for the WebRTC native media engine's org.webrtc API: a labelled group of audio and video tracks.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStream {
  public final List<AudioTrack> audioTracks = new CopyOnWriteArrayList<>();
  public final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<>();
  private final String id;

  MediaStream(String id) { this.id = id; }

  public String getId() { return id; }

  public boolean addTrack(AudioTrack track) {
    track.checkNotDisposed();
    return !audioTracks.contains(track) && audioTracks.add(track);
  }

  public boolean addTrack(VideoTrack track) {
    track.checkNotDisposed();
    return !videoTracks.contains(track) && videoTracks.add(track);
  }

  /** Audio tracks first, then video tracks. */
  List<MediaStreamTrack> tracks() {
    List<MediaStreamTrack> all = new ArrayList<>(audioTracks);
    all.addAll(videoTracks);
    return all;
  }

  @Override
  public String toString() { return "[" + id + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]"; }
}
