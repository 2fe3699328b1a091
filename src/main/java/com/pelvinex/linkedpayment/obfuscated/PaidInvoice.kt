/*
 * Holds a paid invoice's number and an optional date, which may be null.
 */
package com.pelvinex.linkedpayment.obfuscated

import java.util.Date

internal data class PaidInvoice(
    val invoiceNumber: String,
    val date: Date?
)
