package app.subscriber

import com.privator.core_av.subscriber.Subscriber

/**
 * The base of the library's subscribers.
 */
interface SubscriberBase : Subscriber
