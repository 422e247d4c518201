package com.elbelio.mystream.service

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * The one HTTP client of the app. Every request, the chat socket's upgrade request included, gets
 * "Authorization: Bearer <token>" while ApiRequest holds a token.
 */
object ApiClient {
    /**
     * The token is read on each request, so a later init takes effect without rebuilding the
     * client.
     */
    private val authInterceptor = Interceptor { chain ->
        val request = chain.request()
        val token = ApiRequest.token
        // A request that already has an Authorization header keeps it as it is. With no token the
        // request goes out without one.
        if (token.isNullOrEmpty() || request.header("Authorization") != null) {
            chain.proceed(request)
        } else {
            chain.proceed(request.newBuilder().header("Authorization", "Bearer $token").build())
        }
    }

    private val restClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
                .addInterceptor(authInterceptor)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
    }

    // Shares the dispatcher and connection pool of the REST client; a socket waits for frames
    // without a read timeout and is kept alive by pings.
    private val wsClient: OkHttpClient by lazy {
        restClient.newBuilder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .pingInterval(30, TimeUnit.SECONDS)
                .build()
    }

    fun getClient(): OkHttpClient = restClient

    fun getWSClient(): OkHttpClient = wsClient
}
