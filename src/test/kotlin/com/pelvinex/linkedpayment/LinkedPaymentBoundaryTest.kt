/*
 * Drives LinkedPaymentBoundary end to end against an InvoiceServer started on a free port, or
 * against a scripted MockWebServer where the exact request or an answer that server never gives
 * matters. Each test passes the status flow to collect, which gathers it into a list with a 15
 * second limit, so a flow that never ends fails the test instead of hanging it. Side effects go in
 * onEach while the flow runs: opening the payment link pays the invoice, and calling cancelInvoice
 * cancels it. One test builds InvoiceStateMachine directly on a dispatcher that only queues its
 * tasks, so it can choose when a held-back cancel runs.
 */
package com.pelvinex.linkedpayment

import com.pelvinex.auth.SettingsAuthRetrofitBoundary
import com.pelvinex.invoiceserver.InvoiceServer
import com.pelvinex.linkedpayment.LinkedPaymentStatus.AwaitingPayment
import com.pelvinex.linkedpayment.obfuscated.InvoiceFlowState
import com.pelvinex.linkedpayment.obfuscated.InvoiceFlowStatus
import com.pelvinex.linkedpayment.obfuscated.InvoiceStateMachine
import com.pelvinex.linkedpayment.obfuscated.LinkedPaymentServerGateway
import com.pelvinex.logger.LogLevel
import java.math.BigDecimal
import java.net.URL
import java.util.Currency
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Each use of the boundary, built as a caller builds it, against the invoice server stand-in. */
class LinkedPaymentBoundaryTest {
    /**
     * Port 0 lets the system pick a free port, and port reads it back for the URL below. JUnit
     * makes a new instance for each test, so each test gets its own server with no invoices yet,
     * which is why the first invoice number is expected to be INV-00001.
     */
    private val server = InvoiceServer(0).apply { start() }
    private val auth = SettingsAuthRetrofitBoundary("http://localhost:${server.port}/")
    private val boundary = LinkedPaymentBoundary.create(auth)

    @AfterEach
    fun stopServer() = server.stop()

    @Test
    fun `create sends the amount with two decimals and shows the server's link`() = MockWebServer().use { mock ->
        mock.enqueue(MockResponse().setBody("""{"id":"i1","invoiceInformation":{"paymentLink":"https://pay/i1"}}"""))
        mock.enqueue(MockResponse().setBody("""{"id":"i1","status":"PAID","invoiceInformation":{"invoiceNumber":"N1"},"invoiceHistory":[]}"""))
        // The first queued answer serves the create; the second serves whatever request comes
        // next.
        val boundary = LinkedPaymentBoundary.create(SettingsAuthRetrofitBoundary(mock.url("/").toString(), "m1"))

        // 12.5 has one decimal, so the expected body "12.50" shows that the boundary scales the
        // amount to two decimals before sending it.
        val statuses = collect(boundary.createInvoice(BigDecimal("12.5"), EUR))

        // filterIsInstance pins down only the link, whatever other statuses come before or after
        // it.
        assertEquals(listOf(AwaitingPayment("https://pay/i1")), statuses.filterIsInstance<AwaitingPayment>())
        val request = mock.takeRequest()
        assertEquals("/v1/merchants/m1/invoices", request.path)
        assertEquals("""{"amount":"12.50","currency":"EUR"}""", request.body.readUtf8())
    }

    @Test
    fun `a paid link ends with Approved holding the invoice number and the payment date`() {
        // Rounded down to whole seconds because the server stamps dates without fractions: a start
        // at 1700 ms becomes 1000, so a payment stamped in that same second still falls in the
        // range.
        val before = System.currentTimeMillis() / 1000 * 1000

        // Without an amount in the query, opening the link pays the whole remaining amount, so the
        // invoice becomes PAID.
        val last = collect(create("12.50").onEach { if (it is AwaitingPayment) URL(it.link).readText() }).last()

        last as LinkedPaymentStatus.Approved
        assertEquals("INV-00001", last.invoiceNumber)
        assertTrue(last.invoiceDate!!.time in before..System.currentTimeMillis())
    }

    @Test
    fun `cancel while awaiting payment ends with Canceled`() {
        val statuses = collect(create("5").onEach { if (it is AwaitingPayment) boundary.cancelInvoice() })

        assertEquals(listOf(LinkedPaymentStatus.Cancelling, LinkedPaymentStatus.Canceled), statuses.takeLast(2))
    }

    @Test
    fun `cancel of an invoice the customer already paid ends with ApprovedBeforeCancel`() {
        val last = collect(create("5").onEach {
            if (it is AwaitingPayment) {
                delay(500) // past the first poll, so the next one comes after the cancel
                // The server now has the invoice as PAID, so it answers the cancel with 409
                // INVOICE_PAID, and the test expects ApprovedBeforeCancel to come from that.
                URL(it.link).readText()
                boundary.cancelInvoice()
            }
        }).last()

        last as LinkedPaymentStatus.ApprovedBeforeCancel
        assertEquals("INV-00001", last.invoiceNumber)
    }

    @Test
    fun `cancel while the link is generated waits for the invoice and cancels it`() {
        // The logger is global, so it is swapped here and put back in finally, and the next test
        // is not affected.
        val previous = LinkedPaymentLogger.logger
        // At ERROR level only errors are kept, so the empty list asserted below shows that a
        // cancel this early logs no error.
        val logger = RecordingLogger(LogLevel.ERROR)
        LinkedPaymentLogger.logger = logger
        try {
            val statuses = create("5")
            // Called before anything is collected, when the invoice may not exist yet; the test
            // still expects Canceled rather than an error.
            boundary.cancelInvoice()

            assertEquals(LinkedPaymentStatus.Canceled, collect(statuses).last())
            assertEquals(emptyList<String>(), logger.events.map { it.message })
        } finally {
            LinkedPaymentLogger.logger = previous
        }
    }

    @Test
    fun `a cancel asked while the link is generated but run after the invoice exists cancels it`() {
        val tasks = LinkedBlockingDeque<Runnable>()
        // Each task the machine dispatches is only added to the deque, so nothing runs until the
        // test takes it and runs it.
        val machine = InvoiceStateMachine(InvoiceFlowState(), LinkedPaymentServerGateway(auth), CoroutineScope(Executor(tasks::add).asCoroutineDispatcher()))
        fun status() = runBlocking { machine.state.first().state }
        fun runUntil(target: InvoiceFlowStatus) {
            // Runs queued tasks oldest first until the status matches; if no task comes within 5
            // seconds, the loop stops and the assert at the end reports the failure.
            while (status() != target) (tasks.poll(5, SECONDS) ?: return).run()
        }

        machine.createInvoice(BigDecimal.ONE, EUR)
        machine.cancelInvoice()
        // Takes the task queued last, which the test treats as the one cancelInvoice dispatched,
        // and holds it until the invoice has been created.
        val cancel = tasks.removeLast()
        runUntil(InvoiceFlowStatus.INVOICE_CREATED)
        cancel.run()
        runUntil(InvoiceFlowStatus.INVOICE_CANCELED)

        assertEquals(InvoiceFlowStatus.INVOICE_CANCELED, status())
    }

    @Test
    fun `failures end with their error code`() {
        // The server rejects an amount of zero or below with 400 INVALID_INVOICE_DATA, which is
        // expected to map to CREATE_INVALID_INVOICE_DATA.
        assertEquals(error(ErrorCode.CREATE_INVALID_INVOICE_DATA), collect(create("0")).last())
        assertEquals(error(ErrorCode.PARTIALLY_PAID), collect(create("5").onEach {
            // Paying 1.00 of 5 leaves the invoice PARTIAL on the server, which is expected to end
            // as PARTIALLY_PAID.
            if (it is AwaitingPayment) URL(it.link + "?amount=1.00").readText()
        }).last())
        MockWebServer().use { mock ->
            repeat(4) { mock.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)) }
            val unreachable = LinkedPaymentBoundary.create(SettingsAuthRetrofitBoundary(mock.url("/").toString()))

            assertEquals(error(ErrorCode.NETWORK_ERROR), collect(unreachable.createInvoice(BigDecimal.ONE, EUR)).last())
            assertEquals(3, mock.requestCount)
        }
    }

    private fun create(amount: String) = boundary.createInvoice(BigDecimal(amount), EUR)

    private fun error(code: ErrorCode) = LinkedPaymentStatus.CompletedWithError(code)

    companion object {
        val EUR: Currency = Currency.getInstance("EUR")

        /** The whole stream; it ends on its own after a terminal status. */
        fun collect(statuses: Flow<LinkedPaymentStatus>) = runBlocking { withTimeout(15_000) { statuses.toList() } }
    }
}
