/*
 * Retrofit HttpException that also carries an ErrorReason alongside the failed response.
 */
package com.pelvinex.linkedpayment.obfuscated

import retrofit2.HttpException
import retrofit2.Response

internal class ResponseHttpException(
    val error: ErrorReason,
    response: Response<*>
) : HttpException(response)
