/*
 * Returns a RequestAPI proxy that Retrofit builds on a fresh OkHttpClient for each call, with
 * RxJava 2 adapters and Gson conversion. It takes the same steps as OtherAPICalls but falls back
 * to its own productionURL.
 */
package com.obrinia.apiCall

import com.obrinia.BuildConfig
import com.obrinia.interfaces.RequestAPI
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class WalletAPICalls {

    private val devURL: String = "http://funds-dev.example/api/"
    private val productionURL: String = "https://funds.example/api/"

    fun getAPIService(): RequestAPI {
        val interceptor = HttpLoggingInterceptor()
        // BODY logs the headers and bodies of every request and response, so it is limited to
        // debug builds.
        interceptor.level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        val client = OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build()
        // The obrinia.apiUrl system property takes precedence whenever it is present.
        return Retrofit.Builder().baseUrl(System.getProperty("obrinia.apiUrl") ?: productionURL)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(RequestAPI::class.java)
    }
}
