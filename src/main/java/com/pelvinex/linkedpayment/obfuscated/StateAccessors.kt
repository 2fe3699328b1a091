/*
 * Accessors for InvoiceFlowState fields that must be set for the current status; each throws
 * IllegalArgumentException naming the state when its field is null.
 */
package com.pelvinex.linkedpayment.obfuscated

internal fun InvoiceFlowState.requireInvoice(): InvoiceLink =
    createdInvoice ?: throw IllegalArgumentException("Invoice not available while $this")

internal fun InvoiceFlowState.requirePaymentDetails(): PaidInvoice =
    paidInvoice ?: throw IllegalArgumentException("Invoice not available while $this")

internal fun InvoiceFlowState.requireErrorCode(): InternalErrorCode =
    error ?: throw IllegalArgumentException("ErrorCode not available while $this")
