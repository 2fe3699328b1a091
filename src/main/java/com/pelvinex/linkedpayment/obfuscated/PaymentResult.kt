/*
 * Sealed hierarchy of payment outcomes; only Paid and Failure carry data, so a when over it can be
 * exhaustive.
 */
package com.pelvinex.linkedpayment.obfuscated

import java.util.Date

sealed class PaymentResult {
  object Processing : PaymentResult()
  data class Paid(val invoiceNumber: String, val date: Date?) : PaymentResult()

  object Pending : PaymentResult()

  object Idle : PaymentResult()
  data class Failure(val errorCode: InternalErrorCode): PaymentResult()

  object Canceled : PaymentResult()


}
