/*
 * Models a linked payment's states as a sealed hierarchy, so a when over them can be exhaustive;
 * only AwaitingPayment carries the payment link.
 */
package com.pelvinex.linkedpayment

import java.util.Date

sealed class LinkedPaymentStatus {
    data class AwaitingPayment(val link: String) : LinkedPaymentStatus()
    object GeneratingLink : LinkedPaymentStatus()
    object Cancelling : LinkedPaymentStatus()
    object Canceled : LinkedPaymentStatus()
    /**
     * Both approved variants allow a null invoice date.
     */
    data class ApprovedBeforeCancel(val invoiceNumber: String, val invoiceDate: Date?) :
        LinkedPaymentStatus()
    data class Approved(val invoiceNumber: String, val invoiceDate: Date?) : LinkedPaymentStatus()
    data class CompletedWithError(val errorCode: ErrorCode) : LinkedPaymentStatus()
}
