// Stand-in for the maker's sign-in module: performs no sign-in. It hands the library a plain Retrofit at the
// invoice server's base URL and a merchant id, both from settings (system properties
// linkedpayment.baseUrl and linkedpayment.merchantId).
package com.pelvinex.auth

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

class SettingsAuthRetrofitBoundary(
    baseUrl: String = System.getProperty("linkedpayment.baseUrl", "http://localhost:8080/"),
    override val currentMerchantId: String = System.getProperty("linkedpayment.merchantId", "merchant-1")
) : AuthRetrofitBoundary {
    override val authenticatedRetrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
        .build()
}
