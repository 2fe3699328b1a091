/*
 * Bridges the invoice state machine to the public LinkedPaymentBoundary API. createInvoice starts
 * a request on the state machine, then returns the state machine's state stream translated into
 * LinkedPaymentStatus values. Each value is logged, and the stream ends after the first terminal
 * status. cancelInvoice only logs and forwards to the state machine.
 */
package com.pelvinex.linkedpayment.obfuscated

import com.pelvinex.linkedpayment.LinkedPaymentBoundary
import com.pelvinex.linkedpayment.LinkedPaymentStatus
import com.pelvinex.linkedpayment.logDebug
import com.pelvinex.linkedpayment.logInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformWhile
import java.math.BigDecimal
import java.util.Currency

internal class LinkedPaymentBoundaryImpl(
    private val stateMachine: InvoiceStateMachine,
    private val scope: CoroutineScope
)  : LinkedPaymentBoundary {

    override fun createInvoice(
        amount: BigDecimal,
        currency: Currency
    ): Flow<LinkedPaymentStatus> {
        logInfo("LinkedPaymentBoundary", "Create invoice: $amount, $currency")

        // The request starts when createInvoice is called, not when the returned flow is
        // collected, so calling it without collecting still creates the invoice.
        stateMachine.createInvoice(
            amount,
            currency
        )

        // Each state is mapped through the require accessors; if a state lacks the field its
        // status needs, the accessor throws and the exception ends the flow for the collector.
        return stateMachine.state
            .map { flowState ->
                when (flowState.state) {
                    // Idle maps to null, so transformWhile below drops it without ending the flow.
                    InvoiceFlowStatus.IDLE -> null
                    InvoiceFlowStatus.REQUESTING_INVOICE -> LinkedPaymentStatus.GeneratingLink
                    InvoiceFlowStatus.INVOICE_CREATED ->
                        LinkedPaymentStatus.AwaitingPayment(flowState.requireInvoice().link)
                    InvoiceFlowStatus.INVOICE_PAID -> {
                        val paidInvoice = flowState.requirePaymentDetails()
                        LinkedPaymentStatus.Approved(paidInvoice.invoiceNumber, paidInvoice.date)
                    }
                    InvoiceFlowStatus.INVOICE_PAID_CANCEL_REQUESTED -> {
                        val paidInvoice = flowState.requirePaymentDetails()
                        LinkedPaymentStatus.ApprovedBeforeCancel(paidInvoice.invoiceNumber, paidInvoice.date)
                    }
                    InvoiceFlowStatus.INVOICE_CANCELED -> LinkedPaymentStatus.Canceled
                    InvoiceFlowStatus.REQUESTING_INVOICE_CANCEL_REQUESTED,
                    InvoiceFlowStatus.CANCELING_INVOICE -> LinkedPaymentStatus.Cancelling
                    InvoiceFlowStatus.ERROR ->
                        LinkedPaymentStatus.CompletedWithError(flowState.requireErrorCode().toErrorCode())
                }
            }
            .onEach {
                logDebug("LinkedPaymentBoundary", "Status: $it")
            }
            // Skips idle (null) states and completes after a terminal status has been emitted
            .transformWhile {
                if (it != null) {
                    emit(it)
                }
                // Example: INVOICE_CREATED gives AwaitingPayment, which is not terminal, so
                // collection goes on; INVOICE_PAID gives Approved, which is emitted and then stops
                // the flow.
                it == null || !it.isTerminal()
            }
    }

    override fun cancelInvoice() {
        logInfo("LinkedPaymentBoundary", "Cancel invoice")

        stateMachine.cancelInvoice()
    }
}
