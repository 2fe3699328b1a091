/*
 * Six serializable invoice states; each decodes only from its exact constant name, so any other
 * value fails.
 */
package com.pelvinex.linkedpayment.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.pelvinex.linkedpayment.internal.gateways.InvoiceStatus")
internal enum class InvoiceStatus {
    CREATED, PAID, CANCELED, DRAFT, SENT, PARTIAL
}
