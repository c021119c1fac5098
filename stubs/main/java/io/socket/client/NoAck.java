// Stand-in for an addition to the socket.io Java client: the argument of a timed-out ack.
package io.socket.client;

/**
 * The only argument an {@link AckWithTimeOut} is called with when no answer came in time.
 */
public final class NoAck {
    @Override
    public String toString() {
        return "NoAck";
    }
}
