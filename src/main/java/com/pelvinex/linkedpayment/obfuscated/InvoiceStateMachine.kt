/*
 * Drives one payment-link invoice through creation, status polling and cancellation, and keeps the
 * current InvoiceFlowState in a StateFlow that callers observe through state. createInvoice and
 * cancelInvoice set a status and then call the repository from coroutines launched in the injected
 * scope. Each response is applied only after the current status is read again, because a cancel
 * can arrive while a request is still in flight. Every write goes through updateState, which
 * clears the error outside ERROR. A collector started in init reacts to each published state: it
 * starts a polling coroutine on INVOICE_CREATED and cancels it when isNotAwaitingPayment holds.
 */
package com.pelvinex.linkedpayment.obfuscated

import com.pelvinex.linkedpayment.logDebug
import com.pelvinex.linkedpayment.logError
import com.pelvinex.linkedpayment.logWarn
import java.math.BigDecimal
import java.util.Currency
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * The state collector, each repository call and the polling loop all run as children of scope, so
 * cancelling scope stops all of them.
 */
internal class InvoiceStateMachine(
    initialState: InvoiceFlowState,
    private val repository: LinkedPaymentApi,
    private val scope: CoroutineScope
) {
    /**
     * Written only by updateState. As a StateFlow it skips a value equal to the current one, so
     * setting the same state again does not re-run the collector in init.
     */
    private val stateFlow: MutableStateFlow<InvoiceFlowState> = MutableStateFlow(initialState)
    /**
     * Holds the latest polling coroutine; it is set on each INVOICE_CREATED that the collector
     * sees and cancelled from that same collector.
     */
    private var pollingJob: Job? = null

    /**
     * Read-only view of the state; a new collector receives the current value first.
     */
    val state: Flow<InvoiceFlowState>
        get() = stateFlow

    init {
        stateFlow
            .map {
                // updateState already clears the error outside ERROR, so this copy equals the stored state.
                if (it.state != InvoiceFlowStatus.ERROR) it.copy(error = null) else it
            }
            .onEach {
                logDebug("LinkedPaymentFeature", "S: $it")
            }
            .onEach {
                // If checkConsistency throws, the collecting coroutine fails, and later states no
                // longer start or stop polling.
                it.checkConsistency()
            }
            .onEach {
                when (it.state) {
                    InvoiceFlowStatus.INVOICE_CREATED -> {
                        // Each INVOICE_CREATED that reaches the collector starts a fresh polling
                        // loop for that invoice id. A Pending result sets the same state again,
                        // and when that copy is equal the StateFlow drops it, so polling is not
                        // restarted on every tick.
                        pollingJob = startPolling(it.requireInvoice().invoiceId)
                    }

                    else -> if (it.isNotAwaitingPayment()) pollingJob?.cancel()
                }
            }
            .launchIn(scope)
    }

    /**
     * require throws IllegalArgumentException on the caller's thread when a flow is active. The
     * status changes to REQUESTING_INVOICE before the coroutine starts, so a cancelInvoice called
     * right after records a cancel request instead of failing.
     */
    fun createInvoice(amount: BigDecimal, currency: Currency) {
        require(!stateFlow.value.isActive()) {
            "Trying to create a invoice while in ${stateFlow.value}"
        }

        updateState { toRequestingInvoice(it) }
        scope.launch {
            createInvoiceAttempt(amount, currency)
        }
    }

    /**
     * Returns at once; the outcome shows up only through state.
     */
    fun cancelInvoice() {
        // The branch is chosen from the state when the coroutine runs, so an invoice created
        // meanwhile is cancelled as INVOICE_CREATED.
        scope.launch {
            val current = stateFlow.value
            when (current.state) {
                InvoiceFlowStatus.IDLE -> {
                    // error throws IllegalStateException inside the launched coroutine, not at the
                    // caller.
                    error("Nothing to cancel: $current")
                }

                InvoiceFlowStatus.REQUESTING_INVOICE -> {
                    // Server is still creating the invoice
                    // Request stop and once created proceed canceling it
                    updateState { it.copy(state = InvoiceFlowStatus.REQUESTING_INVOICE_CANCEL_REQUESTED) }
                }

                InvoiceFlowStatus.ERROR -> {
                    // A cancel is sent from ERROR only when an invoice link was stored earlier. If
                    // creation failed before any link existed, this branch only logs.
                    val invoiceId = current.createdInvoice?.invoiceId
                    if (invoiceId != null) {
                        cancelInvoiceAttempt(invoiceId)
                    } else {
                        logWarn("LinkedPaymentFeature", "Trying to cancel while in: $current")
                    }
                }

                InvoiceFlowStatus.CANCELING_INVOICE -> {
                    logDebug("LinkedPaymentFeature", "Trying to cancel invoice but it is already cancelling")
                }

                InvoiceFlowStatus.REQUESTING_INVOICE_CANCEL_REQUESTED -> {
                    logDebug("LinkedPaymentFeature", "Trying to cancel invoice but it is already waiting for cancellation")
                }

                InvoiceFlowStatus.INVOICE_PAID -> {
                    logWarn("LinkedPaymentFeature", "Trying to cancel a already paid invoice")
                }

                InvoiceFlowStatus.INVOICE_CANCELED -> {
                    logWarn("LinkedPaymentFeature", "Trying to cancel invoice but it is already cancelled")
                }

                InvoiceFlowStatus.INVOICE_PAID_CANCEL_REQUESTED -> {
                    logWarn("LinkedPaymentFeature", "Trying to cancel an already paid invoice")
                }

                InvoiceFlowStatus.INVOICE_CREATED -> {
                    cancelInvoiceAttempt(current.requireInvoice().invoiceId)
                }
            }
        }
    }

    /**
     * Decides using the status read after requestLink returns, because cancelInvoice may have
     * switched REQUESTING_INVOICE to REQUESTING_INVOICE_CANCEL_REQUESTED while the call was
     * suspended.
     */
    private suspend fun createInvoiceAttempt(amount: BigDecimal, currency: Currency, attempt: Int = 0) {
        if (attempt != 0) logWarn("LinkedPaymentFeature", "Retrying create invoice. Retry: $attempt")

        val result = repository.requestLink(amount, currency)
        when (stateFlow.value.state) {
            InvoiceFlowStatus.REQUESTING_INVOICE -> {
                when (result) {
                    is CreateInvoiceResult.CreateFailure -> {
                        // Only NETWORK_ERROR is retried, at once and without delay, while attempt
                        // < 2. The calls therefore run with attempt 0, 1 and 2, giving at most
                        // three requests before the error is stored.
                        if (result.errorCode == InternalErrorCode.NETWORK_ERROR && attempt < 2) {
                            createInvoiceAttempt(amount, currency, attempt + 1)
                        } else {
                            updateState { toCreateInvoiceError(result, it) }
                        }
                    }

                    is CreateInvoiceResult.CreateSuccess -> {
                        updateState { toInvoiceCreated(result, it) }
                    }

                    // CreateInProgress counts as invalid data and ends in ERROR with
                    // CREATE_INVALID_INVOICE_DATA.
                    CreateInvoiceResult.CreateInProgress -> updateState { toCreateInvalidData(it) }
                }
            }

            InvoiceFlowStatus.REQUESTING_INVOICE_CANCEL_REQUESTED -> {
                // A created invoice is first stored with its link, so its id stays in the state
                // for a later cancel from ERROR, and is then cancelled on the server. Any other
                // result leaves nothing to cancel and goes straight to INVOICE_CANCELED.
                if (result is CreateInvoiceResult.CreateSuccess) {
                    updateState { toInvoiceCreatedBeforeCancel(result, it) }
                    cancelInvoiceAttempt(result.invoiceId)
                } else {
                    updateState { toInvoiceCanceled(it) }
                }
            }

            InvoiceFlowStatus.CANCELING_INVOICE,
            InvoiceFlowStatus.INVOICE_CANCELED,
            InvoiceFlowStatus.INVOICE_PAID,
            InvoiceFlowStatus.ERROR,
            InvoiceFlowStatus.INVOICE_PAID_CANCEL_REQUESTED,
            InvoiceFlowStatus.INVOICE_CREATED,
            InvoiceFlowStatus.IDLE -> {
                // Any other status means the response arrived out of order; error ends this
                // coroutine with IllegalStateException.
                error("Unexpected invoice created received while in ${stateFlow.value}")
            }
        }
    }

    /**
     * Sets CANCELING_INVOICE before the call, so a repeated cancelInvoice takes that branch and
     * only logs. The response is judged by the status read afterwards.
     */
    internal suspend fun cancelInvoiceAttempt(invoiceId: String, attempt: Int = 0) {
        updateState { toCancelingInvoice(it) }
        val result = repository.cancelPayment(invoiceId)

        when (stateFlow.value.state) {
            InvoiceFlowStatus.IDLE,
            InvoiceFlowStatus.INVOICE_CREATED,
            InvoiceFlowStatus.INVOICE_CANCELED,
            InvoiceFlowStatus.INVOICE_PAID_CANCEL_REQUESTED,
            InvoiceFlowStatus.REQUESTING_INVOICE,
            InvoiceFlowStatus.REQUESTING_INVOICE_CANCEL_REQUESTED -> {
                error("Unexpected invoice cancel response received while in ${stateFlow.value}")
            }

            // A paid state is kept: the cancel response is only logged.
            InvoiceFlowStatus.INVOICE_PAID -> {
                logWarn("LinkedPaymentFeature", "Trying to cancel a already paid Invoice. Server response: $result")
            }

            InvoiceFlowStatus.ERROR,
            InvoiceFlowStatus.CANCELING_INVOICE -> {
                when (result) {
                    is InvoiceCheckResult.Failure -> {
                        // Retries NETWORK_ERROR while attempt <= 2, so there are up to four
                        // requests (attempt 0 to 3). Each retry sets CANCELING_INVOICE again
                        // before calling.
                        if (result.errorCode == InternalErrorCode.NETWORK_ERROR && attempt <= 2) {
                            logWarn("LinkedPaymentFeature", "Error while trying cancel invoice: $invoiceId retry: ${attempt + 1}")
                            cancelInvoiceAttempt(invoiceId, attempt + 1)
                        } else {
                            updateState { toCancelError(result, it) }
                        }
                    }

                    InvoiceCheckResult.NotChecked -> {
                        // NotChecked is taken to mean the invoice is already cancelled, and ends
                        // in INVOICE_CANCELED.
                        updateState { toAlreadyCanceled(it) }
                    }

                    InvoiceCheckResult.Success -> {
                        updateState { toCancelConfirmed(it) }
                    }

                    is InvoiceCheckResult.AlreadyPaid -> {
                        // The invoice was paid, so its number and date are recorded and the state
                        // ends in INVOICE_PAID_CANCEL_REQUESTED rather than INVOICE_PAID.
                        updateState { toPaidCancelRequested(result, it) }
                    }
                }
            }
        }
    }

    /**
     * Fetches the status, applies it to the state, then waits, and repeats until the returned Job
     * is cancelled. delay throws CancellationException once the job is cancelled, which ends the
     * loop.
     */
    private fun startPolling(
        invoiceId: String
    ) = scope.launch {
        logDebug("LinkedPaymentFeature", "Starting status polling")
        while (true) {
            val result = repository.fetchStatus(invoiceId)
            logDebug("LinkedPaymentFeature", "Status: $result")

            when (stateFlow.value.state) {
                InvoiceFlowStatus.IDLE,
                InvoiceFlowStatus.INVOICE_CANCELED,
                InvoiceFlowStatus.REQUESTING_INVOICE_CANCEL_REQUESTED,
                InvoiceFlowStatus.CANCELING_INVOICE,
                InvoiceFlowStatus.INVOICE_PAID,
                InvoiceFlowStatus.ERROR,
                InvoiceFlowStatus.INVOICE_PAID_CANCEL_REQUESTED,
                InvoiceFlowStatus.REQUESTING_INVOICE -> {
                    // Once the status has left INVOICE_CREATED, the only accepted result is a
                    // Failure with POLLING_CANCELLED. Anything else makes check throw and ends
                    // this polling coroutine. Example: a Paid result that arrives after a cancel
                    // moved the state to CANCELING_INVOICE fails the check.
                    check(
                        result is PaymentResult.Failure &&
                            result.errorCode == InternalErrorCode.POLLING_CANCELLED
                    ) {
                        "Unexpected invoice status received while in ${stateFlow.value}"
                    }

                    logWarn("LinkedPaymentFeature", "Polling Job cancelled, ignore state")
                }

                InvoiceFlowStatus.INVOICE_CREATED -> {
                    when (result) {
                        // An Idle status for an invoice that was already created is recorded as
                        // ERROR with PARTIALLY_PAID.
                        PaymentResult.Idle -> {
                            updateState {
                                it.copy(
                                    state = InvoiceFlowStatus.ERROR,
                                    error = InternalErrorCode.PARTIALLY_PAID
                                )
                            }
                        }

                        is PaymentResult.Failure -> {
                            // A fetch failure leaves the state unchanged, and polling continues.
                            logWarn("LinkedPaymentFeature", "Failure while trying to pull status: ${result.errorCode}")
                        }

                        PaymentResult.Canceled -> {
                            updateState {
                                it.copy(state = InvoiceFlowStatus.INVOICE_CANCELED)
                            }
                        }

                        PaymentResult.Pending -> {
                            // Sets the current status again; an equal copy publishes nothing.
                            updateState {
                                it.copy(state = InvoiceFlowStatus.INVOICE_CREATED)
                            }
                        }

                        is PaymentResult.Paid -> {
                            // Stores the invoice number and date; the collector then uses
                            // isNotAwaitingPayment to decide whether polling is cancelled.
                            updateState {
                                it.copy(
                                    state = InvoiceFlowStatus.INVOICE_PAID,
                                    paidInvoice = PaidInvoice(
                                        invoiceNumber = result.invoiceNumber,
                                        date = result.date
                                    )
                                )
                            }
                        }

                        // Processing is only logged; the loop keeps polling.
                        PaymentResult.Processing -> logError(
                            "LinkedPaymentFeature",
                            "Trying to fetch invoice which doesn't exist"
                        )
                    }
                }
            }

            // A fixed pause after every fetch, whatever the outcome, so each cycle takes 2000 ms
            // plus the fetch time.
            delay(2000)
        }
    }

    // Applies a transition to the current state, drops the error outside ERROR and publishes the result
    private fun updateState(function: (InvoiceFlowState) -> InvoiceFlowState): InvoiceFlowState {
        // Example: toCancelError on a state holding an older code gives ERROR with the new code,
        // while toCancelConfirmed gives INVOICE_CANCELED with error null, even if a code was set.
        val update = function(stateFlow.value).let { if (it.state != InvoiceFlowStatus.ERROR) it.copy(error = null) else it }
        stateFlow.value = update
        return update
    }

    /**
     * Each transition copies the given state and changes only the fields listed; updateState
     * applies it.
     */
    private fun toRequestingInvoice(it: InvoiceFlowState) =
        it.copy(state = InvoiceFlowStatus.REQUESTING_INVOICE)

    private fun toCreateInvoiceError(
        result: CreateInvoiceResult.CreateFailure,
        it: InvoiceFlowState
    ) = it.copy(
        state = InvoiceFlowStatus.ERROR,
        error = result.errorCode
    )

    /**
     * Keeps the server's invoice id and payment link; polling reads the id through requireInvoice,
     * and a cancel from ERROR reads it through createdInvoice.
     */
    private fun toInvoiceCreated(
        result: CreateInvoiceResult.CreateSuccess,
        it: InvoiceFlowState
    ) = it.copy(
        state = InvoiceFlowStatus.INVOICE_CREATED,
        createdInvoice = InvoiceLink(result.invoiceId, result.paymentLink)
    )

    private fun toCreateInvalidData(it: InvoiceFlowState) = it.copy(
        state = InvoiceFlowStatus.ERROR,
        error = InternalErrorCode.CREATE_INVALID_INVOICE_DATA
    )

    private fun toInvoiceCanceled(
        it: InvoiceFlowState
    ) = it.copy(state = InvoiceFlowStatus.INVOICE_CANCELED)

    private fun toCancelingInvoice(
        it: InvoiceFlowState
    ) = it.copy(state = InvoiceFlowStatus.CANCELING_INVOICE)

    /**
     * Gives the same INVOICE_CREATED state as toInvoiceCreated; used on the cancel-requested path.
     */
    private fun toInvoiceCreatedBeforeCancel(
        result: CreateInvoiceResult.CreateSuccess,
        it: InvoiceFlowState
    ) = it.copy(
        state = InvoiceFlowStatus.INVOICE_CREATED,
        createdInvoice = InvoiceLink(result.invoiceId, result.paymentLink)
    )

    private fun toCancelError(
        result: InvoiceCheckResult.Failure,
        it: InvoiceFlowState
    ) = it.copy(
        state = InvoiceFlowStatus.ERROR,
        error = result.errorCode
    )

    private fun toPaidCancelRequested(
        result: InvoiceCheckResult.AlreadyPaid,
        it: InvoiceFlowState
    ) = it.copy(
        state = InvoiceFlowStatus.INVOICE_PAID_CANCEL_REQUESTED,
        paidInvoice = PaidInvoice(result.invoiceNumber, result.date)
    )

    private fun toCancelConfirmed(it: InvoiceFlowState) =
        it.copy(state = InvoiceFlowStatus.INVOICE_CANCELED)

    /**
     * Gives the same state as toCancelConfirmed; used when the server answers NotChecked.
     */
    private fun toAlreadyCanceled(it: InvoiceFlowState) =
        it.copy(state = InvoiceFlowStatus.INVOICE_CANCELED)
}
