package app.video.yuv

import java.util.IdentityHashMap
import org.webrtc.MediaSource

internal object SourceRegistry {
    private val sources: MutableMap<String, MediaSource> = LinkedHashMap()
    // How many dispatchers use each source.
    private val users: MutableMap<MediaSource, Int> = IdentityHashMap()

    fun register(key: String, source: MediaSource) {
        // Each call counts one more user of source. The first registration for a key wins until it
        // is unregistered.
        users[source] = (users[source] ?: 0) + 1
        if (sources[key] != null) return
        sources[key] = source
    }

    /**
     * Drops one user of source. The last one also removes its entry and gets true, to dispose it.
     */
    fun unregister(key: String, source: MediaSource): Boolean {
        val left = (users.remove(source) ?: 1) - 1
        if (left > 0) users[source] = left else if (sources[key] === source) sources.remove(key)
        return left <= 0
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
        users.clear()
    }
}
