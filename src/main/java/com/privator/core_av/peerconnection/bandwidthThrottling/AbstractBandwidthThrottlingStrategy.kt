package com.privator.core_av.peerconnection.bandwidthThrottling

import org.webrtc.SessionDescription

/**
 * Limits the bandwidth of a peer connection by rewriting the local session description before it
 * is applied.
 */
abstract class AbstractBandwidthThrottlingStrategy {

    /**
     * @param description the local description made by the peer connection
     * @return the description with the bandwidth limits written in, or null to keep it unchanged
     */
    abstract fun overrideSDPMaxBw(description: SessionDescription): SessionDescription?
}
