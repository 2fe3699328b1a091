package com.pelvinex.linkedpayment.obfuscated

/**
 * Only Success carries the invoice id and payment link. CreateInProgress marks a pending request.
 */
sealed class CreateInvoiceResult {
    object CreateInProgress: CreateInvoiceResult()

    data class Success(
        val invoiceId: String,
        val paymentLink: String
    ): CreateInvoiceResult()

    data class Failure(
        val errorCode: InternalErrorCode
    ): CreateInvoiceResult()
}
