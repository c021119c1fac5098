/*
 * Logs at debug level the class name of its first argument each time it is called, and nothing
 * when no PrivatorCoreAV instance exists.
 */
package app.connection

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.utils.logging.CoreLogger
import io.socket.emitter.Emitter

/**
 * Logs each transport (polling, websocket) the socket manager opens
 */
class TransportListener private constructor() : Emitter.Listener {

    override fun call(vararg args: Any?) {
        (PrivatorCoreAV.getInstance() as? PrivatorCoreAV)?.logger?.debug(CoreLogger.ROOM, message = "Socket transport ${args.firstOrNull()?.javaClass?.simpleName}")
    }

    /**
     * The constructor is private, so this is the one instance.
     */
    companion object {
        val instance = TransportListener()
    }
}
