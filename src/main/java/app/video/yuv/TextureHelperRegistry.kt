package app.video.yuv

import java.lang.ref.WeakReference
import org.webrtc.SurfaceTextureHelper

internal object TextureHelperRegistry {
    /**
     * Keys are held until unregistered. Values are weak references, so a helper can be collected
     * while still listed.
     */
    private val helpers: MutableMap<String, WeakReference<SurfaceTextureHelper>> = HashMap()

    fun register(key: String, helper: SurfaceTextureHelper) {
        // The first registration wins. An entry whose helper was collected still blocks a new one
        // until unregistered.
        if (helpers[key] != null) return
        helpers[key] = WeakReference(helper)
    }

    fun unregister(key: String): WeakReference<SurfaceTextureHelper>? {
        return helpers.remove(key)
    }

    fun getHelper(key: String): SurfaceTextureHelper? {
        // Null when the key is unknown or the helper was collected.
        return helpers[key]?.get()
    }

    fun getAll(): Collection<WeakReference<SurfaceTextureHelper>> {
        return helpers.values
    }

    fun clear() {
        helpers.clear()
    }
}
