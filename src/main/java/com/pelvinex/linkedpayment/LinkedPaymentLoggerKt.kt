@file:JvmName("LinkedPaymentLoggerKt")

package com.pelvinex.linkedpayment

import com.pelvinex.logger.LogLevel

/**
 * The tag is the receiver's runtime simple class name. The verbosity check runs before trace(), so
 * a filtered call never reaches log().
 */
internal inline fun Any.logT(message: String) = LinkedPaymentLogger.logger
    ?.takeIf { it.verbosity <= LogLevel.TRACE }
    ?.run { trace(this@logT.javaClass.simpleName, message) }

/**
 * The block must be crossinline because it is called from inside another lambda passed to trace().
 * takeIf keeps it from running while TRACE is filtered out.
 */
internal inline fun Any.logT(crossinline messageBlock: () -> String) = LinkedPaymentLogger.logger
    ?.takeIf { it.verbosity <= LogLevel.TRACE }
    ?.run { trace(this@logT.javaClass.simpleName) { messageBlock() } }

internal inline fun Any.logD(message: String) = LinkedPaymentLogger.logger
    ?.takeIf { it.verbosity <= LogLevel.DEBUG }
    ?.run { debug(this@logD.javaClass.simpleName, message) }

internal inline fun Any.logD(crossinline messageBlock: () -> String) = LinkedPaymentLogger.logger
    ?.takeIf { it.verbosity <= LogLevel.DEBUG }
    ?.run { debug(this@logD.javaClass.simpleName) { messageBlock() } }

/**
 * These tag-based helpers skip the verbosity pre-check and leave filtering to log(). With no
 * logger, they do nothing and return null.
 */
internal inline fun logTrace(tag: String, message: String) = LinkedPaymentLogger.logger
    ?.run { trace(tag, message) }

internal inline fun logDebug(tag: String, message: String) = LinkedPaymentLogger.logger
    ?.run { debug(tag, message) }

internal inline fun logInfo(tag: String, message: String) = LinkedPaymentLogger.logger
    ?.run { info(tag, message) }

internal inline fun logWarn(tag: String, message: String, exception: Throwable? = null) =
    LinkedPaymentLogger.logger?.run { warn(tag, message, exception) }

internal inline fun logError(tag: String, message: String, throwable: Throwable? = null) =
    LinkedPaymentLogger.logger?.run { error(tag, message, throwable) }

/**
 * Log at TRACE level.
 * Use lazy message calculation (will be triggered only when needed = logging runs)
 */
internal inline fun logTrace(tag: String, crossinline messageBlock: () -> String) =
    LinkedPaymentLogger.logger?.run { trace(tag) { messageBlock() } }

/**
 * Log at DEBUG level.
 * Use lazy message calculation (will be triggered only when needed = logging runs)
 */
internal inline fun logDebug(tag: String, crossinline messageBlock: () -> String) =
    LinkedPaymentLogger.logger?.run { debug(tag) { messageBlock() } }

/**
 * Log at INFO level.
 * Use lazy message calculation (will be triggered only when needed = logging runs)
 */
internal inline fun logInfo(tag: String, crossinline messageBlock: () -> String) =
    LinkedPaymentLogger.logger?.run { info(tag) { messageBlock() } }

/**
 * Log at WARNING level.
 * Use lazy message calculation (will be triggered only when needed = logging runs)
 */
internal inline fun logWarn(tag: String, crossinline messageBlock: () -> String) =
    LinkedPaymentLogger.logger?.run { warn(tag) { messageBlock() } }
