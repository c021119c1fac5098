package app.handshake.sdp

import app.handshake.listeners.PeerConnectionHandshakeListener
import app.observer.util.executeLocked
import app.sdp.codec.SdpCodecPreference
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.utils.logging.CoreLogger
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Drives one side of an SDP exchange. Steps run on coreThread; listener callbacks run on the core
 * executor.
 */
internal abstract class BaseSdpObserver(val peerConnection: PeerConnection,
                                        val bandwidthStrategy: AbstractBandwidthThrottlingStrategy?,
                                        val handshakeListener: PeerConnectionHandshakeListener) : SdpObserver {

    /**
     * Throws at construction if PrivatorCoreAV.instance is null.
     */
    val privatorCore: PrivatorCoreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
    protected val sdpMunger = SdpCodecPreference()
    protected var localDescription: SessionDescription? = null
    /**
     * True while the description just set is the remote one; onSetSuccess uses it to choose
     * between answering and reporting the local description.
     */
    protected var isRemoteDescription = false

    /**
     * Applies the bandwidth limit and the audio codec preference to the description
     * and stores the result as local description
     * @param description the SDP
     */
    private fun transformDescription(description: SessionDescription?) {
        // Bandwidth override first, then audio codec preference. If applyCodecPreferences returns
        // null, the unmodified input is stored without the bandwidth override; a null input stays
        // null.
        localDescription = description?.let { desc ->
            sdpMunger.applyCodecPreferences(bandwidthStrategy?.overrideSDPMaxBw(desc) ?: desc,
                    SdpCodecPreference.Codec.AudioCodec(), null) ?: description
        } ?: description

    }

    /**
     * Caps the first encoding of each audio sender at 32000 bps. Parameters are written back, or
     * the change does not apply. Any throwable, such as a sender with no encodings, is only
     * logged, so the handshake still completes.
     */
    private fun setAudioMaxBitrate() {
        privatorCore.logger?.info(CoreLogger.PEER_CONNECTION, message = "Setting max bit rate for audio track to 32k...")
        try {
            peerConnection.senders.forEach {
                if (it.track()?.kind() == "audio") {
                    val parameters = it.parameters
                    parameters.encodings[0]?.maxBitrateBps = 32000
                    it.parameters = parameters
                }
            }
        } catch (e: Throwable) {
            privatorCore.logger?.error(CoreLogger.PEER_CONNECTION, message = "Could not set 32k as max bitrate bps for audio track!")
        }
    }

    /**
     * Report error in case of a non nullable param is null
     * @param description SessionDescription?
     */
    private fun reportIfNull(description: SessionDescription?) = if (description == null) {
        reportError("Session Description was null!!")
        true
    } else false


    /**
     * Report the success on the core executor
     */
    private fun notifyDescriptionReady() {
        if (reportIfNull(localDescription)) return
        privatorCore.executor.executeLocked { handshakeListener.onLocalDescriptionSet(peerConnection, localDescription) }
    }

    /**
     * Report error on the core executor
     * @param message String
     */
    private fun reportError(message: String) {
        privatorCore.executor.executeLocked {
            privatorCore.logger?.error(CoreLogger.PEER_CONNECTION, message = message)
            handshakeListener.onHandshakeError(peerConnection, message)
        }
    }

    /**
     * Handle session description
     * @param description SessionDescription
     */
    fun handleSessionDescription(description: SessionDescription? = null) {
        // Set before posting, so a non-null remote description sends the next onSetSuccess down
        // the answering branch.
        isRemoteDescription = description != null
        privatorCore.coreThread.post {
            transformDescription(description)
            processSessionDescription(description)
        }
    }

    /**
     * Process session description
     * @param description SessionDescription
     */
    abstract fun processSessionDescription(description: SessionDescription?)

    /**
     * Create Answer if needed
     * @param description SessionDescription
     */
    abstract fun createAnswerIfNeeded(description: SessionDescription?)

    /**
     * Set local description
     * @param description SessionDescription
     */
    abstract fun applyLocalDescription(description: SessionDescription?)

    /**
     * Notifies when a SDPType is created
     * @param description SessionDescription
     */
    override fun onCreateSuccess(description: SessionDescription?) {
        if (reportIfNull(description)) return
        // The next set is the local description, so onSetSuccess must report it rather than try to
        // answer again.
        isRemoteDescription = false
        privatorCore.coreThread.post {
            transformDescription(description)
            applyLocalDescription(localDescription)
        }
    }

    /**
     * Notifies when an error occurs during the SDPType creation
     * @param reason String?
     */
    override fun onCreateFailure(reason: String?) {
        reportError("Failed to create a session description!! Reason of failure: $reason")
    }

    /**
     * Notifies when local or remote description is set
     */
    override fun onSetSuccess() {
        if (isRemoteDescription) {
            privatorCore.executor.executeLocked { handshakeListener.onHandshakeStarted(peerConnection) }
            // Passes the stored, transformed copy of the remote description; subclasses use only
            // its type.
            privatorCore.coreThread.post { createAnswerIfNeeded(localDescription) }
        } else {
            // The cap is applied after the local description is set and before listeners are told.
            setAudioMaxBitrate()
            notifyDescriptionReady()
        }
    }

    /**
     * Notifies when set local or remote description fails
     * @param reason String?
     */
    override fun onSetFailure(reason: String?) {
        reportError("Failed to set a session description!! Reason of failure: $reason")
    }
}
