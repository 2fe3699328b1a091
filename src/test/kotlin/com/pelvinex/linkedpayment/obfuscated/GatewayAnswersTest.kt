/*
 * Covers answers that the in-memory InvoiceServer never sends, scripted with MockWebServer, and
 * checks the ErrorCode that each create flow is expected to end with. It also calls
 * findPaymentDate directly on hand-built GetInvoiceResponse objects, with no server involved. The
 * parameterized test wraps the reason column in an errorResponse JSON body only when it names an
 * ErrorReason entry. Otherwise it sends the column text as a raw body, which covers empty and
 * non-JSON error bodies too.
 */
package com.pelvinex.linkedpayment.obfuscated

import com.pelvinex.auth.SettingsAuthRetrofitBoundary
import com.pelvinex.linkedpayment.ErrorCode
import com.pelvinex.linkedpayment.LinkedPaymentBoundary
import com.pelvinex.linkedpayment.LinkedPaymentBoundaryTest.Companion.EUR
import com.pelvinex.linkedpayment.LinkedPaymentBoundaryTest.Companion.collect
import com.pelvinex.linkedpayment.LinkedPaymentStatus
import java.math.BigDecimal
import java.time.Instant
import java.util.Date
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource

/** The answers the invoice server stand-in never gives, scripted, and how the gateway reads them. */
class GatewayAnswersTest {
    @ParameterizedTest
    @CsvSource(
        "500, '', SERVER_ERROR",
        "502, UPSTREAM_EBC_ERROR, EBC_SERVER_ERROR",
        "403, UNAUTHORIZED_REQUEST, INVOICE_SETUP_ERROR",
        "401, '', UNAUTHORIZED",
        "400, not an error body, GENERIC_ERROR",
    )
    /**
     * JUnit turns the third column into the ErrorCode whose name matches it.
     */
    fun `a failed create ends with the error code of the server's answer`(status: Int, reason: String, expected: ErrorCode) {
        MockWebServer().use { mock ->
            val body = if (ErrorReason.entries.any { it.name == reason }) {
                """{"errorResponse":{"status":$status,"message":"m","reason":"$reason"}}"""
            } else {
                // Not an ErrorReason name, so the text goes out as is: empty for the 500 and 401
                // rows and plain words for the 400 row. The test expects the 400 row to end as
                // GENERIC_ERROR.
                reason
            }
            mock.enqueue(MockResponse().setResponseCode(status).setBody(body))
            // Only one answer is queued, so the create request is the one that gets the scripted
            // status.
            val boundary = LinkedPaymentBoundary.create(SettingsAuthRetrofitBoundary(mock.url("/").toString()))

            val last = collect(boundary.createInvoice(BigDecimal.TEN, EUR)).last()

            assertEquals(LinkedPaymentStatus.CompletedWithError(expected), last)
        }
    }

    @Test
    fun `the payment date is the first PAYMENT event's, or null`() {
        // Builds a PAID invoice whose history holds the given events in the given order.
        fun invoice(vararg events: Pair<EventType, String>) = GetInvoiceResponse(
            "i1", InvoiceStatus.PAID, InvoiceInformationDTO("N1"), events.map { (event, date) -> InvoiceEvent(event, date) }
        )

        // Two PAYMENT events are given, and the date of the first, one second after CREATE, is
        // expected rather than the later one.
        assertEquals(
            Date.from(Instant.parse("2026-12-17T10:00:01Z")),
            LinkedPaymentResponses.findPaymentDate(invoice(
                EventType.CREATE to "2026-12-17T10:00:00Z",
                EventType.PAYMENT to "2026-12-17T10:00:01Z",
                EventType.PAYMENT to "2026-12-17T10:00:02Z",
            ))
        )
        // A history with no PAYMENT event gives null.
        assertNull(LinkedPaymentResponses.findPaymentDate(invoice(EventType.CREATE to "2026-12-17T10:00:00Z")))
        // A date not in ISO-8601 instant form gives null rather than an exception.
        assertNull(LinkedPaymentResponses.findPaymentDate(invoice(EventType.PAYMENT to "17.12.2026 10:00")))
    }
}
