/*
 * Runs a merchant search screen: the user picks a location (by device position or place
 * autocomplete plus Mapbox geocoding), optionally types a query and picks a chip, and each search
 * goes through SearchFilterAPI with that location and the shared category selection in
 * UtilVariables. Results come back to searchAPIResponse, are merged into one list and shown in a
 * two-column grid, where the sort dialog reorders them in place. userLocation is the shared
 * prerequisite: search and the filter dialog both show a toast and do nothing until it is set.
 */
package com.obrinia.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.crashlytics.android.Crashlytics
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.api.geocoding.v5.MapboxGeocoding
import com.mapbox.api.geocoding.v5.models.GeocodingResponse
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.plugins.places.autocomplete.PlaceAutocomplete
import com.mapbox.mapboxsdk.plugins.places.autocomplete.model.PlaceOptions
import com.obrinia.R
import com.obrinia.adapters.AllMerchantAdapter
import com.obrinia.apiClasses.SearchFilterAPI
import com.obrinia.dataClasses.AllMerchantDetail
import com.obrinia.fragments.FilterFragment
import com.obrinia.fragments.SortListDialogFragment
import com.obrinia.utils.UtilClasses
import com.obrinia.utils.UtilVariables

import java.util.Locale

import kotlin.TypeCastException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchFilterActivity : AppCompatActivity(), View.OnClickListener, SortListDialogFragment.Listener {

    /**
     * Null until set by the location button or by a geocoding response, and replaced on each of
     * those.
     */
    private var userLocation: Location? = null
    private val requestCodeAutoComplete: Int = 1
    private val TAG: String = "SearchFilterActivity"
    /**
     * True only while the nearMe chip is checked; sent with every search and to the filter dialog.
     */
    private var isDistanceBoundSearch : Boolean = false
    /**
     * Holds the last displayed results; the sort dialog reorders this same list in place.
     */
    private var resultMerchants : ArrayList<AllMerchantDetail> = ArrayList()
    /**
     * -1 means no sort chosen; reset to -1 whenever new results arrive, because new results arrive
     * unsorted.
     */
    private var selectedSort = -1
    /**
     * These four values are compared against the position passed to onSortClicked.
     */
    private val HIGHEST_RATING_FIRST = 0
    private val LOWEST_RATING_FIRST = 1
    private val NEAREST_FIRST = 2
    private val FURTHEST_FIRST = 3
    /**
     * Created in initViewNSearchViewChangeListener, which onCreate calls first, so it exists
     * before any search hands it to SearchFilterAPI.
     */
    lateinit var progressDialog : AlertDialog

    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.iv_back -> onBackPressed()
            R.id.btnFilter -> btnFilterClick()
            R.id.btnSort -> onSortClick()
            R.id.iv_location -> {
                // The address lookup runs before the search so the location field shows the found
                // position; the search still runs on a null location, which only shows the
                // enter-location toast.
                userLocation = UtilClasses.getLastKnownLocation(this, this)
                userLocation?.let { getAddressFromLatLong(it.latitude, it.longitude) }
                searchTextResult()
            }
            R.id.et_location -> callMapSearchView()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_filter)
        initViewNSearchViewChangeListener()

        val showAll = findViewById<Chip>(R.id.showAll)
        // showAll starts non-clickable, the same state the listener below gives the checked chip.
        showAll.isClickable = false
        // Each chip change re-runs the search; the null query becomes an empty string in
        // searchTextResult, so the typed text is not resent.
        findViewById<ChipGroup>(R.id.chipGroup).setOnCheckedChangeListener { group, checkedId ->
            isDistanceBoundSearch = checkedId == R.id.nearMe
            searchTextResult(null)
            try {
                val chip = group.findViewById<View>(checkedId) as Chip
                val chipsCount = group.childCount
                // Every chip is made clickable, then the checked one is locked, so tapping the
                // active chip again cannot uncheck it.
                for (c in 0 until chipsCount) {
                    val chipView = group.getChildAt(c)
                    chipView.isClickable = true
                }
                chip.isClickable = false
            } catch (e: TypeCastException) {
                Log.e("Home Fragment", e.toString())
                Crashlytics.logException(e)
            }
        }
    }

    private fun initViewNSearchViewChangeListener() {

        initMapBox()
        initViewListener()
        val tvSearchResult = findViewById<TextView>(R.id.tvSearchResult)
        // Starts the result count at 0 before any search has run.
        tvSearchResult.text= getString(R.string.search_result, 0)
        progressDialog = UtilClasses.createCustomProgressDialog(this)
        val searchView = findViewById<androidx.appcompat.widget.SearchView>(R.id.searchView)
        searchView.setOnQueryTextListener(object : androidx.appcompat.widget.SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String?): Boolean {
                searchTextResult(query)
                // Returning false lets SearchView carry on with its default submit handling after
                // the search starts.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Typing alone never searches; only a submit does.
                return false
            }
        })
    }

    private fun initViewListener() {
        findViewById<EditText>(R.id.et_location).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_location).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnFilter).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnSort).setOnClickListener(this)
    }

    private fun initMapBox() {

        // The token comes from the obrinia.mapboxToken system property, with a fixed string used
        // when the property is unset.
        Mapbox.getInstance(this, System.getProperty("obrinia.mapboxToken") ?: "YOUR_MAPBOX_ACCESS_TOKEN")
        UtilClasses.setupPermissions(this, this)
        // setupPermissions runs a second time if the location permissions are still not granted
        // after the first call.
        if (!PermissionsManager.areLocationPermissionsGranted(this))
            UtilClasses.setupPermissions(this, this)
    }

    private fun searchTextResult(query: String?=""){

        // Both a null and an omitted query reach the API as an empty string, so only a submitted
        // query filters by text.
        userLocation?.let {
            SearchFilterAPI(this, progressDialog, it, query ?: "", UtilVariables.categorySelectedId, UtilVariables.subCategoryIdArray, isDistanceBoundSearch) { context, obj ->
                searchAPIResponse(context, obj) }.getSearchFilterResult()
        } ?: run {
            Toast.makeText(this, getString(R.string.enterLocation), Toast.LENGTH_SHORT).show()
        }
    }

    private fun searchAPIResponse(context: Context, response: JsonObject?) {

        response?.let {
            val success = it["success"]

            // On failure the server's error_msg is shown in an alert and the grid keeps its
            // previous results.
            if (success.asBoolean) {
                val merchantArray = response["merchants"]?.asJsonArray
                val consultantArray = response["consultant_merchants"]?.asJsonArray
                setResultAdapter(merchantArray, consultantArray)
            } else {
                val errorMsg = it["error_msg"].asString
                UtilClasses.showFailureAlertDialog(this, getString(R.string.error), errorMsg)
            }
        }
    }

    fun setResultAdapter(merchantList: JsonArray?, consultantList: JsonArray?) {
        // Merchants come first, then consultant merchants, in server order; an empty or null array
        // adds nothing, so both absent gives an empty grid and a count of 0.
        val merchants = ArrayList<AllMerchantDetail>()

        merchantList?.let {
            if(it.size()>0){
                val merchantsList = Gson().fromJson(it, Array<AllMerchantDetail>::class.java)
                merchants.addAll(merchantsList.asList())
            }
        }
        consultantList?.let {
            if(it.size()>0){
                val consultantsList = Gson().fromJson(it, Array<AllMerchantDetail>::class.java)
                merchants.addAll(consultantsList.asList())
            }
        }
        // The layout manager and adapter are replaced on every result, so the grid always shows
        // exactly this list.
        findViewById<RecyclerView>(R.id.rvSearchFilter).layoutManager = GridLayoutManager(this, 2)
        findViewById<RecyclerView>(R.id.rvSearchFilter).adapter = AllMerchantAdapter(this, merchants)
        findViewById<TextView>(R.id.tvSearchResult).text= getString(R.string.search_result, merchants.size)
        resultMerchants = merchants
        selectedSort = -1
    }

    private fun callMapSearchView() {
        // Opens Mapbox place autocomplete as cards on white, limited to 10 suggestions; the pick
        // comes back in onActivityResult under requestCodeAutoComplete.
        val intent = PlaceAutocomplete.IntentBuilder()
                .accessToken(Mapbox.getAccessToken() ?: "")
                .placeOptions(PlaceOptions.builder()
                        .backgroundColor(Color.WHITE)
                        .limit(10)
                        .build(PlaceOptions.MODE_CARDS))
                .build(this)
        startActivityForResult(intent, requestCodeAutoComplete)
    }

    private fun btnFilterClick() {

        userLocation?.let {
            // The filter dialog receives the current query text, the location and the distance
            // flag; it cannot be dismissed by tapping outside.
            val searchText = findViewById<SearchView>(R.id.searchView).query

            val filterFragment = FilterFragment()
            val bundle = Bundle()
            bundle.putString("SearchText", searchText.toString())
            bundle.putParcelable("userLocation", it)
            bundle.putBoolean("isDistanceBound", isDistanceBoundSearch)
            filterFragment.arguments = bundle
            filterFragment.isCancelable = false
            filterFragment.show(supportFragmentManager, filterFragment.tag)
        } ?: run {
            Toast.makeText(this, getString(R.string.enterLocation), Toast.LENGTH_SHORT).show()
        }
    }

    private fun onSortClick() {

        // An empty result list blocks the dialog, so onSortClicked only sees lists that have been
        // shown.
        if(resultMerchants.isEmpty()){
            Toast.makeText(this, "No Results found to Sort!", Toast.LENGTH_LONG).show()
        } else {
            SortListDialogFragment.newInstance(selectedSort).show(supportFragmentManager, TAG)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the autocomplete request is handled; the chosen place's text is
        // written to the field and then geocoded again from that text to get coordinates.
        if(resultCode == Activity.RESULT_OK && requestCode == requestCodeAutoComplete ){
            val selectedCarmenFeature = PlaceAutocomplete.getPlace(data)
            findViewById<EditText>(R.id.et_location).setText(selectedCarmenFeature.text())
            getLatLongFromAddress()
        }
    }

    private fun getLatLongFromAddress(){

        // Geocodes whatever text is in the location field; if the obrinia.apiUrl system property
        // is set it replaces the base URL.
        val client = MapboxGeocoding.builder()
            .accessToken(Mapbox.getAccessToken() ?: "")
            .query(findViewById<EditText>(R.id.et_location).text.toString())
            .apply { System.getProperty("obrinia.apiUrl")?.let { baseUrl(it) } }
            .build()

        client.enqueueCall(object : Callback<GeocodingResponse> {
            override fun onFailure(call: Call<GeocodingResponse>, t: Throwable) {
                // On failure userLocation keeps its previous value and no search runs.
                Toast.makeText(this@SearchFilterActivity, getString(R.string.internalErrorMsg), Toast.LENGTH_SHORT).show()
            }
            override fun onResponse(call: Call<GeocodingResponse>, response: Response<GeocodingResponse>) {
                // Only the first geocoding feature is used. No feature or missing coordinates fall
                // back to 0.0.
                val lat = response.body()?.features()?.firstOrNull()?.center()?.latitude()
                val long = response.body()?.features()?.firstOrNull()?.center()?.longitude()
                // The location's provider name is set to the entered address text.
                userLocation = Location(findViewById<EditText>(R.id.et_location).text.toString())
                userLocation?.latitude = lat ?: 0.0
                userLocation?.longitude = long ?: 0.0
                searchTextResult()
            }
        })
    }

    /**
     * Sorting is in place on resultMerchants, and the adapter is rebuilt so the grid shows the new
     * order; a position outside 0 to 3 leaves the order unchanged but still rebinds.
     */
    override fun onSortClicked(position: Int) {
        selectedSort = position
        if(selectedSort == HIGHEST_RATING_FIRST){
            if(resultMerchants.size > 1)
                // Kotlin's sortBy treats null keys as smallest, so descending puts merchants with
                // no average last: averages 4.5, null, 3 become 4.5, 3, null.
                resultMerchants.sortByDescending { it.average?.toDouble() }
        }else if(selectedSort == LOWEST_RATING_FIRST){
            if(resultMerchants.size > 1)
                resultMerchants.sortBy { it.average?.toDouble() }
        }else if(selectedSort == NEAREST_FIRST){

            if(resultMerchants.size > 1)
                // Ascending sorts put merchants with no distance at the front, before the nearest
                // one.
                resultMerchants.sortBy { it.distance?.toDouble() }
        }else if(selectedSort == FURTHEST_FIRST){
            if(resultMerchants.size > 1)
                resultMerchants.sortByDescending { it.distance?.toDouble() }
        }
        findViewById<RecyclerView>(R.id.rvSearchFilter).adapter = AllMerchantAdapter(this, resultMerchants)
    }

    private fun getAddressFromLatLong(latitude: Double, longitude : Double) {
        try {
            val geoCoder = Geocoder(this, Locale.getDefault())
            // At most one address is requested; an empty list makes address[0] throw, which is
            // caught and leaves the field unchanged.
            val address = geoCoder.getFromLocation(latitude, longitude, 1)
            val addressLine = address[0].getAddressLine(0)
            findViewById<EditText>(R.id.et_location).setText(addressLine)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        // The shared category and subcategory selection is cleared on leaving, so the next search
        // elsewhere does not inherit it.
        super.onBackPressed()
        UtilVariables.categorySelectedId = 0
        UtilVariables.subCategoryIdArray = HashSet()
    }
}
