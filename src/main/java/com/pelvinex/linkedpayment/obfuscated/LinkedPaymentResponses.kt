/*
 * Turns Retrofit responses and exceptions into results the gateway can act on. getResponseBody
 * unwraps a successful body or throws, preferring a ResponseHttpException carrying the server's
 * parsed reason over a plain HttpException, and toErrorType maps an exception to an
 * InternalErrorCode. It also reads the payment time from an invoice's history. Its only shared
 * state is one Json instance that ignores unknown keys.
 */
package com.pelvinex.linkedpayment.obfuscated

import com.pelvinex.linkedpayment.logDebug
import com.pelvinex.linkedpayment.logError

import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

import retrofit2.HttpException
import retrofit2.Response

internal object LinkedPaymentResponses {
    private val json = Json(builderAction = ::configureJson)

    // region JSON
    private fun configureJson(builder: JsonBuilder) {
        // Lets error bodies with extra fields still decode as ErrorResponse instead of failing.
        builder.ignoreUnknownKeys = true
    }

    // endregion JSON

    // region Error handling
    // Returns the body of a successful response; otherwise throws the server's error reason
    // if it can be parsed, or a plain HttpException.
    internal fun <T> getResponseBody(response: Response<T>): T {
        if (response.isSuccessful) {
            // A successful response with a null body, such as a 204, is also thrown as an HTTP
            // failure.
            return response.body() ?: throwHttpException(response)
        }
        // With no error body the chain yields null and control falls through to the plain
        // HttpException below.
        response.errorBody()
            ?.string()
            ?.also {
                logDebug("LinkedPaymentServerGateway", "Unexpected response: ${response.code()} - $it")
                val errorResponse = try {
                    json.decodeFromString<ErrorResponse>(it)
                } catch (e: IllegalArgumentException) {
                    logDebug("LinkedPaymentServerGateway", "Error parsing error $e")
                    throwHttpException(response)
                }
                // throwApiError returns Nothing, so once an error body was read the final throw
                // below is never reached.
                throwApiError(response, errorResponse.errorResponse.reason)
            }
        throwHttpException(response)
    }

    private fun <T> throwHttpException(response: Response<T>): Nothing {
        throw HttpException(response)
    }

    private fun <T> throwApiError(response: Response<T>, errorReason: ErrorReason): Nothing = throw ResponseHttpException(errorReason, response)

    internal fun toErrorType(e: Exception): InternalErrorCode {
        return when (e) {
            is IOException -> InternalErrorCode.NETWORK_ERROR
            is HttpException -> when (e.code()) {
                // For example 401 gives UNAUTHORIZED, 500 SERVER_ERROR, and 503 GENERIC_ERROR.
                401 -> InternalErrorCode.UNAUTHORIZED
                500 -> InternalErrorCode.SERVER_ERROR
                else -> InternalErrorCode.GENERIC_ERROR
            }
            is CancellationException -> InternalErrorCode.POLLING_CANCELLED
            else -> InternalErrorCode.GENERIC_ERROR
        }
    }

    internal fun findPaymentDate(invoice: GetInvoiceResponse): Date? {
        // Only the first PAYMENT event counts; none gives null.
        val date = invoice.invoiceHistory.find { historyStep -> historyStep.event == EventType.PAYMENT }?.date
        return date?.let { parseDate(it) }
    }

    private fun parseDate(dateString: String): Date? {
        // The quoted Z is a literal, so fractional seconds or numeric offsets fail to parse; UTC
        // gives that literal its meaning.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")

        return try {
            dateFormat.parse(dateString)
        } catch (e: ParseException) {
            logError("LinkedPaymentServerGateway", "Error parsing date: $dateString. ${e.message}")
            null
        }
    }
    // endregion Error handling
}
