/*
 * Builds a RequestAPI proxy through Retrofit, with RxJava 2 call adapters and Gson JSON
 * conversion, and the CityAPI, StateAPI and SearchFilterAPI classes get their service here. Unlike
 * LoginAPICalls, each getAPIService call makes its own interceptor and OkHttpClient, so the
 * proxies it returns share nothing.
 */
package com.obrinia.apiCall

import com.obrinia.BuildConfig
import com.obrinia.interfaces.RequestAPI
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class OtherAPICalls {

    private val testURL: String = "http://general-test.example/api/"
    private val productionURL = "https://general.example/api/"

    fun getAPIService(): RequestAPI {

        val interceptor = HttpLoggingInterceptor()
        // Full request and response bodies are logged only in debug builds.
        interceptor.level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        val client = OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build()
        // obrinia.apiUrl, when set, overrides productionURL.
        return Retrofit.Builder().baseUrl(System.getProperty("obrinia.apiUrl") ?: productionURL)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(RequestAPI::class.java)

    }
}
