/*
 * Outcome of checking an invoice: not checked, success, already paid with its number and an
 * optional date, or a failure carrying an InternalErrorCode.
 */
package com.pelvinex.linkedpayment.obfuscated

import java.util.Date

sealed class InvoiceCheckResult {
    object NotChecked: InvoiceCheckResult()

    object Success: InvoiceCheckResult()

    data class AlreadyPaid(
        val invoiceNumber: String,
        val date: Date?
    ): InvoiceCheckResult()

    data class Failure(
        val errorCode: InternalErrorCode
    ): InvoiceCheckResult()
}
