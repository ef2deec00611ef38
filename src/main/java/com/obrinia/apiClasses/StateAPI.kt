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

/**
 * countryId is sent with the token. stateAPIResponse runs for any HTTP status the server returns.
 */
class StateAPI(val context: Context, val progress: AlertDialog?, val countryId: Int,
               val stateAPIResponse: (Response<StateList>?) -> Unit) {

    fun getStateList() {
        progress?.show()
        val accessToken: String? = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("AccessToken", null)
        accessToken?.let {
            val getStateCall: Call<StateList> = OtherAPICalls().getAPIService().getStateList(accessToken, countryId)
            try {
                getStateCall.enqueue(object : Callback<StateList> {
                    override fun onResponse(call: Call<StateList>?, response: Response<StateList>?) {
                        progress?.let { UtilClasses.dismissCustomProgressDialog(it) }
                        stateAPIResponse.invoke(response)
                    }

                    // Failures only dismiss the dialog; the caller is not told.
                    override fun onFailure(call: Call<StateList>?, t: Throwable?) {
                        progress?.let { UtilClasses.dismissCustomProgressDialog(it) }
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
