// Stand-in for the maker's sign-in module (com.pelvinex.auth), which no registry serves:
// only the members that Linked Payment calls.
package com.pelvinex.auth

import retrofit2.Retrofit

interface AuthRetrofitBoundary {
    /** A Retrofit whose requests reach the invoice server as the signed-in merchant. */
    val authenticatedRetrofit: Retrofit

    /** The merchant that is signed in now. */
    val currentMerchantId: String
}
