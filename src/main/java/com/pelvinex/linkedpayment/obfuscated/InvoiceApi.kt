/*
 * Declares the Retrofit endpoints for merchant invoices: creating one, reading one by id, and
 * posting a cancellation. Each call is a suspend function that returns the raw Retrofit Response,
 * so status codes and error bodies are left to the caller to interpret.
 */
package com.pelvinex.linkedpayment.obfuscated

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

internal interface InvoiceApi {

    @Headers("Accept-Type: application/json")
    @POST("v1/merchants/{merchantIdentifier}/invoices")
    suspend fun createInvoice(
        @Path("merchantIdentifier") merchantId: String,
        @Body request: CreateInvoiceRequestBody
    ): Response<CreateInvoiceResponseDTO>

    @Headers("Accept-Type: application/json")
    @GET("v1/merchants/{merchantIdentifier}/invoices/{invoiceId}")
    suspend fun getInvoice(
        @Path("merchantIdentifier") merchantId: String,
        @Path("invoiceId") invoiceId: String
    ): Response<GetInvoiceResponse>

    /**
     * Cancellation returns no body, so the Response type is Unit.
     */
    @Headers("Accept-Type: application/json")
    @POST("v1/merchants/{merchantIdentifier}/invoices/{invoiceId}/cancelation")
    suspend fun cancelInvoice(
        @Path("merchantIdentifier") merchantId: String,
        @Path("invoiceId") invoiceId: String
    ): Response<Unit>

}
