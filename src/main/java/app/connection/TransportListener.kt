package app.connection

import com.privator.core_av.PrivatorCoreAV
import io.socket.emitter.Emitter

/**
 * Logs each transport (polling, websocket) the socket manager opens
 */
class TransportListener private constructor() : Emitter.Listener {

    override fun call(vararg args: Any?) {
        (PrivatorCoreAV.getInstance() as? PrivatorCoreAV)?.logger?.debug(8, message = "Socket transport ${args.firstOrNull()?.javaClass?.simpleName}")
    }

    companion object {
        val instance = TransportListener()
    }
}
