// Stand-in for the maker's logger module (com.pelvinex.logger), which no registry serves:
// only what Linked Payment calls.
package com.pelvinex.logger

/**
 * Declared from least to most severe, so levels compare by severity (TRACE < DEBUG < INFO < WARN < ERROR).
 */
enum class LogLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
