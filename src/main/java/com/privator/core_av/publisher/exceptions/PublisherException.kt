package com.privator.core_av.publisher.exceptions

/**
 * Thrown when a publisher is used in a way it cannot handle, such as publishing without a capturer.
 */
class PublisherException(message: String) : RuntimeException(message)
