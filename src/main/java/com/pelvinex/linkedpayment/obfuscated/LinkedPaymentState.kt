/*
 * Predicates and a consistency check on InvoiceFlowState; each internal extension delegates to a
 * private helper that holds the logic. The check compares the status against which of
 * createdInvoice and error are set, and it only logs a mismatch without throwing.
 */
package com.pelvinex.linkedpayment.obfuscated

import com.pelvinex.linkedpayment.logError

internal fun InvoiceFlowState.isActive(): Boolean = isOngoing()

internal fun InvoiceFlowState.checkConsistency() = logInconsistentState()

internal fun InvoiceFlowState.isNotAwaitingPayment(): Boolean = isNotAwaitingPaymentCheck()

/**
 * Every status outside this list counts as active, including INVOICE_PAID_CANCEL_REQUESTED.
 */
private fun InvoiceFlowState.isOngoing(): Boolean {
    return !listOf(
        InvoiceFlowStatus.IDLE,
        InvoiceFlowStatus.INVOICE_PAID,
        InvoiceFlowStatus.INVOICE_CANCELED,
        InvoiceFlowStatus.ERROR
    ).contains(state)
}

private fun InvoiceFlowState.isNotAwaitingPaymentCheck(): Boolean {
    return !listOf(
        InvoiceFlowStatus.INVOICE_CREATED
    ).contains(state)
}

/**
 * Example: INVOICE_CREATED with a null createdInvoice makes correct false, so the whole state is
 * logged as an error.
 */
private fun InvoiceFlowState.logInconsistentState() {
    val correct = when (state) {
        InvoiceFlowStatus.IDLE, InvoiceFlowStatus.REQUESTING_INVOICE, InvoiceFlowStatus.REQUESTING_INVOICE_CANCEL_REQUESTED -> {
            createdInvoice == null && error == null
        }
        InvoiceFlowStatus.INVOICE_CREATED, InvoiceFlowStatus.CANCELING_INVOICE, InvoiceFlowStatus.INVOICE_PAID,
        InvoiceFlowStatus.INVOICE_PAID_CANCEL_REQUESTED, InvoiceFlowStatus.INVOICE_CANCELED -> {
            createdInvoice != null && error == null
        }
        InvoiceFlowStatus.ERROR -> {
            error != null
        }
    }
    if (correct.not()) {
        logError("LinkedPaymentFeature", "Inconsistent state:$this")
    }
}
