package app.sdp.codec

import org.webrtc.SessionDescription
import java.util.regex.Pattern

class SdpCodecPreference {

    sealed class Codec(val kind: String, val name: String) {

        class AudioCodec(name: String? = null) : Codec("audio", name ?: "opus")
        /**
         * A null name falls back to "opus" for audio and "H264" for video.
         */
        class VideoCodec(name: String? = null) : Codec("video", name ?: "H264")
    }

    /**
     * Moves the payloads of a specific codec to the front of the media row, so that the codec is preferred
     *
     * @param sessionDescription the offer or the answer
     * @param kind the media kind: video, audio
     * @param codec the codec name listed in the rtpmap: e.g. H264, opus, VP8
     *
     * @return the SDP offer or the answer with the preferred codec,
     * or the unchanged one if the media or the codec is not found or an error occurs
     */
    private fun preferCodec(sessionDescription: SessionDescription, kind: String, codec: String): SessionDescription {
        // Any failure, including a malformed row, returns the input unchanged rather than
        // throwing.
        return try {
            var sdp = sessionDescription.description
            // Split the SDP file in rows, dropping the trailing empty rows
            val rows = sdp.split("\r\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Get the index of the media type in the rows,
            // matching the first row starting with m=kind
            val indexOfMediaTypeInRows = rows.indexOfFirst { it.startsWith("m=$kind") }
            //if the media is not found return the unchanged SessionDescription
            if (indexOfMediaTypeInRows == -1) return sessionDescription
            //compile the regular expression
            val pattern = Pattern.compile("^a=rtpmap:(\\d+) $codec(/\\d+)+[\r]?$")
            // Payloads come from every rtpmap row in the whole SDP, in row order. For example,
            // "a=rtpmap:96 H264/90000" and "a=rtpmap:98 H264/90000" give ["96", "98"].
            val codecPayloads = mutableListOf<String?>()
            //for each row in the sdp try to match the codec found in the rtpmap
            rows.forEach {
                val matcher = pattern.matcher(it)
                if (matcher.matches()) {
                    //get the position related to the payload of the matched codec
                    val payload = matcher.group(1)
                    //collect all possible matches for codec
                    codecPayloads.add(payload)
                }
            }
            // With no rtpmap row for the codec, nothing is reordered.
            if (codecPayloads.isEmpty()) return sessionDescription
            //get the media type row in SDP
            val mediaType = rows[indexOfMediaTypeInRows]
            //rebuild the media type row listing the codec payloads first
            val newMediaType = rebuildMediaLine(codecPayloads, mediaType) ?: return sessionDescription
            //replace the old media type row with the new one
            rows[indexOfMediaTypeInRows] = newMediaType
            // Reconstruct the SDP
            sdp = rows.joinToString("\r\n")
            // put a new line character at the end of the stream
            sdp += "\r\n"
            // Return a new SessionDescription with the
            // codec payloads listed first
            SessionDescription(sessionDescription.type, sdp)
        } catch (t: Throwable) {
            sessionDescription
        }
    }

    /**
     * Rebuilds the m media row in SDP listing the codec payloads provided first
     *
     * @param payloads codec payloads to put first
     * @param mediaType the m media row
     *
     * @return the rebuilt row, or null if the row has no payloads
     */
    private fun rebuildMediaLine(payloads: List<String?>, mediaType: String): String? {
        //split the media type row elements
        val elements = mediaType.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toMutableList()
        //an m media row with payloads contains at least four elements
        if (elements.size <= 3) return null
        //take the first three elements that are normally params of the m row
        val header = elements.subList(0, 3)
        //all the other elements are the payload available
        val payloadTypes = ArrayList<String?>(elements.subList(3, elements.size))
        //remove the provided payloads from the other ones
        payloadTypes.removeAll(payloads)
        //rebuild the m media row with the provided payloads first, followed by the other ones
        val reconstructed = mutableListOf<String?>()
        // Example: "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" with payloads ["98"] becomes "m=video 9
        // UDP/TLS/RTP/SAVPF 98 96 97".
        reconstructed.addAll(header)
        reconstructed.addAll(payloads)
        reconstructed.addAll(payloadTypes)
        return reconstructed.joinToString(separator = " ")
    }

    /**
     * Prefers specific codecs
     *
     * @param sessionDescription the offer or the answer sent by remote part
     * @param audioCodec the audio codec to prefer
     * @param videoCodec the video codec to prefer
     *
     * @return the offer/answer with the codec provided.
     * If a codec is not provided, it will be left as received
     */
    fun applyCodecPreferences(sessionDescription: SessionDescription,
                              audioCodec: Codec?,
                              videoCodec: Codec?): SessionDescription {
        var modifiedSdp = sessionDescription
        // Video is applied to the audio result so both reorderings survive; if the audio step
        // changes nothing, the video step starts from the original.
        audioCodec?.let { modifiedSdp = preferCodec(sessionDescription = sessionDescription, kind = audioCodec.kind, codec = audioCodec.name) }
        videoCodec?.let { modifiedSdp = preferCodec(sessionDescription = modifiedSdp, kind = videoCodec.kind, codec = videoCodec.name) }
        return modifiedSdp
    }
}
