/*
 * Maps internal results onto the public API: InternalErrorCode to ErrorCode, and
 * LinkedPaymentStatus to whether it ends the payment flow. Both are when expressions without an
 * else branch, so a new enum value or status subtype stops compilation until it is mapped here.
 */
package com.pelvinex.linkedpayment.obfuscated

import com.pelvinex.linkedpayment.ErrorCode
import com.pelvinex.linkedpayment.LinkedPaymentStatus

fun LinkedPaymentStatus.isTerminal(): Boolean = isTerminalState()

fun InternalErrorCode.toErrorCode(): ErrorCode {
    return mapErrorCode()
}

private fun InternalErrorCode.mapErrorCode(): ErrorCode = when (this) {
    InternalErrorCode.UNAUTHORIZED -> ErrorCode.UNAUTHORIZED
    InternalErrorCode.NETWORK_ERROR -> ErrorCode.NETWORK_ERROR
    InternalErrorCode.GENERIC_ERROR -> ErrorCode.GENERIC_ERROR
    InternalErrorCode.SERVER_ERROR -> ErrorCode.SERVER_ERROR
    InternalErrorCode.EBC_SERVER_ERROR -> ErrorCode.EBC_SERVER_ERROR
    InternalErrorCode.CREATE_INVALID_INVOICE_DATA -> ErrorCode.CREATE_INVALID_INVOICE_DATA
    InternalErrorCode.PARTIALLY_PAID -> ErrorCode.PARTIALLY_PAID
    // This is the only code without a public value of the same name; a polling cancellation is
    // reported as GENERIC_ERROR.
    InternalErrorCode.POLLING_CANCELLED -> ErrorCode.GENERIC_ERROR
    InternalErrorCode.INVOICE_SETUP_ERROR -> ErrorCode.INVOICE_SETUP_ERROR
}

/**
 * Approved, ApprovedBeforeCancel, Canceled and CompletedWithError end the flow; Cancelling is
 * transitional, so the flow stays open.
 */
private fun LinkedPaymentStatus.isTerminalState(): Boolean = when (this) {
    is LinkedPaymentStatus.AwaitingPayment -> false
    is LinkedPaymentStatus.Approved -> true
    LinkedPaymentStatus.Cancelling -> false
    LinkedPaymentStatus.Canceled -> true
    is LinkedPaymentStatus.ApprovedBeforeCancel -> true
    LinkedPaymentStatus.GeneratingLink -> false
    is LinkedPaymentStatus.CompletedWithError -> true
}
