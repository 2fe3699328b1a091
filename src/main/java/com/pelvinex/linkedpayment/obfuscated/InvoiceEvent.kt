/*
 * Serializable record that pairs an EventType with a date kept as an unparsed string.
 */
package com.pelvinex.linkedpayment.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.pelvinex.linkedpayment.internal.gateways.InvoiceEventDTO")
internal class InvoiceEvent(val event: EventType, val date: String)
