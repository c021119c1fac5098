/*
 * Checks that InternalStatsLogger, once started, reports stats for each open LicodePeerConnection
 * to its observers, grouped by InternalStatsTypes. It then checks that reports stop for a
 * connection once it is closed, and for all connections once the logger is stopped. The observer
 * stores each report in got under the connection id, so a later report replaces an earlier one.
 * The test clears got between settles to tell new rounds from old ones, and the period is cut to
 * 50 ms so that rounds come quickly.
 */
package com.privator.core_av.utils.logging

import android.os.Looper
import app.handshake.listeners.LicodeHandshakeListener
import app.peer.connection.AbstractPeerConnection
import app.peer.connection.LicodePeerConnection
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.await
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.startSdk
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InternalStatsLoggerTest {

    /**
     * A ConcurrentHashMap, so the test's reads need no lock against the writes made by onStats.
     */
    private val got = ConcurrentHashMap<String, HashMap<InternalStatsTypes, String>>()

    private val listener = object : LicodeHandshakeListener {
        override fun onHandshakeStarted(connection: AbstractPeerConnection) {}
        override fun onHandshakeEnded(connection: AbstractPeerConnection) {}
        override fun onMessageReady(connection: AbstractPeerConnection, message: LicodeHandshakeMessage) {}
        override fun onHandshakeFailed(connection: AbstractPeerConnection, reason: String) {}
    }

    private fun connection(av: PrivatorCoreAV): LicodePeerConnection {
        val factory = av.peerConnectionFactory
        // One video track, from a source made with isScreencast false, gives the connection a
        // video sender and encoder to report.
        val stream = Stream().apply {
            streamId = "local"
            mediaStream = factory.createLocalMediaStream("m").apply { addTrack(factory.createVideoTrack("v", factory.createVideoSource(false))) }
        }
        return LicodePeerConnection(stream, null, false, false, null, null, listener).apply { addStream(stream, null) }
    }

    private fun settle() {
        // Sleeps four periods (200 ms at the 50 ms set below), then runs what was posted to the
        // main looper, so pending deliveries happen before the next check.
        Thread.sleep(4 * InternalStatsLogger.PERIOD_MS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun observersGetEachLiveConnectionsStatsGroupedUntilStopped() {
        val av = startSdk()
        InternalStatsLogger.PERIOD_MS = 50
        val observer = object : InternalStatsLogger {
            override fun onStats(id: String, stats: HashMap<InternalStatsTypes, String>) { got[id] = stats }
        }
        InternalStatsLogger.addStatsObserver(observer)
        val first = connection(av)
        val second = connection(av)
        InternalStatsLogger.start(RuntimeEnvironment.getApplication())
        // Once the stream is added, its video sender and encoder join the bandwidth estimate.
        await { got[first.id]?.containsKey(InternalStatsTypes.SENDER) == true && got.containsKey(second.id) }
        val stats = got.getValue(first.id)
        assertTrue(stats.keys.containsAll(setOf(InternalStatsTypes.ENCODER, InternalStatsTypes.SENDER, InternalStatsTypes.BANDWIDTH)))
        assertTrue(stats.getValue(InternalStatsTypes.SENDER).contains("\"mediaType\":\"video\""))

        // A closed connection's command is removed, while the other one goes on.
        first.close()
        // This settle lets rounds begun before the close finish. After got is cleared, the second
        // settle can only see rounds that started later.
        settle()
        got.clear()
        await { got.containsKey(second.id) }
        settle()
        assertFalse(got.containsKey(first.id))

        InternalStatsLogger.stop()
        InternalStatsLogger.removeStatsObserver(observer)
        settle()
        // The first settle lets any round still in flight deliver; got is then cleared, so only a
        // report made after stop would show up.
        got.clear()
        settle()
        assertTrue(got.isEmpty())
        second.close()
    }
}
