// Stand-in for the maker's android_common library: NetworkLogger, written from its callers.
package com.privator.android_common.logging

/**
 * Receives the traffic of a network connection, for logging.
 */
interface NetworkLogger {
    fun onMessageSent(tag: String, text: String)
    fun onMessageReceived(tag: String, text: String)
    fun onConnected(tag: String, url: String)
    fun onDisconnected(tag: String)
    fun onError(tag: String, text: String)
}
