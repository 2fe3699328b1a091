/*
 * Names eight serializable event kinds; with no entry-level SerialName, each encodes as its
 * constant name.
 */
package com.pelvinex.linkedpayment.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.pelvinex.linkedpayment.internal.gateways.EventType")
enum class EventType {
    CREATE,
    UPDATE,
    SEND,
    RESEND,
    REMINDER,
    PAYMENT,
    CANCEL,
    DRAFT
}
