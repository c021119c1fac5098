// Stand-in for the WebRTC native media engine's org.webrtc API: global setup and the factory of connections, sources
// and tracks.
package org.webrtc;

import android.content.Context;
import java.util.List;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
  private static final String TAG = "PeerConnectionFactory";
  private static volatile boolean initialized;

  public static class InitializationOptions {
    final Context applicationContext;
    final String fieldTrials;
    final boolean enableInternalTracer;
    final Loggable loggable;
    final Logging.Severity loggableSeverity;

    private InitializationOptions(Builder builder) {
      applicationContext = builder.applicationContext;
      fieldTrials = builder.fieldTrials;
      enableInternalTracer = builder.enableInternalTracer;
      loggable = builder.loggable;
      loggableSeverity = builder.loggableSeverity;
    }

    public static Builder builder(Context applicationContext) { return new Builder(applicationContext); }

    public static class Builder {
      private final Context applicationContext;
      private String fieldTrials = "";
      private boolean enableInternalTracer;
      private Loggable loggable;
      private Logging.Severity loggableSeverity;

      Builder(Context applicationContext) { this.applicationContext = applicationContext; }

      public Builder setFieldTrials(String fieldTrials) {
        this.fieldTrials = fieldTrials;
        return this;
      }

      public Builder setEnableInternalTracer(boolean enableInternalTracer) {
        this.enableInternalTracer = enableInternalTracer;
        return this;
      }

      /** Engine log messages of at least this severity go to loggable. */
      public Builder setInjectableLogger(Loggable loggable, Logging.Severity severity) {
        this.loggable = loggable;
        this.loggableSeverity = severity;
        return this;
      }

      public InitializationOptions createInitializationOptions() { return new InitializationOptions(this); }
    }
  }

  /** Must run before a factory is built; a later call replaces the injected logger (or removes it). */
  public static void initialize(InitializationOptions options) {
    if (options.loggable != null) {
      Logging.injectLoggable(options.loggable, options.loggableSeverity);
    } else {
      Logging.deleteInjectedLoggable();
    }
    initialized = true;
    // Field trials and the internal tracer are only logged in this stub, while the real library
    // passes them to the native engine.
    Logging.d(TAG, "PeerConnectionFactory initialized, field trials: " + options.fieldTrials
        + ", internal tracer: " + options.enableInternalTracer);
  }

  public static Builder builder() { return new Builder(); }

  public static class Builder {
    private DefaultVideoEncoderFactory videoEncoderFactory;
    private DefaultVideoDecoderFactory videoDecoderFactory;
    private AudioDeviceModule audioDeviceModule;

    private Builder() {}

    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) {
      videoEncoderFactory = factory;
      return this;
    }

    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
      videoDecoderFactory = factory;
      return this;
    }

    public Builder setAudioDeviceModule(AudioDeviceModule module) {
      audioDeviceModule = module;
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) {
        throw new IllegalStateException(
            "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      }
      // The decoder factory and audio device module set on this builder are dropped in this stub,
      // unlike the real library, which hands both to the native factory.
      return new PeerConnectionFactory(videoEncoderFactory);
    }
  }

  private final DefaultVideoEncoderFactory videoEncoderFactory;

  private PeerConnectionFactory(DefaultVideoEncoderFactory videoEncoderFactory) {
    this.videoEncoderFactory = videoEncoderFactory;
    Logging.d(TAG, "PeerConnectionFactory created");
  }

  /** iceServers may be null; the stand-in gathers host candidates only. */
  public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
    if (observer == null) return null;
    return new PeerConnection(observer, videoEncoderFactory != null && videoEncoderFactory.enableH264HighProfile);
  }

  public MediaStream createLocalMediaStream(String label) { return new MediaStream(label); }

  /**
   * The constraints are ignored in this stub, and so are the audio source in createAudioTrack and
   * the screencast flag in createVideoSource, while the real library passes each to native code.
   */
  public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

  public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }

  public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

  public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id, source); }
}
