/*
 * Implements LinkedPaymentApi by calling the invoice endpoints and turning each HTTP outcome into
 * a result object. Each public call reads the current merchant id, makes one request (cancellation
 * may add a second), and unwraps the body through LinkedPaymentResponses. It then maps invoice
 * statuses or ErrorReason values onto result variants. Unexpected error reasons are rethrown as
 * IllegalStateException from inside the catch block, so they reach the caller rather than becoming
 * a failure result.
 */
package com.pelvinex.linkedpayment.obfuscated

import com.pelvinex.auth.AuthRetrofitBoundary
import com.pelvinex.linkedpayment.logError
import com.pelvinex.linkedpayment.logWarn
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Currency

internal class LinkedPaymentServerGateway(
    private val authRetrofitBoundary: AuthRetrofitBoundary
) : LinkedPaymentApi {

    /**
     * Both are lazy, so the authenticated Retrofit instance is fetched and the API proxy is built
     * only on the first request; later calls reuse them.
     */
    private val retrofit by lazy { authRetrofitBoundary.authenticatedRetrofit }
    private val invoiceApi by lazy { retrofit.create(InvoiceApi::class.java) }

    override suspend fun requestLink(amount: BigDecimal, currency: Currency): CreateInvoiceResult {
        return try {
            // Read on every call rather than cached, so each request uses whatever merchant id the
            // auth boundary reports at that moment.
            val merchantIdentifier = authRetrofitBoundary.currentMerchantId
            // The amount is sent as a string rounded half-up to two decimals, so 12.345 becomes
            // "12.35" and 10 becomes "10.00". It is paired with the ISO 4217 currency code, such
            // as "EUR".
            val response = invoiceApi.createInvoice(
                merchantIdentifier,
                CreateInvoiceRequestBody(amount.setScale(2, RoundingMode.HALF_UP).toString(), currency.currencyCode)
            )
            val result = LinkedPaymentResponses.getResponseBody(response)
            CreateInvoiceResult.CreateSuccess(
                invoiceId = result.id,
                paymentLink = result.invoiceInformation.paymentLink
            )
        } catch (exception: ResponseHttpException) {
            // This when has no else branch and covers every ErrorReason, so adding a reason forces
            // each of the three mappings in this class to be updated before it compiles.
            when (exception.error) {
                // Invalid invoice data is reported as creation still in progress, not as a
                // failure.
                ErrorReason.INVALID_INVOICE_DATA -> {
                    CreateInvoiceResult.CreateInProgress
                }

                ErrorReason.SERVER_ERROR -> {
                    logWarn(LOG_TAG, "Unexpected SERVER_ERROR while trying create invoice")
                    CreateInvoiceResult.CreateFailure(InternalErrorCode.SERVER_ERROR)
                }

                ErrorReason.UNAUTHORIZED_REQUEST -> {
                    CreateInvoiceResult.CreateFailure(InternalErrorCode.INVOICE_SETUP_ERROR)
                }

                ErrorReason.UPSTREAM_EBC_ERROR -> {
                    logError(LOG_TAG, "Upstream EBC error while trying to create invoice: ${exception.response()}")
                    CreateInvoiceResult.CreateFailure(InternalErrorCode.EBC_SERVER_ERROR)
                }

                // These reasons only apply to an existing invoice. The throw inside this catch
                // escapes the catch (Exception) below, so the caller receives the exception.
                ErrorReason.INVOICE_CANCELED,
                ErrorReason.INVOICE_PAID,
                ErrorReason.INVOICE_NOT_FOUND -> {
                    throw IllegalStateException("Unexpected error reason received while trying to create invoice: ${exception.error}")
                }
            }
        } catch (exception: Exception) {
            // Any other exception is turned into an error code by toErrorType and returned as a
            // failure.
            CreateInvoiceResult.CreateFailure(LinkedPaymentResponses.toErrorType(exception))
        }
    }

    override suspend fun fetchStatus(invoiceId: String): PaymentResult {
        return try {
            val merchantIdentifier = authRetrofitBoundary.currentMerchantId
            val getInvoiceResponse = invoiceApi.getInvoice(merchantIdentifier, invoiceId)
            val invoice = LinkedPaymentResponses.getResponseBody(getInvoiceResponse)
            // PAID carries the invoice number and payment date. PARTIAL maps to Idle, the three
            // not-yet-paid statuses map to Pending, and CANCELED maps to Canceled.
            when (invoice.status) {
                InvoiceStatus.PAID -> {
                    PaymentResult.Paid(
                        invoiceNumber = invoice.invoiceInformation.invoiceNumber,
                        date = LinkedPaymentResponses.findPaymentDate(invoice),
                    )
                }

                InvoiceStatus.PARTIAL -> {
                    PaymentResult.Idle
                }

                InvoiceStatus.SENT,
                InvoiceStatus.DRAFT,
                InvoiceStatus.CREATED -> {
                    PaymentResult.Pending
                }

                InvoiceStatus.CANCELED -> {
                    PaymentResult.Canceled
                }
            }
        } catch (exception: ResponseHttpException) {
            when (exception.error) {
                // A missing invoice is treated as still processing rather than as an error.
                ErrorReason.INVOICE_NOT_FOUND -> {
                    PaymentResult.Processing
                }

                ErrorReason.SERVER_ERROR -> {
                    logWarn(LOG_TAG, "Unexpected SERVER_ERROR while trying get invoice status")
                    PaymentResult.Failure(InternalErrorCode.SERVER_ERROR)
                }

                ErrorReason.INVALID_INVOICE_DATA,
                ErrorReason.INVOICE_CANCELED,
                ErrorReason.INVOICE_PAID,
                ErrorReason.UNAUTHORIZED_REQUEST,
                ErrorReason.UPSTREAM_EBC_ERROR -> {
                    throw IllegalStateException("Unexpected error reason received while trying to get invoice: ${exception.error}")
                }
            }
        } catch (exception: Exception) {
            logWarn(LOG_TAG, "exception: $exception")
            PaymentResult.Failure(LinkedPaymentResponses.toErrorType(exception))
        }
    }

    override suspend fun cancelPayment(invoiceId: String): InvoiceCheckResult {
        return try {
            val merchantIdentifier = authRetrofitBoundary.currentMerchantId
            val cancelResponse = invoiceApi.cancelInvoice(merchantIdentifier, invoiceId)
            // The Unit body is discarded; Success is returned whenever this call returns without
            // throwing.
            LinkedPaymentResponses.getResponseBody(cancelResponse)
            InvoiceCheckResult.Success
        } catch (exception: ResponseHttpException) {
            when (exception.error) {
                // fetchPaidInvoice runs inside the catch block, so any exception it throws,
                // including a failed status check, propagates to the caller instead of becoming a
                // Failure.
                ErrorReason.INVOICE_PAID -> {
                    // The invoice was paid before it could be canceled, so report the payment details instead.
                    val invoice = fetchPaidInvoice(invoiceId)
                    InvoiceCheckResult.AlreadyPaid(
                        invoiceNumber = invoice.invoiceInformation.invoiceNumber,
                        date = LinkedPaymentResponses.findPaymentDate(invoice)
                    )
                }

                // An invoice that is already canceled yields NotChecked rather than Success.
                ErrorReason.INVOICE_CANCELED -> {
                    InvoiceCheckResult.NotChecked
                }

                ErrorReason.SERVER_ERROR -> {
                    logWarn(LOG_TAG, "Unexpected SERVER_ERROR while trying cancel invoice")
                    InvoiceCheckResult.Failure(InternalErrorCode.SERVER_ERROR)
                }

                ErrorReason.INVALID_INVOICE_DATA,
                ErrorReason.INVOICE_NOT_FOUND,
                ErrorReason.UNAUTHORIZED_REQUEST,
                ErrorReason.UPSTREAM_EBC_ERROR -> {
                    throw IllegalStateException("Unexpected error reason received while trying to cancel invoice: ${exception.error}")
                }
            }
        } catch (exception: Exception) {
            logWarn(LOG_TAG, "exception: $exception")
            InvoiceCheckResult.Failure(LinkedPaymentResponses.toErrorType(exception))
        }
    }

    /**
     * Re-reads the invoice after a cancellation was refused because the invoice was paid. It
     * requires the status to be PAID; check throws IllegalStateException otherwise, for example if
     * the status read back is CANCELED.
     */
    private suspend fun fetchPaidInvoice(invoiceId: String): GetInvoiceResponse {
        val merchantIdentifier = authRetrofitBoundary.currentMerchantId
        val invoice = LinkedPaymentResponses.getResponseBody(invoiceApi.getInvoice(merchantIdentifier, invoiceId))
        check(invoice.status == InvoiceStatus.PAID) { "Unexpected invoice status. Should by PAID, but it is: ${invoice.status}" }
        return invoice
    }

    private companion object {
        private const val LOG_TAG = "LinkedPaymentServerGateway"
    }

}
