package com.privator.core_av.utils.logging

import android.content.Context

import app.observer.util.executeLocked

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.utils.logging.internal.InternalStatsLoggerParser

import java.util.HashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import org.webrtc.StatsReport

/**
 * Receives periodic internal stats. The companion holds one scheduler, one command registry and
 * one observer list shared by the whole process.
 */
interface InternalStatsLogger {
    companion object {

        /**
         * Period in ms of internal stats calls
         */
        var PERIOD_MS: Long = 1000

        /**
         * Scheduler that is used for stats task
         */
        private val scheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(1)

        /**
         * Instance of the task that handles stats
         */
        private var scheduledTask: ScheduledFuture<*>? = null

        /**
         * Commands used to dispatch internal stats to the observers
         */
        private var commands = mutableMapOf<String, (((Array<StatsReport>) -> Unit) -> Unit)>()

        /**
         * Instance of the parser used to parse stats and notify observers
         */
        private var parser: InternalStatsLoggerParser? = null

        /**
         * Flag to indicate whether the stats logging is running
         */
        private var isLogging: Boolean = false

        /**
         * Observers of internal stats logger.
         */
        private var observers: MutableList<InternalStatsLogger> = mutableListOf()

        /**
         * The observer list is changed only on the core executor, which is also where each stats
         * tick reads it.
         */
        private fun removeAllObservers() {
            (PrivatorCoreAV.instance!! as PrivatorCoreAV).executor.executeLocked {
                observers.clear()
            }
        }

        /**
         * Add a command to generate internal stats. The command will be called with a completion callback which allows to access stats and ask to free them if nedeed
         * @param id id of the entity involved
         * @param command command to call with a completion callback to access the stats
         */
        internal fun addCommand(id: String, command: ((((Array<StatsReport>) -> Unit) -> Unit))) {
            // A command registered under an id that already exists replaces the earlier one.
            commands[id] = command
        }

        /**
         *  Add a stats observer
         *  @param logger stats observer
         */
        fun addStatsObserver(logger: InternalStatsLogger) {
            (PrivatorCoreAV.instance!! as PrivatorCoreAV).executor.executeLocked {
                observers.add(logger)
            }
        }

        /**
         * Start logging internal stats
         * @param context application context
         */
        fun start(context: Context) {
            // Repeated start calls are ignored until stop resets the flag.
            if (isLogging) return
            isLogging = true
            // A new parser is created on every effective start.
            parser = InternalStatsLoggerParser(context)
            val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
            // PERIOD_MS is read only here, so a later change takes effect on the next start. The
            // first tick runs with no delay.
            scheduledTask = scheduler.scheduleAtFixedRate({
                // Runs every registered command and hands the resulting reports to the parser
                coreAV.executor.executeLocked {
                    // Each command gets a callback. Its reports are parsed whenever the command
                    // invokes that callback, which may be after this loop ends.
                    commands.forEach { (id, command) ->
                        command { reports ->
                            parser?.parse(id, reports, observers)
                        }
                    }
                }
            }, 0, PERIOD_MS, TimeUnit.MILLISECONDS)
        }

        /**
         * Stop logging internal stats
         */
        fun stop() {
            isLogging = false
            // Cancelling the task leaves the single-thread scheduler alive, so a later start can
            // reuse it.
            scheduledTask?.cancel(true)
        }

        /**
         * Remove a stats observer
         * @param logger stats observer
         */
        fun removeStatsObserver(logger: InternalStatsLogger) {
            (PrivatorCoreAV.instance!! as PrivatorCoreAV).executor.executeLocked {
                observers.remove(logger)
            }
        }

        /**
         * Remove a command
         * @param id id of the entity for which to remove the command
         */
        internal fun removeCommand(id: String) {
            commands.remove(id)
        }

        /**
         * Stop logging internal stats and remove all registered commands and observers
         */
        internal fun destroy() {
            // Stopping first means the scheduler queues no further ticks for the commands being
            // cleared.
            stop()
            commands.clear()
            // Observer removal is posted to the core executor, so it may finish after destroy
            // returns.
            removeAllObservers()
        }
    }

    /**
     * Called with the last statistics, from the stack, grouped by type
     * @param id is the id of the target entity which is generating the stats (streamId, publisherId, recipientId, ...)
     * @param stats current stats of the entity grouped by type
     */
    fun onStats(id: String, stats: HashMap<InternalStatsTypes, String>)
}
