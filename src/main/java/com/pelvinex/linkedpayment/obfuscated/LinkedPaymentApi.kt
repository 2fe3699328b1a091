package com.pelvinex.linkedpayment.obfuscated

import java.math.BigDecimal
import java.util.Currency

internal interface LinkedPaymentApi {
    suspend fun requestLink(amountValue: BigDecimal, currency: Currency): CreateInvoiceResult
    /**
     * Looked up by merchant reference, unlike cancelPayment, which takes an invoice number.
     */
    suspend fun fetchStatus(merchantRefNum: String): PaymentResult
    suspend fun cancelPayment(invoiceNumber: String): InvoiceCheckResult
}
