/*
 * Posts a merchant search built from the caller's location, keyword and category filters, and
 * delivers the JSON reply on the main thread. getSearchFilterResult shows the dialog, assembles
 * the request body, then subscribes to the RxJava call on the io scheduler. On success it passes
 * context and the JSON object to searchAPIResponse. On error it shows a failure alert instead and
 * never calls searchAPIResponse.
 */
package com.obrinia.apiClasses

import android.content.Context
import android.location.Location
import android.preference.PreferenceManager
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obrinia.R
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.utils.UtilClasses
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.HashSet

class SearchFilterAPI(val context: Context, private val progress: AlertDialog,
                      val location: Location,
                      private val searchKey: String, private val categoryId: Int,
                      private val subCatIds: HashSet<Int>, private val isDistanceBound: Boolean = false,
                      val searchAPIResponse: (Context, JsonObject) -> Unit) {

    fun getSearchFilterResult() {

        progress.show()

        val filterObject = JsonObject()
        filterObject.addProperty("distance", isDistanceBound)
        filterObject.addProperty("category", categoryId)
        // Gson turns the set into a JSON array, so {3, 7} becomes [3,7] and an empty set gives [].
        filterObject.add("sub_category", Gson().toJsonTree(subCatIds).asJsonArray)

        // A missing UserId is sent as an empty string.
        val userId = PreferenceManager.getDefaultSharedPreferences(context).getString("UserId", "")

        val merchantRequiredBody = JsonObject()
        merchantRequiredBody.addProperty("user_id", userId)
        merchantRequiredBody.addProperty("user_role", "consultant_user")
        merchantRequiredBody.addProperty("latitude", location.latitude)
        merchantRequiredBody.addProperty("longitude", location.longitude)
        merchantRequiredBody.addProperty("keywords", searchKey)
        merchantRequiredBody.add("filters", filterObject)
        OtherAPICalls().getAPIService().getCategoryMerchants(merchantRequiredBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    UtilClasses.dismissCustomProgressDialog(progress)
                    searchAPIResponse.invoke(context, it)
                }, {
                    UtilClasses.dismissCustomProgressDialog(progress)
                    // The error itself is dropped, and the user sees only the generic internal
                    // error message.
                    UtilClasses.showFailureAlertDialog(context, "Error!!", context.getString(R.string.internalErrorMsg))
                })
    }
}
