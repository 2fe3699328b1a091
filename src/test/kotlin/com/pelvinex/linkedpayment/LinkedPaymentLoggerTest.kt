/*
 * Checks the logging helpers against LinkedPaymentLogger.logger, a global that each test may
 * replace and restoreLogger puts back. RecordingLogger keeps every event it is handed, adding each
 * one under a lock so that concurrent callers do not lose events. The tests cover level filtering,
 * the stack trace carried in the metadata, the default logger's console output and a null logger.
 */
package com.pelvinex.linkedpayment

import com.pelvinex.logger.LogEvent
import com.pelvinex.logger.LogLevel
import com.pelvinex.logger.stacktrace
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintStream
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A caller's logger that keeps the events it is given. */
class RecordingLogger(verbosity: LogLevel) : LinkedPaymentLogger(verbosity) {
    val events = mutableListOf<LogEvent>()
    override fun consume(event: LogEvent) {
        synchronized(events) { events += event }
    }
}

class LinkedPaymentLoggerTest {
    /**
     * Read when the test instance is built, before any test replaces the global.
     */
    private val defaultLogger = LinkedPaymentLogger.logger

    @AfterEach
    fun restoreLogger() {
        LinkedPaymentLogger.logger = defaultLogger
    }

    @Test
    fun `verbosity drops the levels below it and passes the rest with the stack trace`() {
        val logger = RecordingLogger(LogLevel.WARN)
        LinkedPaymentLogger.logger = logger

        logInfo("Tag", "dropped")
        logWarn("Tag", "kept")
        logError("Tag", "failed", IOException("disk"))

        assertEquals(listOf("kept", "failed"), logger.events.map { it.message })
        // A warning logged without a throwable carries no "stacktrace" entry in its metadata.
        assertNull(logger.events[0].stacktrace())
        assertTrue(logger.events[1].stacktrace()!!.startsWith("java.io.IOException: disk"))
    }

    @Test
    fun `the default logger prints INFO and above, ERROR to standard error`() {
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        val (stdout, stderr) = System.out to System.err
        // Autoflushing streams capture the output; the finally block restores the real streams
        // even if a helper throws.
        System.setOut(PrintStream(out, true))
        System.setErr(PrintStream(err, true))
        try {
            logDebug("Tag", "hidden")
            logInfo("Tag", "shown")
            logError("Tag", "broken")
        } finally {
            System.setOut(stdout)
            System.setErr(stderr)
        }
        // trim removes the line break, leaving only the "[LEVEL] tag: message" text.
        assertEquals("[INFO] Tag: shown", out.toString().trim())
        assertEquals("[ERROR] Tag: broken", err.toString().trim())
    }

    @Test
    fun `a null logger makes the helpers do nothing`() {
        LinkedPaymentLogger.logger = null

        assertNull(logError("Tag", "nothing"))
        // The lambda throws if it is ever called, so this shows that the message is never built
        // when there is no logger, and that the helper then returns null.
        assertNull(logInfo("Tag") { error("the message is not built") })
    }
}
