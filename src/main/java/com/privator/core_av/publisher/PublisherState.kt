package com.privator.core_av.publisher

/**
 * Lifecycle states of a publisher; DISPOSED and FAILED are final.
 */
enum class PublisherState {
    UN_PUBLISHED, PUBLISHING, PUBLISHED, UN_PUBLISHING, DISPOSED, FAILED
}
