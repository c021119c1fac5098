/*
 * Checks the SDK entry point. The tests cover that init keeps a single instance built from the
 * builder's parts, that its Gson writes and reads handshake messages and byte arrays, and that the
 * logger passes only lines within its priority and target. resetSdk and startSdk put the singleton
 * in a known state before each check.
 */
package com.privator.core_av

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.privator.core_av.networking.internal.models.AbstractHandshakeMessage
import com.privator.core_av.networking.internal.models.AnswerHandshakeMessage
import com.privator.core_av.networking.internal.models.Candidate
import com.privator.core_av.networking.internal.models.CandidateHandshakeMessage
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.ManyToManyHandshakeMessage
import com.privator.core_av.networking.internal.models.OfferHandshakeMessage
import com.privator.core_av.networking.internal.models.QualityConfig
import com.privator.core_av.networking.internal.models.QualityHandshakeMessage
import com.privator.core_av.networking.internal.models.QualityLayer
import com.privator.core_av.subscriber.VideoFpsQuality
import com.privator.core_av.subscriber.VideoResolutionQuality
import com.privator.core_av.utils.logging.CoreLogger
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.Logging
import org.webrtc.SessionDescription

@RunWith(RobolectricTestRunner::class)
class PrivatorCoreAVTest {

    /**
     * Declared as a getter, so each use reads the current Robolectric application rather than one
     * captured when the test object was built.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun startsOneInstanceWithTheBuildersParts() {
        resetSdk()
        // After a reset, getInstance fails, which shows that no instance is left over from an
        // earlier test.
        assertTrue(runCatching { PrivatorCoreAV.getInstance() }.isFailure)

        val client = OkHttpClient()
        val logger = RecordingLogger(priority = 4)
        val av = startSdk(PrivatorCoreAV.Builder(context).setHttpStack(client).setLogger(logger))
        assertSame(av, PrivatorCoreAV.getInstance())
        // A second init with another builder returns the existing instance, and the checks below
        // show that the first builder's client and logger are kept.
        assertSame(av, PrivatorCoreAV.init(PrivatorCoreAV.Builder(context)))
        assertSame(client, av.httpStack)
        assertSame(logger, av.logger)
        // The factory was initialized with the field trial, and the INFO priority let the engine's info line through.
        assertTrue(logger.lines.any { it.startsWith("I/PeerConnectionFactory/") && "WebRTC-IntelVP8/Enabled/" in it })

        av.release()
        // release shuts down the instance's executor.
        assertTrue(av.executor.isShutdown)

        resetSdk()
        // After another reset, initWithDefaults builds a new instance, and that instance becomes
        // the one getInstance returns.
        val defaults = PrivatorCoreAV.initWithDefaults(context)
        assertSame(defaults, PrivatorCoreAV.getInstance())
        assertNotSame(av, defaults)
    }

    @Test
    fun keepsOnlyAGsonWithBothTreeAdapters() {
        val plain = Gson()
        val custom = GsonBuilder().registerTypeAdapter(String::class.java, com.google.gson.JsonSerializer<String> { s, _, _ -> com.google.gson.JsonPrimitive(s) })
        // setGson keeps a given Gson only when it already has the SDK's adapters. A plain Gson is
        // replaced, while a Gson built from setGsonBuilder is kept as it is.
        assertNotSame(plain, startSdk(PrivatorCoreAV.Builder(context).setGson(plain)).gson)
        val fromBuilder = startSdk(PrivatorCoreAV.Builder(context).setGsonBuilder(custom)).gson
        assertSame(fromBuilder, startSdk(PrivatorCoreAV.Builder(context).setGson(fromBuilder)).gson)
        // The custom builder kept its own adapter beside the SDK's.
        assertEquals("\"x\"", fromBuilder.toJson("x"))
    }

    @Test
    fun gsonWritesAndReadsHandshakeMessagesByTypeAndByteArrays() {
        val gson = startSdk().gson
        // Wraps the message in a LicodeHandshakeMessage, writes it and reads it back, so the
        // subclass must be recovered from the written "type" field.
        fun roundTrip(msg: AbstractHandshakeMessage): AbstractHandshakeMessage? {
            val json = gson.toJson(LicodeHandshakeMessage().apply { streamId = "s1"; this.msg = msg })
            return gson.fromJson(json, LicodeHandshakeMessage::class.java).msg
        }
        val offer = roundTrip(OfferHandshakeMessage("v=0 offer")) as OfferHandshakeMessage
        // Reading an offer back also rebuilds its SessionDescription with type OFFER.
        assertEquals(SessionDescription.Type.OFFER, offer.sessionDescription!!.type)
        assertEquals("v=0 offer", offer.sdp)
        assertEquals("v=0 answer", (roundTrip(AnswerHandshakeMessage("v=0 answer")) as AnswerHandshakeMessage).sdp)
        val candidate = (roundTrip(CandidateHandshakeMessage(Candidate(1, "video", "a=candidate:1"))) as CandidateHandshakeMessage).candidate!!
        assertEquals("a=candidate:1", candidate.candidate)
        assertEquals(1, candidate.sdpMLineIndex)
        // The quality layer is nested two levels deep, and its enum values must survive the round
        // trip.
        val quality = roundTrip(QualityHandshakeMessage(QualityConfig(QualityLayer(VideoFpsQuality.HIGH_FPS, VideoResolutionQuality.LOW)))) as QualityHandshakeMessage
        assertEquals(VideoFpsQuality.HIGH_FPS, quality.config!!.qualityLayer!!.fps)
        // A type outside the ones above reads back as ManyToManyHandshakeMessage, with its type
        // string kept.
        val other = gson.fromJson("{\"type\":\"ready\"}", AbstractHandshakeMessage::class.java)
        assertTrue(other is ManyToManyHandshakeMessage)
        assertEquals("ready", other.type)

        val bytes = byteArrayOf(0, 1, -2, 127)
        // Byte arrays round-trip, negative values and 127 included.
        assertArrayEquals(bytes, gson.fromJson(gson.toJson(bytes), ByteArray::class.java))
    }

    @Test
    fun loggerGetsOnlyMessagesWithinItsPriorityAndTargets() {
        val logger = object : RecordingLogger(priority = 5) {
            // The target is a bit mask, so this logger accepts ROOM and WEBRTC lines only.
            override val target = CoreLogger.ROOM or CoreLogger.WEBRTC
        }
        startSdk(PrivatorCoreAV.Builder(context).setLogger(logger))
        // Lines logged while the SDK started are dropped, so only this test's lines are compared.
        logger.lines.clear()
        logger.warn(CoreLogger.ROOM, "t", "room warning")
        logger.error(CoreLogger.PUBLISHER, "t", "publisher error")
        // Only the ROOM warning passes: the PUBLISHER error is outside the target, and the ROOM
        // info line is below priority 5.
        logger.info(CoreLogger.ROOM, "t", "room info")
        // WebRTC's own lines arrive under the WEBRTC target, with the severity the priority maps to.
        Logging.w("Engine", "engine warning")
        // WebRTC's warning passes under WEBRTC, while its debug line falls below the priority and
        // is dropped.
        Logging.d("Engine", "engine info")
        assertEquals(listOf("W/t/room warning", "W/Engine/engine warning"), logger.lines)
        assertFalse(logger.lines.any { "publisher" in it })
    }
}
