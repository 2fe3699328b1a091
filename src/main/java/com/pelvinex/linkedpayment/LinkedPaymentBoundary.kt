/*
 * Declares the payment entry point: createInvoice turns an amount and currency into a Flow of
 * status updates, cancelInvoice takes no invoice argument, and create builds an instance through
 * LinkedPaymentServiceFactory.
 */
package com.pelvinex.linkedpayment

import com.pelvinex.auth.AuthRetrofitBoundary
import com.pelvinex.linkedpayment.obfuscated.LinkedPaymentServiceFactory
import java.math.BigDecimal
import java.util.Currency
import kotlinx.coroutines.flow.Flow

interface LinkedPaymentBoundary {
    fun createInvoice(amount: BigDecimal, currency: Currency): Flow<LinkedPaymentStatus>

    fun cancelInvoice()

    companion object {
        fun create(authRetrofitBoundary: AuthRetrofitBoundary): LinkedPaymentBoundary =
            LinkedPaymentServiceFactory.create(authRetrofitBoundary)
    }
}
