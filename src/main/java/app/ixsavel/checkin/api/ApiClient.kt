/*
 * Hands out TickeraApi proxies from one cached Retrofit instance. A new client is built only when
 * none exists yet or when the normalized base URL differs from the cached one. Any other call
 * reuses the same client and timeouts.
 */
package app.ixsavel.checkin.api

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private var retrofit: Retrofit? = null
    private var currentBaseUrl: String? = null

    fun getInstance(baseUrl: String): TickeraApi {
        // Re-inizializza solamente se l'URL cambia
        val sanitizedUrl = if (!baseUrl.endsWith("/")) "$baseUrl/" else baseUrl

        // The slash is appended before this check, so a URL written with or without a trailing
        // slash reuses the same instance instead of rebuilding it.
        if (retrofit == null || currentBaseUrl != sanitizedUrl) {
            currentBaseUrl = sanitizedUrl

            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()

            retrofit = Retrofit.Builder()
                .baseUrl(sanitizedUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }

        // A new proxy is created on every call; only the Retrofit instance is cached.
        return retrofit!!.create(TickeraApi::class.java)
    }
}
