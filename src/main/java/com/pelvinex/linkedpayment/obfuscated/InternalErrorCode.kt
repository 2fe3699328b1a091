/*
 * Error codes used inside the invoice flow; StatusMapper maps each one to a public ErrorCode.
 */
package com.pelvinex.linkedpayment.obfuscated

enum class InternalErrorCode {
    UNAUTHORIZED,
    NETWORK_ERROR,
    GENERIC_ERROR,
    SERVER_ERROR,
    EBC_SERVER_ERROR,
    CREATE_INVALID_INVOICE_DATA,
    PARTIALLY_PAID,
    POLLING_CANCELLED,
    INVOICE_SETUP_ERROR
}
