/*
 * Serializable holder for a payment link, carried as a plain string with no URL checks.
 */
package com.pelvinex.linkedpayment.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.pelvinex.linkedpayment.internal.gateways.InvoiceInformation")
internal class InvoiceInformation(
    val paymentLink: String
)
