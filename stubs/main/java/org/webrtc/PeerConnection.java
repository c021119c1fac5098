// Stand-in for the WebRTC native media engine's org.webrtc API: a peer connection that writes real SDP offers and
// answers from its local tracks, applies remote descriptions, reports host candidates, CONNECTED and the remote
// streams, and answers stats from its own state. No media leaves the process. Every callback runs on the
// connection's own signaling thread, never inside the call that caused it.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
  private static final String TAG = "PeerConnection";
  private static final AtomicInteger COUNT = new AtomicInteger();
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final String PROTO = "UDP/TLS/RTP/SAVPF";
  private static final List<String> CODECS = List.of("opus", "ISAC", "G722", "PCMU", "PCMA", "CN", "telephone-event",
      "VP8", "VP9", "H264", "rtx", "red", "ulpfec");

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String uri) { return new Builder(Collections.singletonList(uri)); }

    public static Builder builder(List<String> urls) { return new Builder(urls); }

    @Override
    public String toString() { return urls + " [" + username + ":" + password + "]"; }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) { this.urls = urls; }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() { return new IceServer(urls, username, password); }
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    default void onStandardizedIceConnectionChange(IceConnectionState newState) {}

    default void onConnectionChange(PeerConnectionState newState) {}

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {}

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

    default void onTrack(RtpTransceiver transceiver) {}
  }

  /** One m= section of a description. */
  private static final class Section {
    String kind;
    int port;
    String proto;
    List<String> payloads = new ArrayList<>();
    String mid;
    String direction = "sendrecv";
    String streamId;
    String trackId;
    Long ssrc;
    Integer bandwidthKbps;
    final List<String> attributes = new ArrayList<>();

    String firstPayload() { return payloads.isEmpty() ? null : payloads.get(0); }

    boolean sends() { return port != 0 && (direction.equals("sendrecv") || direction.equals("sendonly")); }

    boolean receives() { return port != 0 && (direction.equals("sendrecv") || direction.equals("recvonly")); }

    /** rtpmap, fmtp and rtcp-fb lines of the payload. */
    List<String> codecLines(String payload) {
      List<String> lines = new ArrayList<>();
      for (String line : attributes) {
        for (String prefix : new String[] {"a=rtpmap:", "a=fmtp:", "a=rtcp-fb:"}) {
          if (line.startsWith(prefix + payload + " ")) lines.add(line);
        }
      }
      return lines;
    }

    String codecName(String payload) {
      if (payload == null) return null;
      for (String line : attributes) {
        if (line.startsWith("a=rtpmap:" + payload + " ")) return line.substring(line.indexOf(' ') + 1).split("/")[0];
      }
      return null;
    }
  }

  /** A section to write: its codec lines, direction and the local track it sends, if any. */
  private static final class Outgoing {
    final String kind;
    final String proto;
    final String mid;
    final List<String> payloads;
    final List<String> codecLines;
    final String direction;
    final MediaStreamTrack track;
    final String streamId;

    Outgoing(String kind, String proto, String mid, List<String> payloads, List<String> codecLines, String direction,
        MediaStreamTrack track, String streamId) {
      this.kind = kind;
      this.proto = proto;
      this.mid = mid;
      this.payloads = payloads;
      this.codecLines = codecLines;
      this.direction = direction;
      this.track = track;
      this.streamId = streamId;
    }
  }

  private final Observer observer;
  private final boolean h264HighProfile;
  private final ThreadPoolExecutor signalingThread;
  private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
  private final Map<MediaStreamTrack, RtpSender> senders = new LinkedHashMap<>();
  private final Map<String, Long> localSsrcs = new HashMap<>();
  private final List<IceCandidate> remoteCandidates = new CopyOnWriteArrayList<>();
  private final String ufrag = randomToken(4);
  private final String pwd = randomToken(24);
  private final String cname = randomToken(16);
  private final String fingerprint;
  private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
  private final int basePort = 50000 + RANDOM.nextInt(10000);
  private volatile SessionDescription localDescription;
  private volatile SessionDescription remoteDescription;
  private volatile boolean closed;
  // Owned by the signaling thread.
  private int sessionVersion = 1;
  private final Map<String, String> mids = new HashMap<>();
  private SignalingState signalingState = SignalingState.STABLE;
  private IceGatheringState gatheringState = IceGatheringState.NEW;
  private IceConnectionState iceState = IceConnectionState.NEW;
  private final List<IceCandidate> localCandidates = new ArrayList<>();
  private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
  private final Map<MediaStreamTrack, Section> remoteTracks = new LinkedHashMap<>();
  private long connectedAtMs;

  PeerConnection(Observer observer, boolean h264HighProfile) {
    this.observer = observer;
    this.h264HighProfile = h264HighProfile;
    int number = COUNT.incrementAndGet();
    // Each connection has its own signaling thread, which ends after one idle second and is remade
    // on the next post. The library runs every connection of a factory on that factory's one
    // signaling thread.
    signalingThread = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
      Thread thread = new Thread(runnable, "signaling_thread-" + number);
      thread.setDaemon(true);
      return thread;
    });
    signalingThread.allowCoreThreadTimeOut(true);
    StringBuilder print = new StringBuilder();
    // The fingerprint is 32 random bytes written in sha-256 form, not the digest of any
    // certificate, whereas the library's is the digest of its DTLS certificate.
    for (int i = 0; i < 32; i++) print.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
    fingerprint = print.toString();
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    post(() -> {
      if (signalingState == SignalingState.CLOSED) {
        sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
        return;
      }
      List<Outgoing> sections = new ArrayList<>();
      for (String kind : new String[] {"audio", "video"}) {
        String receive = constraints == null ? null
            : constraints.find(kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
        boolean sent = false;
        for (MediaStream stream : localStreams) {
          for (MediaStreamTrack track : kind.equals("audio") ? stream.audioTracks : stream.videoTracks) {
            boolean recv = receive == null || receive.equals("true");
            // Codecs come from the fixed lists of offerPayloads and offerCodecLines, not from the
            // encoder and decoder factories the library builds its offer from.
            sections.add(new Outgoing(kind, PROTO, midFor(track.id), offerPayloads(kind), offerCodecLines(kind),
                recv ? "sendrecv" : "sendonly", track, stream.getId()));
            sent = true;
          }
        }
        if (!sent && "true".equals(receive)) {
          sections.add(new Outgoing(kind, PROTO, midFor("recv-" + kind), offerPayloads(kind), offerCodecLines(kind),
              "recvonly", null, null));
        }
      }
      sections.sort((a, b) -> Integer.compare(Integer.parseInt(a.mid), Integer.parseInt(b.mid)));
      Logging.d(TAG, "CreateOffer with " + sections.size() + " media sections");
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(sections, "actpass")));
    });
  }

  /** Mirrors the remote offer's media sections: same kinds, mids and common codecs. */
  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    post(() -> {
      if (signalingState != SignalingState.HAVE_REMOTE_OFFER && signalingState != SignalingState.HAVE_LOCAL_PRANSWER) {
        sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state.");
        return;
      }
      List<Section> remote = parse(remoteDescription.description);
      List<MediaStreamTrack> used = new ArrayList<>();
      List<Outgoing> sections = new ArrayList<>();
      for (Section offered : remote) {
        List<String> payloads = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        for (String payload : offered.payloads) {
          String name = offered.codecName(payload);
          if (name == null ? isStaticPayload(payload) : CODECS.contains(name)) {
            payloads.add(payload);
            lines.addAll(offered.codecLines(payload));
          }
        }
        boolean media = offered.kind.equals("audio") || offered.kind.equals("video");
        if (offered.port == 0 || !media || payloads.isEmpty()) {
          sections.add(new Outgoing(offered.kind, offered.proto, offered.mid, offered.payloads, List.of(), null, null, null));
          continue;
        }
        MediaStreamTrack track = null;
        String streamId = null;
        if (offered.receives()) {
          for (MediaStream stream : localStreams) {
            for (MediaStreamTrack candidate : stream.tracks()) {
              if (track == null && candidate.kind.equals(offered.kind) && !used.contains(candidate)) {
                track = candidate;
                streamId = stream.getId();
              }
            }
          }
        }
        if (track != null) used.add(track);
        String direction = track != null ? (offered.sends() ? "sendrecv" : "sendonly")
            : (offered.sends() ? "recvonly" : "inactive");
        sections.add(new Outgoing(offered.kind, offered.proto, offered.mid, payloads, lines, direction, track, streamId));
      }
      Logging.d(TAG, "CreateAnswer for " + sections.size() + " media sections");
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(sections, "active")));
    });
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    post(() -> {
      String error = check(sdp, true);
      if (error != null) {
        Logging.e(TAG, "SetLocalDescription failed: " + error);
        sdpObserver.onSetFailure(error);
        return;
      }
      localDescription = sdp;
      changeSignaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER
          : sdp.type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.STABLE);
      sdpObserver.onSetSuccess();
      // Candidates are gathered only after the first local description, all within this one task.
      // The library gathers asynchronously and reports each candidate as its network interfaces
      // yield it.
      if (gatheringState == IceGatheringState.NEW) gather(parse(sdp.description));
      connectIfReady();
    });
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    post(() -> {
      String error = check(sdp, false);
      if (error != null) {
        Logging.e(TAG, "SetRemoteDescription failed: " + error);
        sdpObserver.onSetFailure(error);
        return;
      }
      remoteDescription = sdp;
      changeSignaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER
          : sdp.type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_REMOTE_PRANSWER : SignalingState.STABLE);
      updateRemoteStreams(parse(sdp.description));
      sdpObserver.onSetSuccess();
      connectIfReady();
    });
  }

  public SessionDescription getRemoteDescription() { return remoteDescription; }

  /** Records a remote candidate; false without a remote description or once closed. */
  public boolean addIceCandidate(IceCandidate candidate) {
    // Only these cases are refused. Unlike the library, the candidate's mid and text are not
    // checked against the remote description, and a stored candidate is used only for the
    // candidate-pair stats.
    if (candidate == null || remoteDescription == null || closed) return false;
    remoteCandidates.add(candidate);
    Logging.v(TAG, "Remote candidate added: " + candidate.sdp);
    return true;
  }

  /** The stream's tracks, also those added later, are sent from the next offer or answer on. */
  public boolean addStream(MediaStream stream) {
    for (MediaStreamTrack track : stream.tracks()) track.checkNotDisposed();
    if (localStreams.contains(stream)) return false;
    localStreams.add(stream);
    return true;
  }

  /** One sender per local track; its parameters persist across calls. */
  public synchronized List<RtpSender> getSenders() {
    List<RtpSender> list = new ArrayList<>();
    for (MediaStream stream : localStreams) {
      // The same sender object is handed back for a track on every call, so its parameters
      // persist. The library's getSenders disposes the senders from the previous call and returns
      // new ones.
      for (MediaStreamTrack track : stream.tracks()) list.add(senders.computeIfAbsent(track, RtpSender::new));
    }
    return list;
  }

  /** Legacy stats about the given track (all tracks when null), the candidate pair and the video bandwidth. */
  public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
    post(() -> statsObserver.onComplete(stats(track)));
    return true;
  }

  public void close() {
    closed = true;
    // The state changes and observer calls below run after close returns, whereas the library's
    // close completes them before returning. closed is set first, so addIceCandidate refuses at
    // once.
    post(() -> {
      if (signalingState == SignalingState.CLOSED) return;
      changeSignaling(SignalingState.CLOSED);
      observer.onConnectionChange(PeerConnectionState.CLOSED);
      changeIce(IceConnectionState.CLOSED);
      Logging.d(TAG, "PeerConnection closed");
    });
  }

  private void post(Runnable task) {
    signalingThread.execute(() -> {
      try {
        task.run();
      } catch (RuntimeException e) {
        Logging.e(TAG, "Signaling task failed: " + e);
        e.printStackTrace();
      }
    });
  }

  /** Null when the description can be applied in the current signaling state, else the reason. */
  private String check(SessionDescription sdp, boolean local) {
    if (sdp == null) return "SessionDescription is NULL.";
    if (signalingState == SignalingState.CLOSED) return "Called in wrong state: closed";
    try {
      parse(sdp.description);
    } catch (RuntimeException e) {
      return "Failed to parse SessionDescription. " + e.getMessage();
    }
    SignalingState offerState = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
    SignalingState answeringState = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
    SignalingState prAnswerState = local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;
    boolean allowed = sdp.type == SessionDescription.Type.OFFER
        ? signalingState == SignalingState.STABLE || signalingState == offerState
        : signalingState == answeringState || signalingState == prAnswerState;
    return allowed ? null : "Called in wrong state: " + signalingState + " for " + sdp.type.canonicalForm();
  }

  private void changeSignaling(SignalingState state) {
    if (signalingState == state) return;
    signalingState = state;
    observer.onSignalingChange(state);
  }

  private void changeIce(IceConnectionState state) {
    iceState = state;
    observer.onIceConnectionChange(state);
    observer.onStandardizedIceConnectionChange(state);
  }

  /** Host candidates, one per media section, between GATHERING and COMPLETE. */
  private void gather(List<Section> sections) {
    gatheringState = IceGatheringState.GATHERING;
    observer.onIceGatheringChange(gatheringState);
    for (int index = 0; index < sections.size(); index++) {
      Section section = sections.get(index);
      if (section.port == 0) continue;
      // Loopback host candidates with no socket opened. The port is basePort plus the section
      // index, and rejected sections keep their index: with basePort 51234 and section 1 rejected,
      // section 0 gets 51234 and section 2 gets 51236.
      IceCandidate candidate = new IceCandidate(section.mid, index, "candidate:" + (1000 + index)
          + " 1 udp 2122260223 127.0.0.1 " + (basePort + index) + " typ host generation 0 ufrag " + ufrag
          + " network-id 1");
      localCandidates.add(candidate);
      observer.onIceCandidate(candidate);
    }
    gatheringState = IceGatheringState.COMPLETE;
    observer.onIceGatheringChange(gatheringState);
  }

  private void connectIfReady() {
    // CONNECTED follows as soon as both descriptions are set and signaling is STABLE, with no
    // remote candidate and no connectivity check, where the library needs a successful ICE check.
    // Once CONNECTED, later renegotiations change nothing here.
    if (localDescription == null || remoteDescription == null || signalingState != SignalingState.STABLE) return;
    if (iceState == IceConnectionState.CONNECTED || iceState == IceConnectionState.CLOSED) return;
    changeIce(IceConnectionState.CHECKING);
    observer.onConnectionChange(PeerConnectionState.CONNECTING);
    connectedAtMs = System.currentTimeMillis();
    changeIce(IceConnectionState.CONNECTED);
    observer.onIceConnectionReceivingChange(true);
    observer.onConnectionChange(PeerConnectionState.CONNECTED);
    Logging.d(TAG, "PeerConnection connected");
  }

  /** One stream per remote msid stream id ("default" without msid), one track per section the remote sends. */
  private void updateRemoteStreams(List<Section> sections) {
    Map<String, MediaStream> current = new LinkedHashMap<>();
    Map<MediaStreamTrack, Section> tracks = new LinkedHashMap<>();
    for (int index = 0; index < sections.size(); index++) {
      Section section = sections.get(index);
      boolean audio = section.kind.equals("audio");
      if (!section.sends() || !(audio || section.kind.equals("video"))) continue;
      String streamId = section.streamId != null ? section.streamId : "default";
      String trackId = section.trackId != null ? section.trackId : streamId + (audio ? "a" : "v") + index;
      MediaStream stream = current.computeIfAbsent(streamId,
          id -> remoteStreams.containsKey(id) ? remoteStreams.get(id) : new MediaStream(id));
      MediaStreamTrack track = null;
      for (MediaStreamTrack existing : stream.tracks()) if (existing.id.equals(trackId)) track = existing;
      if (track == null) {
        if (audio) stream.addTrack((AudioTrack) (track = new AudioTrack(trackId)));
        else stream.addTrack((VideoTrack) (track = new VideoTrack(trackId, null)));
      }
      // A remote section without an a=ssrc line gets a made-up ssrc, cached under "remote:" plus
      // the track id, so each later parse and the stats reuse it.
      if (section.ssrc == null) section.ssrc = ssrcFor("remote:" + trackId);
      tracks.put(track, section);
    }
    remoteTracks.clear();
    remoteTracks.putAll(tracks);
    for (Map.Entry<String, MediaStream> gone : new ArrayList<>(remoteStreams.entrySet())) {
      if (!current.containsKey(gone.getKey())) observer.onRemoveStream(gone.getValue());
    }
    for (Map.Entry<String, MediaStream> added : current.entrySet()) {
      if (!remoteStreams.containsKey(added.getKey())) observer.onAddStream(added.getValue());
    }
    remoteStreams.clear();
    remoteStreams.putAll(current);
  }

  private static List<Section> parse(String sdp) {
    if (sdp == null || !sdp.trim().startsWith("v=")) throw new IllegalArgumentException("Expect line: v=");
    List<Section> sections = new ArrayList<>();
    Section section = null;
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith("m=")) {
        String[] parts = line.substring(2).trim().split(" +");
        if (parts.length < 3) throw new IllegalArgumentException("Invalid m= line: " + line);
        section = new Section();
        section.kind = parts[0];
        section.port = Integer.parseInt(parts[1]);
        section.proto = parts[2];
        for (int i = 3; i < parts.length; i++) section.payloads.add(parts[i]);
        section.mid = String.valueOf(sections.size());
        sections.add(section);
      } else if (section != null) {
        section.attributes.add(line);
        if (line.startsWith("a=mid:")) section.mid = line.substring(6).trim();
        else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) section.direction = line.substring(2);
        else if (line.startsWith("b=AS:")) section.bandwidthKbps = Integer.valueOf(line.substring(5).trim());
        else if (line.startsWith("a=msid:")) setMsid(section, line.substring(7).trim().split(" "));
        else if (line.startsWith("a=ssrc:")) {
          String[] parts = line.substring(7).split(" ");
          if (section.ssrc == null) section.ssrc = Long.valueOf(parts[0]);
          if (parts.length > 2 && parts[1].startsWith("msid:") && section.streamId == null) {
            setMsid(section, new String[] {parts[1].substring(5), parts[2]});
          }
        }
      }
    }
    return sections;
  }

  private static void setMsid(Section section, String[] ids) {
    section.streamId = ids[0].equals("-") ? null : ids[0];
    if (ids.length > 1) section.trackId = ids[1];
  }

  private static boolean isStaticPayload(String payload) {
    try {
      return Integer.parseInt(payload) < 96;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  private List<String> offerPayloads(String kind) {
    if (kind.equals("audio")) return List.of("103", "111", "0");
    return h264HighProfile ? List.of("96", "98", "100") : List.of("96", "98");
  }

  private List<String> offerCodecLines(String kind) {
    if (kind.equals("audio")) {
      return List.of("a=rtpmap:103 ISAC/16000", "a=rtpmap:111 opus/48000/2", "a=rtcp-fb:111 transport-cc",
          "a=fmtp:111 minptime=10;useinbandfec=1", "a=rtpmap:0 PCMU/8000");
    }
    List<String> lines = new ArrayList<>(List.of("a=rtpmap:96 VP8/90000", "a=rtcp-fb:96 nack", "a=rtcp-fb:96 nack pli",
        "a=rtpmap:98 H264/90000", "a=rtcp-fb:98 nack", "a=rtcp-fb:98 nack pli",
        "a=fmtp:98 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f"));
    if (h264HighProfile) {
      lines.addAll(List.of("a=rtpmap:100 H264/90000", "a=rtcp-fb:100 nack", "a=rtcp-fb:100 nack pli",
          "a=fmtp:100 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=640c1f"));
    }
    return lines;
  }

  private String midFor(String key) { return mids.computeIfAbsent(key, k -> String.valueOf(mids.size())); }

  private synchronized long ssrcFor(String key) {
    return localSsrcs.computeIfAbsent(key, k -> (long) (RANDOM.nextInt(Integer.MAX_VALUE) + 1));
  }

  private String write(List<Outgoing> sections, String setup) {
    List<String> lines = new ArrayList<>(List.of("v=0", "o=- " + sessionId + " " + sessionVersion++ + " IN IP4 127.0.0.1",
        "s=-", "t=0 0"));
    StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
    List<String> streamIds = new ArrayList<>();
    for (Outgoing section : sections) {
      if (section.direction != null) bundle.append(' ').append(section.mid);
      if (section.streamId != null && !streamIds.contains(section.streamId)) streamIds.add(section.streamId);
    }
    lines.add(bundle.toString());
    lines.add("a=msid-semantic: WMS" + (streamIds.isEmpty() ? "" : " " + String.join(" ", streamIds)));
    for (Outgoing section : sections) {
      String mLine = "m=" + section.kind + (section.direction == null ? " 0 " : " 9 ") + section.proto
          + (section.payloads.isEmpty() ? "" : " " + String.join(" ", section.payloads));
      lines.add(mLine);
      lines.add("c=IN IP4 0.0.0.0");
      if (section.direction == null) {
        lines.addAll(List.of("a=mid:" + section.mid, "a=inactive"));
        continue;
      }
      boolean sending = section.track != null && section.direction.startsWith("send");
      lines.addAll(List.of("a=rtcp:9 IN IP4 0.0.0.0", "a=ice-ufrag:" + ufrag, "a=ice-pwd:" + pwd,
          "a=ice-options:trickle", "a=fingerprint:sha-256 " + fingerprint, "a=setup:" + setup, "a=mid:" + section.mid,
          "a=" + section.direction));
      if (sending) lines.add("a=msid:" + section.streamId + " " + section.track.id);
      lines.add("a=rtcp-mux");
      lines.addAll(section.codecLines);
      if (sending) {
        long ssrc = ssrcFor(section.track.id);
        lines.add("a=ssrc:" + ssrc + " cname:" + cname);
        lines.add("a=ssrc:" + ssrc + " msid:" + section.streamId + " " + section.track.id);
      }
    }
    return String.join("\r\n", lines) + "\r\n";
  }

  private StatsReport[] stats(MediaStreamTrack filter) {
    double now = System.currentTimeMillis();
    long elapsedMs = iceState == IceConnectionState.CONNECTED ? (long) now - connectedAtMs : 0;
    List<Section> local = localDescription == null ? List.of() : parse(localDescription.description);
    List<Section> remote = remoteDescription == null ? List.of() : parse(remoteDescription.description);
    List<StatsReport> reports = new ArrayList<>();
    long totalSent = 0;
    long totalReceived = 0;
    long videoBitrate = 0;
    for (RtpSender sender : getSenders()) {
      MediaStreamTrack track = sender.track();
      Section section = null;
      for (Section candidate : local) if (track.id.equals(candidate.trackId) && candidate.sends()) section = candidate;
      if (section == null) continue;
      boolean video = track.kind.equals(MediaStreamTrack.VIDEO_TRACK_KIND);
      long bitrate = bitrate(track.kind, sender.maxBitrateBps(), remote);
      // Traffic is computed rather than counted as in the library. After 10000 ms connected at
      // 1000000 bps, a sender reports 10000 x 1000000 / 8000 = 1250000 bytes and 1250000 / 1200 =
      // 1041 packets.
      long bytes = elapsedMs * bitrate / 8000;
      totalSent += bytes;
      if (video) videoBitrate += bitrate;
      if (filter != null && filter != track) continue;
      String codec = negotiatedCodec(section, local, remote);
      long ssrc = ssrcFor(track.id);
      List<StatsReport.Value> values = new ArrayList<>(List.of(value("ssrc", ssrc), value("mediaType", track.kind),
          value("googTrackId", track.id), value("transportId", "Channel-" + section.mid + "-1"),
          value("bytesSent", bytes), value("packetsSent", bytes / 1200), value("googCodecName", codec)));
      if (video) {
        VideoTrack videoTrack = (VideoTrack) track;
        values.addAll(List.of(value("codecImplementationName", implementationOf(codec)),
            value("googFrameWidthSent", videoTrack.lastWidth), value("googFrameHeightSent", videoTrack.lastHeight),
            value("framesEncoded", videoTrack.framesDelivered)));
      }
      reports.add(report("ssrc_" + ssrc + "_send", "ssrc", now, values));
    }
    for (Map.Entry<MediaStreamTrack, Section> entry : remoteTracks.entrySet()) {
      MediaStreamTrack track = entry.getKey();
      Section section = entry.getValue();
      long bytes = elapsedMs * bitrate(track.kind, null, List.of(section)) / 8000;
      totalReceived += bytes;
      if (filter != null && filter != track) continue;
      reports.add(report("ssrc_" + section.ssrc + "_recv", "ssrc", now, List.of(value("ssrc", section.ssrc),
          value("mediaType", track.kind), value("googTrackId", track.id), value("bytesReceived", bytes),
          value("packetsReceived", bytes / 1200), value("googCodecName", negotiatedCodec(section, local, remote)))));
    }
    if (!localCandidates.isEmpty()) {
      // The pair is always the first local and first remote candidate, not a pair selected by ICE
      // checks.
      String remoteAddress = remoteCandidates.isEmpty() ? "" : address(remoteCandidates.get(0).sdp);
      reports.add(report("Conn-" + localCandidates.get(0).sdpMid + "-1-0", "googCandidatePair", now, List.of(
          value("googActiveConnection", iceState == IceConnectionState.CONNECTED),
          value("googLocalAddress", address(localCandidates.get(0).sdp)), value("googRemoteAddress", remoteAddress),
          value("googTransportType", "udp"), value("bytesSent", totalSent), value("bytesReceived", totalReceived))));
    }
    // The bandwidth estimate is just the summed video bitrate of the senders, not the output of a
    // bandwidth estimator. It is 0 unless ICE is CONNECTED.
    long bandwidth = iceState == IceConnectionState.CONNECTED ? videoBitrate : 0;
    reports.add(report("bweforvideo", "VideoBwe", now, List.of(value("googAvailableSendBandwidth", bandwidth),
        value("googTargetEncBitrate", bandwidth), value("googActualEncBitrate", bandwidth))));
    return reports.toArray(new StatsReport[0]);
  }

  /** First codec of the answer's section with the same mid: the one both sides use. */
  private String negotiatedCodec(Section own, List<Section> local, List<Section> remote) {
    List<Section> answer = localDescription != null && localDescription.type == SessionDescription.Type.ANSWER ? local : remote;
    for (Section section : answer) if (section.mid.equals(own.mid)) return section.codecName(section.firstPayload());
    return own.codecName(own.firstPayload());
  }

  /** Sender limit, then the b=AS of the peer's first section of that kind, then a default. */
  private static long bitrate(String kind, Integer maxBitrateBps, List<Section> peerSections) {
    // For example, a video sender limited to 2000000 bps facing a peer section with b=AS:500 gets
    // min(1000000, 2000000) = 1000000, then min(1000000, 500000) = 500000 bps.
    long bitrate = kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND) ? 32000 : 1000000;
    if (maxBitrateBps != null) bitrate = Math.min(bitrate, maxBitrateBps);
    for (Section section : peerSections) {
      if (section.kind.equals(kind) && section.bandwidthKbps != null) return Math.min(bitrate, section.bandwidthKbps * 1000L);
    }
    return bitrate;
  }

  private static String implementationOf(String codec) {
    // Implementation names are fixed by codec name, not taken from the encoder actually in use as
    // in the library. Any other codec gives its own name, and null gives "null".
    if ("VP8".equals(codec) || "VP9".equals(codec)) return "libvpx";
    return "H264".equals(codec) ? "OpenH264" : String.valueOf(codec);
  }

  /** "ip:port" of a candidate line. */
  private static String address(String candidate) {
    String[] parts = candidate.replaceFirst("^a=", "").split(" ");
    return parts.length > 5 ? parts[4] + ":" + parts[5] : "";
  }

  private static StatsReport.Value value(String name, Object value) { return new StatsReport.Value(name, String.valueOf(value)); }

  private static StatsReport report(String id, String type, double timestamp, List<StatsReport.Value> values) {
    return new StatsReport(id, type, timestamp, values.toArray(new StatsReport.Value[0]));
  }

  private static String randomToken(int length) {
    String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    StringBuilder token = new StringBuilder();
    for (int i = 0; i < length; i++) token.append(chars.charAt(RANDOM.nextInt(chars.length())));
    return token.toString();
  }
}
