// Stand-in for an addition to the socket.io Java client: an ack that gives up after a time.
package io.socket.client;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An {@link Ack} that is called once with a {@link NoAck} when no answer came within the time.
 * The socket calls the subclass's {@code call} directly with an answer, so an overriding
 * {@code call} should begin with {@code if (!isFirstCall(args)) return}: that stops the timer on
 * an answer and drops answers that come after the timeout, so {@code call} handles one call only.
 */
public abstract class AckWithTimeOut implements Ack {

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AckWithTimeOut");
        thread.setDaemon(true);
        return thread;
    });

    private final AtomicBoolean done = new AtomicBoolean();
    private final NoAck noAck = new NoAck();
    private final ScheduledFuture<?> timeout;

    /** Starts the timer. */
    public AckWithTimeOut(long timeoutMs) {
        timeout = TIMER.schedule(() -> {
            if (done.compareAndSet(false, true)) call(noAck);
        }, timeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * @return true for this ack's timeout call, and for the first answer when it came before the
     * timeout (the timer is then stopped); false for any later call.
     */
    public final boolean isFirstCall(Object... args) {
        if (args.length == 1 && args[0] == noAck) return true;
        timeout.cancel(false);
        return done.compareAndSet(false, true);
    }
}
