package com.pelvinex.linkedpayment.obfuscated

/**
 * Only CreateSuccess carries the invoice id and payment link. CreateInProgress marks a pending request.
 */
sealed class CreateInvoiceResult {
    object CreateInProgress: CreateInvoiceResult()

    data class CreateSuccess(
        val invoiceId: String,
        val paymentLink: String
    ): CreateInvoiceResult()

    data class CreateFailure(
        val errorCode: InternalErrorCode
    ): CreateInvoiceResult()
}
