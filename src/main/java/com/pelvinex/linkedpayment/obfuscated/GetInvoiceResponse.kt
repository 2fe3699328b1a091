/*
 * Module-internal serializable invoice record with status, details and an event list; the private
 * id still round-trips through serialization.
 */
package com.pelvinex.linkedpayment.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.pelvinex.linkedpayment.internal.gateways.GetInvoiceResponseDTO")
internal class GetInvoiceResponse(
    private val id: String,
    val status: InvoiceStatus,
    val invoiceInformation: InvoiceInformationDTO,
    val invoiceHistory: List<InvoiceEvent>
)
