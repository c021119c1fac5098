/*
 * Lists the lifecycle states a subscriber can be in, including failure.
 */
package com.privator.core_av.subscriber

enum class SubscriberState {
    UN_SUBSCRIBED, SUBSCRIBING, SUBSCRIBED, UN_SUBSRIBING, DISPOSED, FAILED
}
