/*
 * Carries an error's status, message and reason; status and message are private but still
 * serialized.
 */
package com.pelvinex.linkedpayment.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.pelvinex.linkedpayment.internal.gateways.ErrorResponseBodyDTO")
class ErrorResponseBody (
    private val status: Int,
    private val message: String,
    val reason: ErrorReason
)
