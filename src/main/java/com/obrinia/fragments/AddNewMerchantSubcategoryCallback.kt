/*
 * Handles the subcategory request for the merchant detail fragment. A failure first closes the
 * fragment's progress dialog and then shows an error alert, while any response is handed on
 * unread.
 */
package com.obrinia.fragments

import android.content.Context
import com.obrinia.R
import com.obrinia.dataClasses.MerchantSubcategory
import com.obrinia.utils.UtilClasses
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddNewMerchantSubcategoryCallback(private val context: Context, private var fragment: AddNewMerchantDetailFragment, private var categoryId: Int) : Callback<MerchantSubcategory?> {
    override fun onFailure(call: Call<MerchantSubcategory?>?, t: Throwable?) {
        UtilClasses.dismissCustomProgressDialog(fragment.progressDialog)
        UtilClasses.showFailureAlertDialog(context, fragment.getString(R.string.error), t?.message.toString())
    }

    override fun onResponse(call: Call<MerchantSubcategory?>?, response: Response<MerchantSubcategory?>?) {
        // The progress dialog is not closed here, and the response, even with an error code, goes
        // to the fragment unchanged.
        fragment.subCategoryAPIResponse(response)
    }
}
