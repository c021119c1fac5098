package com.privator.core_av.utils.logging.internal

import android.content.Context
import android.os.Handler
import com.privator.core_av.utils.logging.InternalStatsLogger
import com.privator.core_av.utils.logging.InternalStatsTypes
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.StatsReport

/**
 * Groups the stats reports of one entity by [InternalStatsTypes] and hands them to the stats
 * observers on the main thread.
 */
internal class InternalStatsLoggerParser(context: Context) {

    private val mainHandler = Handler(context.mainLooper)

    /**
     * Each group is a JSON array with one object per report: its id, type and timestamp, then
     * every value by name. Groups without reports are left out, and nothing is sent when no group
     * has any.
     *
     * @param id the id of the entity the reports come from
     * @param reports the reports of one stats call
     * @param observers the observers to tell
     */
    fun parse(id: String, reports: Array<StatsReport>, observers: List<InternalStatsLogger>) {
        val groups = HashMap<InternalStatsTypes, JSONArray>()
        reports.forEach { report ->
            typesOf(report).forEach { groups.getOrPut(it) { JSONArray() }.put(toJson(report)) }
        }
        if (groups.isEmpty()) return
        val stats = HashMap<InternalStatsTypes, String>()
        groups.forEach { (type, array) -> stats[type] = array.toString() }
        mainHandler.post { observers.toList().forEach { it.onStats(id, HashMap(stats)) } }
    }

    /**
     * Sent ssrc reports count as SENDER, and also as ENCODER when they name the encoder in use;
     * received ones count as RECEIVER.
     */
    private fun typesOf(report: StatsReport): List<InternalStatsTypes> = when (report.type) {
        "ssrc" -> when {
            report.id.endsWith("_send") ->
                if (report.values.any { it.name == "codecImplementationName" }) listOf(InternalStatsTypes.ENCODER, InternalStatsTypes.SENDER)
                else listOf(InternalStatsTypes.SENDER)
            report.id.endsWith("_recv") -> listOf(InternalStatsTypes.RECEIVER)
            else -> emptyList()
        }
        "googCandidatePair" -> listOf(InternalStatsTypes.CONNECTION)
        "VideoBwe" -> listOf(InternalStatsTypes.BANDWIDTH)
        else -> emptyList()
    }

    private fun toJson(report: StatsReport): JSONObject = JSONObject().apply {
        put("id", report.id)
        put("type", report.type)
        put("timestamp", report.timestamp)
        report.values.forEach { put(it.name, it.value) }
    }
}
