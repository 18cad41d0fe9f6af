/*
 * Declares the single suspending GET call that fetches device settings for a serial ID, wrapping
 * the parsed ApiResponse in a Retrofit Response.
 */
package com.mellatix.displaypolposhtml.network

import com.mellatix.displaypolposhtml.model.ApiResponse

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

interface RequestInterface {
    @GET("api/Share/DeviceJsonSetting/Json/YOUR_SHARE_KEY/{serialid}")
    suspend fun getPOSData(@Path("serialid") serialId: String): Response<ApiResponse>
}
