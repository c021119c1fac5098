package app.video.yuv

import org.webrtc.MediaSource

internal object SourceRegistry {
    private val sources: MutableMap<String, MediaSource> = LinkedHashMap()

    fun register(key: String, track: MediaSource) {
        // The first registration for a key wins until it is unregistered.
        if (sources[key] != null) return
        sources[key] = track
    }

    fun unregister(key: String): MediaSource? {
        return sources.remove(key)
    }

    fun getSource(key: String): MediaSource? {
        return sources[key]
    }

    fun getAll(): Collection<MediaSource> {
        // A live view of the map in insertion order, not a copy.
        return sources.values
    }

    fun clear() {
        sources.clear()
    }
}
