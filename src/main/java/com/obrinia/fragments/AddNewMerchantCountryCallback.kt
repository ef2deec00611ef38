/*
 * Handles the outcome of the country-list request. A network failure shows an error alert with the
 * throwable's message, and any response, whatever its status code, goes straight to the fragment's
 * countryAPIResponse.
 */
package com.obrinia.fragments

import android.content.Context
import com.obrinia.R
import com.obrinia.dataClasses.CountryList
import com.obrinia.utils.UtilClasses
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddNewMerchantCountryCallback(private val context: Context, private var fragment: AddNewMerchantDetailFragment) : Callback<CountryList?> {
    override fun onFailure(call: Call<CountryList?>?, t: Throwable?) {
        // If the throwable or its message is null, the alert text becomes the string "null".
        UtilClasses.showFailureAlertDialog(context, fragment.getString(R.string.error), t?.message.toString())
    }

    override fun onResponse(call: Call<CountryList?>?, response: Response<CountryList?>?) {
        fragment.countryAPIResponse(response)
    }
}
