/*
 * Serializable enum of failure reasons; kotlinx.serialization encodes each constant by its name,
 * since none carries its own serial name.
 */
package com.pelvinex.linkedpayment.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Error reason returned by the invoice gateway.
 */

@Serializable
@SerialName("com.pelvinex.linkedpayment.internal.gateways.ErrorReason")
enum class ErrorReason {
    INVALID_INVOICE_DATA, INVOICE_CANCELED, INVOICE_PAID, INVOICE_NOT_FOUND, SERVER_ERROR,UPSTREAM_EBC_ERROR, UNAUTHORIZED_REQUEST
}
