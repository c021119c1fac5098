/*
 * Callbacks for a connection's handshake lifecycle: started, ended, a LicodeHandshakeMessage
 * produced for it, and failure with a text reason.
 */
package app.handshake.listeners

import app.peer.connection.AbstractPeerConnection
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage

interface LicodeHandshakeListener {

    fun onHandshakeStarted(connection: AbstractPeerConnection)

    fun onHandshakeEnded(connection: AbstractPeerConnection)

    fun onMessageReady(connection: AbstractPeerConnection, message: LicodeHandshakeMessage)

    fun onHandshakeFailed(connection: AbstractPeerConnection, reason: String)
}
