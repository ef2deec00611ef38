/*
 * Shows a two-column grid of merchants for one category, fetched from the server around the
 * device's last known location. setUpActionBar reads the category id and title from the launching
 * intent, and it must run before getMerchantListAPI because the request body uses categoryID. The
 * request runs on an IO thread, and its result comes back on the main thread to
 * onSuccessMerchantResponse or onFailureMerchantResponse. These switch the MultiStateView among
 * loading, content, empty and error, and replace the grid's adapter. The subscription is held in a
 * CompositeDisposable that onDestroy disposes.
 */
package com.obrinia.activities

import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.kennyc.view.MultiStateView
import com.obrinia.R
import com.obrinia.adapters.AllMerchantAdapter
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.dataClasses.AllMerchantDetail
import com.obrinia.utils.UtilClasses
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class ExploreViewAllActivity : AppCompatActivity() {

    /**
     * Stays 0 unless the intent carries "category_id", and is sent as filters.category.
     */
    private var categoryID: Int = 0
    /**
     * Holds the merchant request's subscription so onDestroy can cancel it.
     */
    private val composite = CompositeDisposable()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explore_view_all)
        setUpActionBar()
        getMerchantListAPI()
        // The empty adapter set here cannot overwrite results, because observeOn(mainThread)
        // delivers the response only after onCreate has returned.
        findViewById<RecyclerView>(R.id.recyclerView_viewAll).layoutManager = GridLayoutManager(this, 2)
        findViewById<RecyclerView>(R.id.recyclerView_viewAll).adapter = AllMerchantAdapter(this, ArrayList())
    }

    private fun setUpActionBar() {
        // Set a Toolbar to replace the ActionBar
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Get a support ActionBar corresponding to this toolbar and enable the Up button
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // The default 0 matches the field's initial value, so a missing extra and an absent key
        // give the same category.
        if (intent.hasExtra("category_id")) categoryID = intent.getIntExtra("category_id", 0)
        intent.hasExtra("titleKey")
        val title = intent.getStringExtra("titleKey")
        supportActionBar?.title = title.capitalize()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun getMerchantListAPI() {
        // Merchants are searched around the last known location of the device
        val currentLocation = UtilClasses.getLastKnownLocation(this, this)

        // Without a location, no request is made and nothing is subscribed, so the loading state
        // is never set.
        if (currentLocation == null) {
            UtilClasses.showFailureAlertDialog(
                this, getString(R.string.error),
                "Location is mandatory for fetching results. Kindly turn on your GPS and try again!"
            )
            return
        }

        intent.hasExtra("type")
        val type = intent.getStringExtra("type")

        val userId = PreferenceManager.getDefaultSharedPreferences(this).getString("UserId", "")

        // Stays in loading until one of the two callbacks replaces the state.
        findViewById<MultiStateView>(R.id.multiStateView).viewState = MultiStateView.VIEW_STATE_LOADING
        // The body sent is, for example, {"user_id":…, "user_role":"consultant_user", "type":…,
        // "latitude":…, "longitude":…, "filters":{"category":5}}.
        val filters = JsonObject()
        filters.addProperty("category", categoryID)
        val jsonObject = JsonObject()
        jsonObject.addProperty("user_id", userId)
        jsonObject.addProperty("user_role", "consultant_user")
        jsonObject.addProperty("type", type)
        jsonObject.addProperty("latitude", currentLocation.latitude)
        jsonObject.addProperty("longitude", currentLocation.longitude)
        jsonObject.add("filters", filters)
        composite.add(OtherAPICalls().getAPIService().getCategoryAllMerchants(jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer { t -> this.onSuccessMerchantResponse(t) },
                Consumer { throwable -> this.onFailureMerchantResponse(throwable) }))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops a late response from touching views of a destroyed activity.
        composite.dispose()
    }

    private fun onSuccessMerchantResponse(responseSuccess: JsonObject) {
        // The response counts as a success only when its "success" field is true; otherwise an
        // error state and a snackbar are shown.
        if (!responseSuccess.isJsonNull && (responseSuccess.get("success").asBoolean)) {
            callMerchantAdapter(responseSuccess)
        } else {
            findViewById<MultiStateView>(R.id.multiStateView).viewState = MultiStateView.VIEW_STATE_ERROR
            UtilClasses.showSnackbar(
                this,
                findViewById(android.R.id.content),
                getString(R.string.internalErrorMsg),
                getString(android.R.string.ok)
            ) { }
        }
    }

    private fun callMerchantAdapter(merchantList: JsonObject) {
        // Gson maps each element of the "merchant_list" array to an AllMerchantDetail, keeping the
        // server's order.
        val merchants = Gson().fromJson(merchantList.get("merchant_list").asJsonArray, Array<AllMerchantDetail>::class.java).toList()

        // For an empty list only the empty state is shown, and the grid keeps its previous
        // adapter.
        if (merchants.isNotEmpty()) {
            findViewById<MultiStateView>(R.id.multiStateView).viewState = MultiStateView.VIEW_STATE_CONTENT
            findViewById<RecyclerView>(R.id.recyclerView_viewAll).adapter = AllMerchantAdapter(this, ArrayList(merchants))
        } else {
            findViewById<MultiStateView>(R.id.multiStateView).viewState = MultiStateView.VIEW_STATE_EMPTY
        }
    }

    private fun onFailureMerchantResponse(failure: Throwable) {
        // Failures are only logged at debug level and shown as the error state; nothing retries
        // the request.
        findViewById<MultiStateView>(R.id.multiStateView).viewState = MultiStateView.VIEW_STATE_ERROR
        Log.d("Failure", failure.toString())
    }
}
