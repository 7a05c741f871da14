package com.beldara.lm.data.remote

import com.beldara.lm.data.remote.dto.AuthResponse
import com.beldara.lm.data.remote.dto.LoginRequest
import com.beldara.lm.data.remote.dto.LoginResponse
import com.beldara.lm.data.remote.dto.ReleaseInfo
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

interface LmApi {
    @POST("api/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @GET("api/auth")
    suspend fun auth(@Header("X-Api-Key") key: String): Response<AuthResponse>

    @GET("api/app/latest")
    suspend fun latestRelease(): Response<ReleaseInfo>

    /** url may be relative to the server's address. */
    @Streaming
    @GET
    suspend fun download(@Url url: String): Response<ResponseBody>
}
