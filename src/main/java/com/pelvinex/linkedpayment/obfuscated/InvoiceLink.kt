/*
 * Pairs an invoice id with its payment link; toString prints both.
 */
package com.pelvinex.linkedpayment.obfuscated

internal data class InvoiceLink(
    val invoiceId: String,
    val link: String
) {
    override fun toString(): String = "Invoice($invoiceId, $link)"
}
