/*
 * Builds offer media constraints from these options' audio and video flags.
 */
package app.peer.connection

import com.privator.core_av.networking.models.PubSubOptions
import org.webrtc.MediaConstraints

internal fun PubSubOptions.getMediaConstraints(): MediaConstraints {
    return createOfferConstraints(withAudio, withVideo)
}
