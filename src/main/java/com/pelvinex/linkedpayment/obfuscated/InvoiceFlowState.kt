/*
 * Immutable snapshot of an invoice flow: a status plus an optional created link, paid invoice and
 * error.
 */
package com.pelvinex.linkedpayment.obfuscated

internal data class InvoiceFlowState (
    val state: InvoiceFlowStatus = InvoiceFlowStatus.IDLE,
    val createdInvoice: InvoiceLink? = null,
    val paidInvoice: PaidInvoice? = null,
    val error: InternalErrorCode? = null
) {
    /**
     * Replaces the data-class string so the status name leads.
     */
    override fun toString(): String {
        return "${state.name} | CreatedInvoice($createdInvoice) | PaidInvoice($paidInvoice) | Error($error)"
    }
}
