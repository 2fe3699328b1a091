package com.pelvinex.linkedpayment.obfuscated

import java.math.BigDecimal
import java.util.Currency

internal interface LinkedPaymentApi {
    suspend fun requestLink(amount: BigDecimal, currency: Currency): CreateInvoiceResult
    /**
     * Looked up by the invoice id that requestLink returned, like cancelPayment.
     */
    suspend fun fetchStatus(invoiceId: String): PaymentResult
    suspend fun cancelPayment(invoiceId: String): InvoiceCheckResult
}
