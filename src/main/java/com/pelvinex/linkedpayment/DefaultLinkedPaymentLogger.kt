/*
 * Prints each log event as one line of level, source and message, sending ERROR events to standard
 * error and every other level to standard output, each followed by any stack trace.
 */
package com.pelvinex.linkedpayment

import com.pelvinex.logger.LogEvent
import com.pelvinex.logger.LogLevel
import com.pelvinex.logger.stacktrace

internal class DefaultLinkedPaymentLogger(level: LogLevel) : LinkedPaymentLogger(level) {
    override fun consume(event: LogEvent) {
        when (event.logLevel) {
            LogLevel.ERROR -> {
                System.err.println("[${event.logLevel}] ${event.source}: ${event.message}")
                event.stacktrace()?.let { System.err.println(it) }
            }
            else -> {
                println("[${event.logLevel}] ${event.source}: ${event.message}")
                event.stacktrace()?.let { println(it) }
            }
        }
    }
}
