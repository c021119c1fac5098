package app.peer.connection

import com.privator.core_av.networking.internal.models.Candidate
import com.privator.core_av.networking.internal.models.IceServer
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection

/**
 * A null or blank username yields a server without credentials, and credential is then ignored.
 */
fun IceServer.toPeerIceServer(): PeerConnection.IceServer =
    /* If username is null or blank */
    if (username.isNullOrBlank()) PeerConnection.IceServer
        /* Build only with Server */
        .builder(url).createIceServer()
    else PeerConnection.IceServer
        /* Build with Server, User and Credentials */
        .builder(url).setUsername(username).setPassword(credential)
        .createIceServer()

/** @return a list of PeerConnection ice servers or an empty list if null */
fun List<IceServer>?.toPeerIceServers() = this?.map { it.toPeerIceServer() } ?: listOf()

/**
 * @return a valid IceCandidate or null if remoteCandidate is not valid
 */
fun Candidate?.toIceCandidate() = this?.run { when {
    // The end markers, with or without the a= prefix, signal the end of candidates and yield null.
    candidate.isNullOrBlank() || candidate == "end" || candidate == "a=end" -> null
    else -> IceCandidate(sdpMid, sdpMLineIndex, candidate)
}}

/**
 *  @return a valid Candidate or an end Candidate when IceCandidate is null
 */
fun IceCandidate?.toCandidate() = when {
    // Outgoing SDP gets an a= prefix. Null becomes the end marker with index 0 and mid "end",
    // which toIceCandidate maps back to null.
    this != null -> Candidate(sdpMLineIndex, sdpMid, "a=$sdp")
    else -> Candidate(0, "end", "end")
}

/*
 * Creates simple optional constraints.
 */
fun createOptionalConstraints() =
    MediaConstraints().apply {
        optional.apply {
            add(MediaConstraints.KeyValuePair("RtpDataChannels", "false"))
            add(MediaConstraints.KeyValuePair("EnableDtlsSrtp", "true"))
            add(MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"))
        }
    }

/*
 * Creates an empty constraints.
 */
fun createEmptyConstraints(empty: Boolean = false) =
    MediaConstraints()

/*
 * Creates Constraints for offer.
 */
fun createOfferConstraints(receiveAudio: Boolean? = false, receiveVideo: Boolean? = false): MediaConstraints {
    return MediaConstraints().apply {
        mandatory.apply {
            // A null argument is sent as the string "null", not "false".
            add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", receiveAudio.toString()))
            add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", receiveVideo.toString()))
        }
    }
}

fun booleanToString(value: Boolean = false): String {
    return if (value) {
        "true"
    } else {
        "false"
    }
}
