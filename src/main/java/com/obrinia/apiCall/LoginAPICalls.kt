/*
 * Builds a RequestAPI proxy through Retrofit, with RxJava 2 call adapters and Gson JSON
 * conversion. The logging interceptor and OkHttpClient are created once per LoginAPICalls
 * instance, and every proxy that its getAPIService returns shares them.
 */
package com.obrinia.apiCall

import com.obrinia.BuildConfig
import com.obrinia.interfaces.RequestAPI
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class LoginAPICalls {

    private val devURL: String = "http://login-dev.example/api/"
    private val productionURL: String = "https://login.example/api/"


    val interceptor: HttpLoggingInterceptor = HttpLoggingInterceptor().also {
        it.level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
    }

    val client : OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(interceptor)
        .build()

    fun getAPIService(): RequestAPI {
        // A set obrinia.apiUrl system property wins over productionURL, and Retrofit throws if the
        // chosen base URL lacks a trailing slash.
        return Retrofit.Builder().baseUrl(System.getProperty("obrinia.apiUrl") ?: productionURL)
            .client(client)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RequestAPI::class.java)

    }
}
