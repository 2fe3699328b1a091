/*
 * Filters log calls by a minimum verbosity and turns the ones that pass into LogEvent objects for
 * the subclass's consume. Every level helper, eager or lazy, goes through logNow into log, where
 * the threshold check is made. A shared, replaceable instance lives in the companion and defaults
 * to a console logger at INFO; callers reach it through a nullable reference, so setting it to
 * null silences them.
 */
package com.pelvinex.linkedpayment

import com.pelvinex.logger.EventConsumer
import com.pelvinex.logger.LogEvent
import com.pelvinex.logger.LogLevel

/**
 * Log facility for Linked Payment library.
 *
 * @property verbosity verbosity level for log messages
 */
abstract class LinkedPaymentLogger(open val verbosity: LogLevel) : EventConsumer {
    /**
     * Logger instance for Linked Payment library.
     */
    companion object {
        @JvmStatic
        var logger: LinkedPaymentLogger? = DefaultLinkedPaymentLogger(LogLevel.INFO)
    }

    fun log(tag: String, message: String, throwable: Throwable?, level: LogLevel) {
        // A call is dropped when its level orders below verbosity, so only equal or higher levels
        // reach consume.
        if (level < verbosity) {
            return
        }

        val data = when {
            throwable != null -> {
                // The exceptionMessage key holds the throwable's class, not its message text.
                mapOf(
                    "stacktrace" to throwable.stackTraceToString(),
                    "exceptionMessage" to throwable::class.java.toString()
                )
            }
            else -> emptyMap()
        }
        consume(
            LogEvent(
                message = message,
                source = tag,
                logLevel = level,
                metadata = data
            )
        )
    }

    //region Lightweight message logging

    internal fun trace(tag: String, message: String) {
        logNow(tag, message, null, LogLevel.TRACE)
    }

    internal fun debug(tag: String, message: String) {
        logNow(tag, message, null, LogLevel.DEBUG)
    }

    internal fun info(tag: String, message: String) {
        logNow(tag, message, null, LogLevel.INFO)
    }

    internal fun warn(tag: String, message: String, throwable: Throwable? = null) {
        logNow(tag, message, throwable, LogLevel.WARN)
    }

    internal fun error(tag: String, message: String, throwable: Throwable? = null) {
        logNow(tag, message, throwable, LogLevel.ERROR)
    }
    //endregion

    //region Lazy message logging
    internal fun trace(tag: String, messageBlock: () -> String) {
        logLazy(tag, messageBlock, null, LogLevel.TRACE)
    }

    internal fun debug(tag: String, messageBlock: () -> String) {
        logLazy(tag, messageBlock, null, LogLevel.DEBUG)
    }

    internal fun info(tag: String, messageBlock: () -> String) {
        logLazy(tag, messageBlock, null, LogLevel.INFO)
    }

    internal fun warn(tag: String, messageBlock: () -> String) {
        logLazy(tag, messageBlock, null, LogLevel.WARN)
    }

    internal fun error(tag: String, throwable: Throwable?, messageBlock: () -> String) {
        logLazy(tag, messageBlock, throwable, LogLevel.ERROR)
    }
    //endregion

    private fun logLazy(tag: String, messageBlock: () -> String, throwable: Throwable?, level: LogLevel) {
        // The block runs here, before log checks verbosity, so it is evaluated even when the level
        // is then filtered out.
        logNow(tag, messageBlock(), throwable, level)
    }

    private fun logNow(tag: String, message: String, throwable: Throwable?, level: LogLevel) {
        log(tag, message, throwable, level)
    }
}
