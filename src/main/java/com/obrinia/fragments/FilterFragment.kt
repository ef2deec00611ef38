/*
 * Shows a bottom sheet where the user picks one merchant category and any number of its
 * subcategories, then runs a filtered search and passes the results to the hosting
 * SearchFilterActivity. Categories load when the view is created. Tapping a category stores its id
 * and fetches that category's subcategories. The two tabs swap one ListView between the category
 * and subcategory arrays through callAdapter. The chosen category id and subcategory id set are
 * UtilVariables companion properties, so they outlive this sheet and drive both the checked rows
 * and the search request, while search text and location come from arguments read in onAttach.
 */
package com.obrinia.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mapbox.android.core.location.LocationEnginePriority
import com.mapbox.android.core.location.LocationEngineProvider
import com.obrinia.R
import com.obrinia.activities.SearchFilterActivity
import com.obrinia.adapters.FilterAdapter
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.apiClasses.CategoryAPI
import com.obrinia.apiClasses.SearchFilterAPI
import com.obrinia.dataClasses.MerchantCategory
import com.obrinia.dataClasses.MerchantSubcategory
import com.obrinia.utils.UtilClasses
import com.obrinia.utils.UtilClasses.Companion.dismissCustomProgressDialog
import com.obrinia.utils.UtilClasses.Companion.isNetworkAvailable
import com.obrinia.utils.UtilClasses.Companion.createCustomProgressDialog
import com.obrinia.utils.UtilClasses.Companion.showFailureAlertDialog
import com.obrinia.utils.UtilClasses.Companion.showSnackbar
import com.obrinia.utils.UtilVariables
import com.obrinia.utils.UtilVariables.Companion.apiResponseSuccessCode
import com.obrinia.utils.UtilVariables.Companion.categorySelectedId
import com.obrinia.utils.UtilVariables.Companion.subCategoryIdArray

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as click and list-item listener for its own views, so one onClick dispatches on the view
 * id.
 */
class FilterFragment : BottomSheetDialogFragment(), View.OnClickListener, AdapterView.OnItemClickListener {

    private var userLocation: Location? = null
    /**
     * Starts as an empty array and is replaced only when a category response succeeds with a
     * non-null list.
     */
    private var categoryList: JsonArray? = JsonArray()
    /**
     * Stays empty until a subcategory response arrives, so the subcategory tab shows no rows
     * before a category is chosen.
     */
    private var subCategoryList: JsonArray = JsonArray()
    /**
     * Tracks which tab is shown; it decides single or multiple choice in callAdapter and whether a
     * tapped row sets the category or toggles a subcategory.
     */
    private var isCategorySelected: Boolean = true
    private var searchTextValue: String = ""
    private lateinit var inflateView: View
    private lateinit var bottomDialog: Dialog
    /**
     * callSubcategoryAPI calls show() on this without creating it, so it needs an earlier
     * assignment from getCategoryList or from the apply button.
     */
    lateinit var progressDialog: AlertDialog

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        // Kept so the close icon can dismiss the sheet directly.
        bottomDialog = dialog
        inflateView = View.inflate(context, R.layout.activity_filter, null)
        dialog.setContentView(inflateView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // inflateView is reassigned here, so the listeners and lists set up below bind to the view
        // returned as the fragment's content.
        inflateView = View.inflate(context, R.layout.activity_filter, null)
        initializeView()
        getCategoryList()
        // A category kept from an earlier opening preloads its subcategories, so the subcategory
        // tab is filled without tapping the category again.
        if(UtilVariables.categorySelectedId != 0){
            callSubcategoryAPI(UtilVariables.categorySelectedId)
        }
        return inflateView
    }

    private fun initializeView() {
        // The category tab starts highlighted, matching the initial value of isCategorySelected.
        inflateView.findViewById<AppCompatTextView>(R.id.tvCategory).setBackgroundColor(Color.LTGRAY)
        inflateView.findViewById<TextView>(R.id.tvSubCategory).setBackgroundColor(Color.WHITE)
        inflateView.findViewById<ListView>(R.id.listViewFilter).onItemClickListener = this
        inflateView.findViewById<TextView>(R.id.tvSubCategory).setOnClickListener(this)
        inflateView.findViewById<AppCompatTextView>(R.id.tvCategory).setOnClickListener(this)
        inflateView.findViewById<ImageView>(R.id.ivFilterClose).setOnClickListener(this)
        inflateView.findViewById<Button>(R.id.btnFilterApply).setOnClickListener(this)
        inflateView.findViewById<TextView>(R.id.tvFilterClear).setOnClickListener(this)
    }

    private fun getCategoryList() {
        context?.let {
            // Without a network a snackbar is shown whose retry action does nothing, and no
            // request is sent.
            if (!isNetworkAvailable(it)) {
                showSnackbar(
                    it, inflateView, getString(R.string.noNetworkErrorMsg),
                    getString(R.string.retryMsg)
                ) { }
                return
            }
            progressDialog = createCustomProgressDialog(it)
            // CategoryAPI receives the progress dialog and reports back through
            // categoryAPIResponse.
            CategoryAPI(it, progressDialog, this::categoryAPIResponse).getCategoryListAPI()
        }
    }

    private fun categoryAPIResponse(response: Response<MerchantCategory>?) {
        // Dismissed before any checks, so the dialog closes for a null response or an error code
        // too.
        dismissCustomProgressDialog(progressDialog)
        response?.run {
            if (code() == apiResponseSuccessCode) {
                val merchantCategory = body() as MerchantCategory
                if (merchantCategory.success && !merchantCategory.category_list.isJsonNull) {
                    // The category JSON is re-parsed from its text form into a JsonArray for the
                    // adapter.
                    categoryList = JsonParser().parse(merchantCategory.category_list.toString()).asJsonArray
                    // FilterAdapter takes a set of ids for both tabs, so the single category id is
                    // wrapped in one.
                    val selectedIds = HashSet<Int>()
                    selectedIds.add(categorySelectedId)
                    callAdapter(categoryList, selectedIds)
                }
            }
        }
    }

    override fun onClick(v: View?) {
        // Rebuilt on every click from the stored category id; the clear and category-tab branches
        // use it.
        val selectedIds = HashSet<Int>()
        selectedIds.add(categorySelectedId)
        when (v?.id) {
            R.id.btnFilterApply -> {
                // Applying needs a category or at least one subcategory; with category id 0 and an
                // empty set only a toast appears.
                if (categorySelectedId == 0 && subCategoryIdArray.size <= 0) {
                    Toast.makeText(
                        context,
                        getString(R.string.filter_empty_apply_click),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    context?.let {
                        progressDialog = createCustomProgressDialog(it)
                        // userLocation comes only from the arguments; when it is absent an error
                        // dialog is shown and no search is sent.
                        if (userLocation == null) {
                            showFailureAlertDialog(
                                it,
                                it.getString(R.string.error),
                                getString(R.string.enterLocation)
                            )
                        } else {
                            // A missing "isDistanceBound" argument reads as false.
                            SearchFilterAPI(
                                it, progressDialog,
                                userLocation!!, searchTextValue, categorySelectedId,
                                subCategoryIdArray, arguments?.getBoolean("isDistanceBound") == true, this::searchAPIResponse
                            ).getSearchFilterResult()
                        }
                    }
                }
            }
            R.id.tvFilterClear -> {
                // Clearing resets the shared selection and redraws whichever tab is visible with
                // nothing checked, then restores the plain filter label in the activity.
                categorySelectedId = 0
                selectedIds.clear()
                subCategoryIdArray = HashSet()
                if(isCategorySelected){
                    callAdapter(categoryList, selectedIds)
                }else{
                    callAdapter(subCategoryList, subCategoryIdArray)
                }
                activity?.findViewById<Button>(R.id.btnFilter)?.setText(R.string.filter)
            }
            R.id.tvSubCategory -> {
                // Switching tabs only recolours and redraws; the rows are whatever the last
                // subcategory response stored.
                isCategorySelected = false
                inflateView.findViewById<TextView>(R.id.tvSubCategory).setBackgroundColor(Color.LTGRAY)
                inflateView.findViewById<AppCompatTextView>(R.id.tvCategory).setBackgroundColor(Color.WHITE)
                callAdapter(subCategoryList, subCategoryIdArray)
            }
            R.id.tvCategory -> {
                isCategorySelected = true
                inflateView.findViewById<AppCompatTextView>(R.id.tvCategory).setBackgroundColor(Color.LTGRAY)
                inflateView.findViewById<TextView>(R.id.tvSubCategory).setBackgroundColor(Color.WHITE)
                callAdapter(categoryList, selectedIds)
            }
            R.id.ivFilterClose -> {
                bottomDialog.dismiss()
                // The dot label marks a remaining filter only when a category id is set;
                // subcategories alone do not add it.
                if(categorySelectedId != 0){
                    activity?.findViewById<Button>(R.id.btnFilter)?.setText(R.string.filterWithDot)
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Reading arguments in onAttach makes the search text and location available before
        // onCreateView runs.
        arguments?.getString("SearchText")?.let { searchTextValue = it }
        arguments?.getParcelable<Location>("userLocation")?.let { userLocation = it }
    }

    private fun searchAPIResponse(context: Context, response: JsonObject?) {
        // A null response does nothing, so the sheet stays open.
        response?.run {
            // A missing key yields null, so absent lists reach setResultAdapter as null.
            val merchantList = get("merchants")?.asJsonArray
            val consultantMerchantList = get("consultant_merchants")?.asJsonArray
            val dialog = dialog!!
            if (dialog.isShowing) {
                dialog.dismiss()
            }
            val activity = activity
            // Results are delivered only when the host is SearchFilterActivity; otherwise the
            // sheet just closes.
            if (activity is SearchFilterActivity) {
                activity.setResultAdapter(merchantList, consultantMerchantList)
                activity.findViewById<Button>(R.id.btnFilter)?.setText(R.string.filterWithDot)
            }
        }
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
        // The checkbox is updated before the selection ids change.
        setCheckBoxChecked(parent, view)
        if (isCategorySelected) {
            categoryList?.run {
                val element: JsonElement = this.get(position)
                // Each category tap replaces the stored id and fetches that category's
                // subcategories, even if the same row is tapped again.
                categorySelectedId = element.asJsonObject.get("id").asInt
                callSubcategoryAPI(categorySelectedId)
            }
        } else {
            if (!subCategoryList.isJsonNull) {
                val element: JsonElement = subCategoryList.get(position)
                val id = element.asJsonObject.get("id").asInt
                // Toggles membership; tapping a row with id 7 twice adds 7 and then removes it.
                if (subCategoryIdArray.contains(id)) {
                    subCategoryIdArray.remove(id)
                } else {
                    subCategoryIdArray.add(id)
                }
            }
        }
    }

    private fun setCheckBoxChecked(parent: AdapterView<*>?, view: View?) {
        // Categories are single choice: clear every visible checkbox before toggling the tapped one
        if (isCategorySelected) {
            if (parent != null) {
                // parent.count is the adapter's item count, while getChildAt covers only the rows
                // on screen; indexes without a child give null and are skipped by the safe calls.
                val count: Int = parent.count
                var i = 0
                // The loop runs i from 0 up to count inclusive and stops at the break.
                while (i >= 0) {
                    val rowView: View? = parent.getChildAt(i)
                    val checkBoxView: CheckBox? = rowView?.findViewById(R.id.checkBoxFilterAdapter)
                    checkBoxView?.isChecked = false
                    if (i == count) {
                        break
                    }
                    i++
                }
            }
        }
        val currentCheckBox: CheckBox? = view?.findViewById(R.id.checkBoxFilterAdapter)
        if (currentCheckBox != null) {
            // The tapped row's checkbox is flipped rather than set, so in the subcategory tab it
            // follows the id toggled in onItemClick.
            currentCheckBox.isChecked = !currentCheckBox.isChecked
        }
    }

    private fun callSubcategoryAPI(categoryId: Int) {
        context?.let { context ->
            if (!isNetworkAvailable(context)) {
                showSnackbar(
                    context, inflateView, getString(R.string.noNetworkErrorMsg),
                    getString(R.string.retryMsg)
                ) { }
                return
            }
            // Without a stored "AccessToken" no request is sent and no progress is shown.
            PreferenceManager.getDefaultSharedPreferences(context).getString("AccessToken", null)?.let {
                progressDialog.show()
                val getSubcategories: Call<MerchantSubcategory> =
                    OtherAPICalls().getAPIService().getMerchantSubcategory(it, categoryId)
                // The try covers only the enqueue call; the callbacks run later, outside it.
                try {
                    getSubcategories.enqueue(object : Callback<MerchantSubcategory> {
                        override fun onFailure(call: Call<MerchantSubcategory>?, t: Throwable?) {
                            // On failure the dialog closes with no message, and subCategoryList
                            // keeps its previous contents.
                            dismissCustomProgressDialog(progressDialog)
                        }
                        override fun onResponse(call: Call<MerchantSubcategory>?, response: Response<MerchantSubcategory>?) {
                            // On Android, Retrofit delivers this callback on the main thread, so
                            // the view work in subCategoryAPIResponse can run directly.
                            subCategoryAPIResponse(response)
                        }
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun subCategoryAPIResponse(response: Response<MerchantSubcategory>?) {
        dismissCustomProgressDialog(progressDialog)
        response?.run {
            if (code() == apiResponseSuccessCode) {
                val merchantSubcategory = body() as MerchantSubcategory
                if (merchantSubcategory.success && !merchantSubcategory.sub_category_list.isJsonNull) {
                    // The list is stored without redrawing; it appears the next time the
                    // subcategory tab is selected.
                    subCategoryList = JsonParser().parse(merchantSubcategory.sub_category_list.toString()).asJsonArray
                } else {
                    // An unsuccessful body or a null list shows a snackbar, whereas a non-success
                    // HTTP code only closes the progress dialog.
                    context?.let {
                        showSnackbar(it, inflateView, "Subcategories are not available", "OK"){ }
                    }
                }
            }
        }
    }

    private fun callAdapter(listData: JsonArray?, selectedIds: HashSet<Int>) {
        context?.let {
            listData?.run {
                // Nothing is drawn without a context or for a null or JSON-null list.
                if (!listData.isJsonNull) {
                    inflateView.findViewById<ListView>(R.id.listViewFilter).invalidate()
                    // Multiple choice is the default; the category tab switches to single choice.
                    inflateView.findViewById<ListView>(R.id.listViewFilter).choiceMode = ListView.CHOICE_MODE_MULTIPLE
                    if (isCategorySelected) {
                        inflateView.findViewById<ListView>(R.id.listViewFilter).choiceMode = ListView.CHOICE_MODE_SINGLE
                    }
                    // A new adapter is built on every call, so the checked rows always reflect the
                    // ids passed in.
                    inflateView.findViewById<ListView>(R.id.listViewFilter).adapter = FilterAdapter(it, listData, selectedIds)
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun getUserLastLocation(): Location {
        var mLastLocation = Location("India")
        context?.let {
            val locationEngine = LocationEngineProvider(it).obtainBestLocationEngineAvailable()
            locationEngine!!.priority = LocationEnginePriority.HIGH_ACCURACY
            locationEngine.activate()
            if (ActivityCompat.checkSelfPermission(it, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(it,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLastLocation = locationEngine.lastLocation
            }
        }
        return mLastLocation
    }
}
