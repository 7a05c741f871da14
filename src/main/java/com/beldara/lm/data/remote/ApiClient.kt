package com.beldara.lm.data.remote

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * The server's address is a setting: the system property lm.server.url, which a run or test
     * points at its server.
     */
    val baseUrl: String get() = System.getProperty("lm.server.url") ?: "http://localhost:8080/"

    private val http: OkHttpClient by lazy { OkHttpClient() }

    /** Built on each read, so a changed baseUrl takes effect for the next App that asks. */
    val api: LmApi
        get() = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(http)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(LmApi::class.java)
}
