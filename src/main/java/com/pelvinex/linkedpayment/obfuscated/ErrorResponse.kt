/*
 * Wraps one error body under the errorResponse key; its serial name differs from the Kotlin class
 * name.
 */
package com.pelvinex.linkedpayment.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.pelvinex.linkedpayment.internal.gateways.ErrorResponseDTO")
class ErrorResponse(val errorResponse: ErrorResponseBody)
