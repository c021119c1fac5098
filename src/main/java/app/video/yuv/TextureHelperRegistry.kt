package app.video.yuv

import java.lang.ref.WeakReference
import org.webrtc.SurfaceTextureHelper

internal object TextureHelperRegistry {
    /**
     * Keys are held until unregistered. Values are weak references, so a helper can be collected
     * while still listed.
     */
    private val sources: MutableMap<String, WeakReference<SurfaceTextureHelper>> = HashMap()

    fun register(key: String, helper: SurfaceTextureHelper) {
        // The first registration wins. An entry whose helper was collected still blocks a new one
        // until unregistered.
        if (sources[key] != null) return
        sources[key] = WeakReference(helper)
    }

    fun unregister(key: String): WeakReference<SurfaceTextureHelper>? {
        return sources.remove(key)
    }

    fun getHelper(key: String): SurfaceTextureHelper? {
        // Null when the key is unknown or the helper was collected.
        return sources[key]?.get()
    }

    fun getAll(): Collection<WeakReference<SurfaceTextureHelper>> {
        return sources.values
    }

    fun clear() {
        sources.clear()
    }
}
