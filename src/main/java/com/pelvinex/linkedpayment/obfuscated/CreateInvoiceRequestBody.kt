/*
 * Serializable body with an amount and a currency, both kept as strings rather than numeric types.
 */
package com.pelvinex.linkedpayment.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.pelvinex.linkedpayment.internal.gateways.CreateInvoiceRequestBody")
internal data class CreateInvoiceRequestBody(
    val amount: String,
    val currency: String,
)
