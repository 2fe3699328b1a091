package com.pelvinex.linkedpayment

/**
 * Visible only inside this module, so constants can be added or renamed without touching callers
 * outside it.
 */
internal enum class ErrorCode {
    UNAUTHORIZED,
    NETWORK_ERROR,
    SERVER_ERROR,
    EBC_SERVER_ERROR,
    GENERIC_ERROR,
    CREATE_INVALID_INVOICE_DATA,
    INVOICE_SETUP_ERROR,
    PARTIALLY_PAID
}
