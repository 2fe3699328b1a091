// Stand-in for the maker's logger module (com.pelvinex.logger), which no registry serves:
// only what Linked Payment calls.
package com.pelvinex.logger

interface EventConsumer {
    fun consume(event: LogEvent)
}
