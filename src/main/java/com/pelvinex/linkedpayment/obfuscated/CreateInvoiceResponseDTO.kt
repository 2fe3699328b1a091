package com.pelvinex.linkedpayment.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response returned when an invoice is created.
 */
@Serializable
@SerialName("com.pelvinex.linkedpayment.internal.gateways.CreateInvoiceResponseDTO")
internal class CreateInvoiceResponseDTO(
    val id: String,
    val invoiceInformation: InvoiceInformation
)
