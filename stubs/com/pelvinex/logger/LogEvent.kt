// Stand-in for the maker's logger module (com.pelvinex.logger), which no registry serves:
// only what Linked Payment calls.
package com.pelvinex.logger

data class LogEvent(
    val message: String,
    val source: String,
    val logLevel: LogLevel,
    val metadata: Map<String, String>
)

/**
 * The stack trace that the producer put into the metadata under "stacktrace", or null.
 */
fun LogEvent.stacktrace(): String? = metadata["stacktrace"]
