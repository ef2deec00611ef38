/*
 * Fetches the states of the country given by countryId through OtherAPICalls and returns the raw
 * Retrofit response to stateAPIResponse. getStateList shows the optional dialog first and
 * dismisses it in both callback branches. An HTTP error status still reaches onResponse, so
 * callers get a non-null response whose body may be null and must check it.
 */
package com.obrinia.apiClasses

import android.content.Context
import android.preference.PreferenceManager
import androidx.appcompat.app.AlertDialog
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.dataClasses.StateList
import com.obrinia.utils.UtilClasses
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StateAPI(val context: Context, val progress: AlertDialog?, val countryId: Int,
               val stateAPIResponse: (Response<StateList>?) -> Unit) {

    fun getStateList() {
        progress?.show()
        // The default is non-null, so a request is made even with no stored token, and its answer
        // dismisses the dialog.
        val accessToken: String? = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("AccessToken", "")
        accessToken?.let {
            // The call is asynchronous. getStateList returns at once, and the callback runs later
            // on Retrofit's callback executor, which is the main thread on Android.
            val getStateCall: Call<StateList> = OtherAPICalls().getAPIService().getStateList(accessToken, countryId)
            try {
                getStateCall.enqueue(object : Callback<StateList> {
                    override fun onResponse(call: Call<StateList>?, response: Response<StateList>?) {
                        progress?.let { UtilClasses.dismissCustomProgressDialog(it) }
                        stateAPIResponse.invoke(response)
                    }

                    // Failures dismiss the dialog and give the caller null.
                    override fun onFailure(call: Call<StateList>?, t: Throwable?) {
                        progress?.let { UtilClasses.dismissCustomProgressDialog(it) }
                        stateAPIResponse.invoke(null)
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
