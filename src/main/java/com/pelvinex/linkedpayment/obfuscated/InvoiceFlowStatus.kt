/*
 * Stages of an invoice flow, including cancel-requested states during a request or after payment.
 */
package com.pelvinex.linkedpayment.obfuscated

internal enum class InvoiceFlowStatus {
    IDLE,
    REQUESTING_INVOICE,
    REQUESTING_INVOICE_CANCEL_REQUESTED,
    INVOICE_CREATED,
    CANCELING_INVOICE,
    INVOICE_PAID_CANCEL_REQUESTED,
    INVOICE_PAID,
    INVOICE_CANCELED,
    ERROR,
}
