/*
 * Declares two suspending Retrofit POST calls, each sent to an address given at call time with a
 * prebuilt body; one parses upload details.
 */
package com.star.sdk.uni.network

import com.star.sdk.net.base.BaseResponse
import com.star.sdk.uni.bean.UploadImageResponseBean
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

internal interface SdkWorkApi {

    @POST
    suspend fun getUploadUrl(@Url address: String, @Body requestBody: RequestBody): BaseResponse<UploadImageResponseBean>

    @POST
    suspend fun googleVerify(@Url address: String, @Body requestBody: RequestBody): BaseResponse<*>
}
