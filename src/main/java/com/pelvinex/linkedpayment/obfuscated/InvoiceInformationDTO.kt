/*
 * Serializable wrapper around one invoice number, kept as a string rather than parsed into a
 * number.
 */
package com.pelvinex.linkedpayment.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.pelvinex.linkedpayment.internal.gateways.InvoiceInformationDTO")
internal class InvoiceInformationDTO(
    val invoiceNumber: String
)
