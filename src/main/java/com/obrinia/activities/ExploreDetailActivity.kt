/*
 * Shows one category's offers and merchants near the user's current position. onCreate checks both
 * location permissions, or requests them and continues in onRequestPermissionsResult, and only
 * then reaches enableView. enableView builds the progress dialog and action bar and, when a
 * network is available, starts location updates and two requests. The requests go through Rx on
 * the IO scheduler, and their results come back on the main thread to success or failure handlers
 * that fill three horizontal RecyclerViews. The category comes from the JSON string extra
 * "selectedCategory", which is parsed again each time it is needed. The location listeners are
 * kept in fields so that onDestroy can unregister them.
 */
package com.obrinia.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obrinia.R
import com.obrinia.adapters.CategoryMerchantsAdapter
import com.obrinia.adapters.OfferAdapter
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.utils.UtilClasses
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_export_detail.*

private const val PERMISSION_REQUEST = 10

class ExploreDetailActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Assigned only in enableView; every handler that dismisses it is reached from requests
     * started after that assignment.
     */
    private lateinit var progressDialog: AlertDialog

    /**
     * checkPermission treats the pair as all-or-nothing, so a grant of only coarse location still
     * counts as not granted.
     */
    private var permissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    lateinit var locationManager: LocationManager
    /**
     * Refreshed from the providers' enabled state on every getLocation call.
     */
    private var hasGps = false
    private var hasNetwork = false
    /**
     * Latest fix per provider, set by the listeners or seeded from the provider's last known
     * location; in this class they are read only for logging.
     */
    private var locationGps: Location? = null
    private var locationNetwork: Location? = null
    /**
     * Kept so getLocation can tell whether the enable-location prompt is already on screen and
     * avoid stacking a second one.
     */
    private var dialog: AlertDialog? = null
    // One listener per provider: registering it again replaces its earlier request, and
    // onDestroy removes it.
    private var gpsListener: LocationListener? = null
    private var networkListener: LocationListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_export_detail)

        // Runtime permissions exist from API 23; below it they are granted at install. Request
        // code PERMISSION_REQUEST must match the check in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both permissions granted means the content loads at once; otherwise loading waits
            // for the permission callback.
            if (checkPermission(permissions)) {
                enableView()
            } else requestPermissions(permissions, PERMISSION_REQUEST)
        } else enableView()

    }

    /**
     * The title comes from getCategoryTitle and is an empty string when that extra is absent.
     */
    private fun setUpActionBar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.title = getCategoryTitle()
    }

    /**
     * Up navigation is routed to back handling, so it returns to the previous screen rather than
     * to a declared parent.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Sets only the layout managers; adapters are attached later by the response handlers, which
     * run on the main thread after enableView has returned.
     */
    private fun initializeAdapter() {
        recyclerView_offers.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerView_allMerchant.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerView_spMerchant.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        tv_spMerchant_viewAll.setOnClickListener(this)
        tv_allMerchant_viewAll.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        // Parsed before the when, so every click, even back, reads the category extra; the cast
        // holds because passing false returns the Int id.
        val categoryId = getCategoryIdName(false) as Int
        when (view?.id) {
            R.id.iv_back -> onBackPressed()
            R.id.iv_location -> startActivity(Intent(this, SearchFilterActivity::class.java))
            // Both view-all targets open the same activity; only the "type" extra, "consultant" or
            // "other", and the title key tell them apart.
            R.id.tv_spMerchant_viewAll -> startActivity(Intent(this, ExploreViewAllActivity::class.java)
                .putExtra("titleKey", getString(R.string.onboarded_merchants))
                .putExtra("type", "consultant")
                .putExtra("category_id", categoryId))
            R.id.tv_allMerchant_viewAll -> startActivity(Intent(this, ExploreViewAllActivity::class.java)
                .putExtra("titleKey", getString(R.string.all_merchants))
                .putExtra("type", "other")
                .putExtra("category_id", categoryId))
        }
    }

    @SuppressLint("CheckResult")
    private fun getOffersAPI() {
        // Registers or refreshes the provider listeners; the coordinates sent come from
        // UtilClasses.getLastKnownLocation, not from the locationGps or locationNetwork fields.
        getLocation()
        val userLocation = UtilClasses.getLastKnownLocation(this, this@ExploreDetailActivity)
        if (userLocation == null) {
            Toast.makeText(this, "Check if your location service is enable", Toast.LENGTH_LONG).show()
        } else {

            val categoryId = getCategoryIdName(false) as Int

            // The category id and coordinates are passed as separate arguments; observing on the
            // main thread lets the handlers touch views directly, and the returned subscription is
            // not kept.
            OtherAPICalls().getAPIService().getOffersList(
                categoryId, userLocation.latitude, userLocation.longitude)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ res ->
                    onSuccessOfferResponse(res)
                }, { err ->
                    onFailureOfferResponse(err)
                })
        }
    }

    /**
     * A response with success false leaves the offers list unchanged; an empty "offers" array
     * hides the list instead of showing an empty row.
     */
    private fun onSuccessOfferResponse(responseJson: JsonObject) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)

        if (responseJson["success"].asBoolean) {
            responseJson.has("offers")
            val array = responseJson["offers"].asJsonArray
            if (array.size() > 0) {
                recyclerView_offers.visibility = View.VISIBLE
                recyclerView_offers.adapter = OfferAdapter(this@ExploreDetailActivity, array)
            } else recyclerView_offers.visibility = View.GONE
        }
    }

    private fun onFailureOfferResponse(error: Throwable?) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        UtilClasses.showSnackbar(this, findViewById(android.R.id.content), error?.message.toString(), getString(android.R.string.ok)) {}
    }

    /**
     * Returns Any? so one parser serves both fields; for an extra {"id":7,"name":"Food"}, false
     * gives 7 and true gives "Food", and callers cast the result.
     */
    private fun getCategoryIdName(isTitle:Boolean): Any? {
        intent.hasExtra("selectedCategory")
        val sCategoryJson = Gson().fromJson(intent.getStringExtra("selectedCategory"), JsonObject::class.java)
        val name = sCategoryJson.get("name").asString
        val id = sCategoryJson.get("id").asInt

        return if(isTitle) name else id
    }

    /**
     * Reads the separate "selectedCategoryTitle" extra, not the name inside "selectedCategory"; a
     * missing extra or a null value yields "".
     */
    private fun getCategoryTitle(): String {
        if (intent.hasExtra("selectedCategoryTitle")) {
            val title = intent.getStringExtra("selectedCategoryTitle")
            if (title != null) {
                return title
            }
        }
        return ""
    }

    private fun getMerchantListAPI() {
        val categoryId = getCategoryIdName(false) as Int

        // Nested under "filters" in the request body: the category id plus a distance flag set to
        // false.
        val filter = JsonObject()
        filter.addProperty("category", categoryId)
        filter.addProperty("distance", false)

        val currentLocation = UtilClasses.getLastKnownLocation(this, this@ExploreDetailActivity)
        if (currentLocation == null) {
            Toast.makeText(this, "Check your GPS and try again!", Toast.LENGTH_LONG).show()
        } else {
            // The progress dialog is shown only on this path; the offers handlers dismiss the same
            // dialog.
            progressDialog.show()

            val preferences = PreferenceManager.getDefaultSharedPreferences(this)
            // Falls back to "" when no user id has been stored.
            val userId = preferences.getString("UserId","")

            // Example body:
            // {"user_id":"u1","user_role":"consultant_user","latitude":12.9,"longitude":77.6,"filters":{"category":7,"distance":false}}.
            val jsonObject = JsonObject()
            jsonObject.addProperty("user_id", userId)
            jsonObject.addProperty("user_role", "consultant_user")
            jsonObject.addProperty("latitude", currentLocation.latitude)
            jsonObject.addProperty("longitude", currentLocation.longitude)
            jsonObject.add("filters", filter)

            OtherAPICalls().getAPIService().getCategoryMerchants(jsonObject)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ res ->
                    onSuccessMerchantResponse(res)
                }, { err ->
                    onFailureMerchantResponse(err)
                })
        }
    }

    /**
     * A JSON-null body is ignored after the dialog is dismissed; a success body fills the lists,
     * and any other body shows its error_msg in an alert.
     */
    private fun onSuccessMerchantResponse(responseSuccess: JsonObject) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        if (!responseSuccess.isJsonNull) {
            if (responseSuccess["success"].asBoolean) {
                callMerchantAdapter(responseSuccess)
            } else {
                // An invalid-token error_msg is inserted into the invalideTokenMsg format string;
                // any other is shown as it is.
                val errorMsg = responseSuccess["error_msg"].asString
                // For example, if the invalidToken string appears in error_msg, the whole message
                // is inserted into invalideTokenMsg; otherwise error_msg is shown unchanged.
                val tokenExpireMsg = if (errorMsg.contains(getString(R.string.invalidToken)))
                    getString(R.string.invalideTokenMsg, errorMsg) else errorMsg
                UtilClasses.showFailureAlertDialog(this@ExploreDetailActivity,
                    getString(R.string.error), tokenExpireMsg)
            }
        }
    }

    /**
     * Each section is filled or hidden on its own; the true flag marks the consultant (onboarded)
     * list to CategoryMerchantsAdapter.
     */
    private fun callMerchantAdapter(merchantList: JsonObject) {
        val consultantArray = merchantList["consultant_merchants"].asJsonArray
        val merchantArray = merchantList["merchants"].asJsonArray

        if (consultantArray.size() > 0) {
            recyclerView_spMerchant.adapter = CategoryMerchantsAdapter(this, consultantArray, true)
        } else constraintLayout_onbord.visibility = View.GONE
        if (merchantArray.size() > 0) {
            recyclerView_allMerchant.adapter = CategoryMerchantsAdapter(this, merchantArray, false)
        } else constraintLayout_all.visibility = View.GONE

        // Only when both arrays are empty does the snackbar appear, and its action finishes the
        // activity, because nothing is left to show.
        if (consultantArray.size() ==0 && merchantArray.size() ==0) {
            UtilClasses.showSnackbar(this, parentView, getString(R.string.no_records_found), getString(R.string.drawer_close)) {
                finish()
            }
        }
    }

    private fun onFailureMerchantResponse(failure: Throwable?) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        // Logs the full throwable, while the snackbar shows only its message, which is the text
        // "null" when the throwable or its message is null.
        Log.d("Failure", failure.toString())
        UtilClasses.showSnackbar(this, findViewById(android.R.id.content), failure?.message.toString(), getString(android.R.string.ok)) {}
    }

    /**
     * Menus
     */

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.explore_menu, menu)
        return true
    }

    /**
     * The search item opens the filter screen, but the method still defers to super, so super's
     * result is what gets returned.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.actionSearch) {
            startActivity(Intent(this, SearchFilterActivity::class.java))
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Entered from onCreate, from a granted permission result, and from the Retry action; each
     * entry creates a new progress dialog and sets up the action bar again.
     */
    private fun enableView() {
        progressDialog = UtilClasses.createCustomProgressDialog(this@ExploreDetailActivity)
        setUpActionBar()
        // Without a network, no request is made until Retry runs this again.
        if (!UtilClasses.isNetworkAvailable(this)) {
            UtilClasses.showSnackbar(this, findViewById(android.R.id.content), getString(R.string.noNetworkErrorMsg),
                getString(R.string.retryMsg)) { enableView() }
        } else {
            // getOffersAPI calls getLocation again, so the listeners are registered twice in a
            // row; because each is reused, the second call only replaces the first request.
            getLocation()
            getOffersAPI()
            getMerchantListAPI()
        }
        // Runs whether or not the network is available, so the view-all labels are clickable even
        // before any data arrives.
        initializeAdapter()
    }

    @SuppressLint("MissingPermission")
    private fun getLocation() {
        // Provider state is read afresh on each call, so turning location on in settings takes
        // effect the next time this runs.
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        hasGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        hasNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // With neither provider enabled, no updates are requested and the settings prompt is
        // shown, unless the one from an earlier call is still open.
        if (!hasGps && !hasNetwork) {
            if (dialog != null) {
                if (dialog!!.isShowing) {
                    return;
                }
            }
            showGPSDialog()
        } else {
            if (hasGps) {
                Log.d("CodeAndroidLocation", "hasGps")
                // Asks for GPS fixes at most every 5000 ms with no minimum distance, so each
                // interval can deliver a fix even when the device has not moved.
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    5000,
                    0f,
                    gpsListener ?: object : LocationListener {
                        override fun onStatusChanged(
                            provider: String?,
                            status: Int,
                            extras: Bundle?
                        ) {
                        }

                        override fun onProviderEnabled(provider: String?) {}
                        override fun onProviderDisabled(provider: String?) {}
                        override fun onLocationChanged(location: Location?) {
                            if (location != null) {
                                locationGps = location
                                Log.d(
                                    "CodeAndroidLocation",
                                    " GPS Latitude : " + locationGps!!.latitude
                                )
                                Log.d(
                                    "CodeAndroidLocation",
                                    " GPS Longitude : " + locationGps!!.longitude
                                )
                            }
                        }
                    }.also { gpsListener = it })
                // Seeds the field from the cached fix so a value exists before the first callback,
                // which may take seconds or never come indoors.
                val localGpsLocation =
                    locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                if (localGpsLocation != null) locationGps = localGpsLocation
            }
            if (hasNetwork) {
                Log.d("CodeAndroidLocation", "hasGps")
                // Same 5000 ms interval and zero distance as GPS; the two providers keep separate
                // listeners and fields.
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    5000,
                    0f,
                    networkListener ?: object : LocationListener {
                        override fun onStatusChanged(
                            provider: String?,
                            status: Int,
                            extras: Bundle?
                        ) {
                        }

                        override fun onLocationChanged(location: Location?) {
                            if (location != null) {
                                locationNetwork = location
                                Log.d(
                                    "CodeAndroidLocation",
                                    " Network Latitude : " + locationNetwork!!.latitude
                                )
                                Log.d(
                                    "CodeAndroidLocation",
                                    " Network Longitude : " + locationNetwork!!.longitude
                                )
                            }
                        }

                        override fun onProviderEnabled(provider: String?) {}
                        override fun onProviderDisabled(provider: String?) {}
                    }.also { networkListener = it })
                val localNetworkLocation =
                    locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                if (localNetworkLocation != null) locationNetwork = localNetworkLocation
            }

            //if there are both values log the more accurate one
            if (locationGps != null && locationNetwork != null) {
                // Accuracy is a radius in metres, so a larger value is worse; with GPS at 20 and
                // network at 15, the network fix is logged.
                if (locationGps!!.accuracy > locationNetwork!!.accuracy) {
                    Log.d(
                        "CodeAndroidLocation",
                        " Network Latitude : " + locationNetwork!!.latitude
                    )
                    Log.d(
                        "CodeAndroidLocation",
                        " Network Longitude : " + locationNetwork!!.longitude
                    )
                } else {
                    Log.d("CodeAndroidLocation", " GPS Latitude : " + locationGps!!.latitude)
                    Log.d("CodeAndroidLocation", " GPS Longitude : " + locationGps!!.longitude)
                }
            }
        }
    }

    /**
     * OK opens the system location settings; either button dismisses. The dialog is stored in the
     * field that getLocation checks.
     */
    private fun showGPSDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Location")
        builder.setMessage("Please enable your location first.")
        builder.setPositiveButton(
            android.R.string.ok
        ) { dialog, id ->
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            dialog.dismiss()
        }
        builder.setNegativeButton(
            android.R.string.cancel
        ) { dialog, id ->
            dialog.dismiss()
        }
        dialog = builder.create()
        dialog?.show()
    }

    //CHECK PERMISSION
    private fun checkPermission(permissionArray: Array<String>): Boolean {
        // Stays true only if no entry is denied; an empty array returns true.
        var allSuccess = true
        for (i in permissionArray.indices) {
            if (checkCallingOrSelfPermission(permissionArray[i]) == PackageManager.PERMISSION_DENIED) allSuccess = false
        }
        return allSuccess
    }

    /**
     * Handles only PERMISSION_REQUEST; results for other codes go just to super.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST) {
            // An interrupted request delivers empty arrays, which grant nothing.
            var allSuccess = grantResults.isNotEmpty()
            // Each denied permission gets a toast: if the system would still show a rationale, the
            // user can be asked again; otherwise the toast points to settings.
            for (i in permissions.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    allSuccess = false
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(permissions[i])) {
                        Toast.makeText(this@ExploreDetailActivity, "Permission denied", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@ExploreDetailActivity, "Go to settings and enable the permission", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // On any denial nothing loads, and the screen stays without content until the activity
            // is opened again.
            if (allSuccess) enableView()
        }
    }

    private fun disableView() {
    }

    /**
     * A listener is non-null only after getLocation has assigned locationManager, so these calls
     * never reach the uninitialised lateinit; removing them stops updates to a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        gpsListener?.let { locationManager.removeUpdates(it) }
        networkListener?.let { locationManager.removeUpdates(it) }
    }
}
