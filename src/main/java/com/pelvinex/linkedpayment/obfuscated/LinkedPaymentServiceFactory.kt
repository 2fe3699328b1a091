/*
 * Each create call builds a fresh object graph: a server gateway over the given auth boundary
 * feeds an invoice state machine that starts in IDLE. The state machine and the boundary each get
 * a separate new CoroutineScope on Dispatchers.Default.
 */
package com.pelvinex.linkedpayment.obfuscated

import com.pelvinex.auth.AuthRetrofitBoundary
import com.pelvinex.linkedpayment.LinkedPaymentBoundary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

object LinkedPaymentServiceFactory {

    fun create(authRetrofitBoundary: AuthRetrofitBoundary): LinkedPaymentBoundary {
        return LinkedPaymentBoundaryImpl(
            InvoiceStateMachine(
                initialState = InvoiceFlowState(InvoiceFlowStatus.IDLE),
                repository = LinkedPaymentServerGateway(authRetrofitBoundary),
                scope = CoroutineScope(Dispatchers.Default)
            ),
            CoroutineScope(Dispatchers.Default)
        )
    }
}
