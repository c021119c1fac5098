package app.signaling.room

import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage

/**
 * Only non-null messages can reach this listener, so null messages must be dropped before
 * dispatch.
 */
interface HandshakeMessageListener {

    /**
     * Notify when a message is received from signaling
     *
     * @param message the message received
     */
    fun onHandshakeMessage(message: LicodeHandshakeMessage)
}
