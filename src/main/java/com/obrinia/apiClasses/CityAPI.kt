/*
 * Fetches the city list for one state through OtherAPICalls and hands the Retrofit response back
 * to the caller through a callback. getCityList shows the optional dialog, reads the stored access
 * token and enqueues the call. It dismisses the dialog in both callback branches before it invokes
 * cityAPIResponse.
 */
package com.obrinia.apiClasses

import android.content.Context
import android.preference.PreferenceManager
import androidx.appcompat.app.AlertDialog
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.dataClasses.CityList
import com.obrinia.utils.UtilClasses
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * stateId is sent with the token. cityAPIResponse runs when the server answers, whatever the
 * status, and with null when the request fails.
 */
class CityAPI(val context: Context, val progress: AlertDialog?, val stateId: Int,
              val cityAPIResponse: (Response<CityList>?) -> Unit) {

    fun getCityList() {
        progress?.show()
        val accessToken: String? = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("AccessToken", "")
        accessToken?.let {
            // Each call builds a new service and OkHttpClient through OtherAPICalls, and the token
            // and stateId go out as the request's parameters.
            val getCityCall: Call<CityList> = OtherAPICalls().getAPIService().getCityList(accessToken, stateId)
            try {
                getCityCall.enqueue(object : Callback<CityList> {
                    override fun onResponse(call: Call<CityList>?, response: Response<CityList>?) {
                        progress?.let { UtilClasses.dismissCustomProgressDialog(it) }
                        cityAPIResponse.invoke(response)
                    }

                    // On failure the dialog closes and cityAPIResponse gets null.
                    override fun onFailure(call: Call<CityList>?, t: Throwable?) {
                        progress?.let { UtilClasses.dismissCustomProgressDialog(it) }
                        cityAPIResponse.invoke(null)
                    }
                })
            } catch (e: Exception) {
                // Only exceptions thrown while enqueueing land here, and in that case the dialog
                // stays shown and cityAPIResponse is not called.
                e.printStackTrace()
            }
        }
    }
}
