package com.obrinia.apiClasses

import android.content.Context
import android.preference.PreferenceManager
import androidx.appcompat.app.AlertDialog
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.dataClasses.MerchantCategory
import com.obrinia.utils.UtilClasses
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * progress may be null. When given, it is shown before the call and dismissed on both outcomes.
 * categoryAPIResponse gets the response, or null when the request fails.
 */
class CategoryAPI(val context: Context, val progress: AlertDialog?,
                  val categoryAPIResponse: (Response<MerchantCategory>?) -> Unit) {

    fun getCategoryListAPI() {
        progress?.show()
        // With a non-null default, the let block still runs when no token is stored.
        val accessToken: String? = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("AccessToken", "")
        accessToken?.let {
            val categoryAPI: Call<MerchantCategory> = OtherAPICalls().getAPIService().getMerchantCategories(it)
            try {
                categoryAPI.enqueue(object : Callback<MerchantCategory> {
                    override fun onResponse(call: Call<MerchantCategory>?, response: Response<MerchantCategory>?) {
                        progress?.let { UtilClasses.dismissCustomProgressDialog(it) }
                        // Retrofit calls onResponse for every HTTP status, so the callback must
                        // check isSuccessful itself.
                        categoryAPIResponse.invoke(response)
                    }

                    override fun onFailure(call: Call<MerchantCategory>?, t: Throwable?) {
                        // Network failures dismiss the dialog and give the caller null.
                        progress?.let { UtilClasses.dismissCustomProgressDialog(it) }
                        categoryAPIResponse.invoke(null)
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
