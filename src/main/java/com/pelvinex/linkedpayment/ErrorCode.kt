/*
 * Enumerates the failure categories of the linked payment library.
 */
package com.pelvinex.linkedpayment

enum class ErrorCode {
    UNAUTHORIZED,
    NETWORK_ERROR,
    SERVER_ERROR,
    EBC_SERVER_ERROR,
    GENERIC_ERROR,
    CREATE_INVALID_INVOICE_DATA,
    INVOICE_SETUP_ERROR,
    PARTIALLY_PAID
}
