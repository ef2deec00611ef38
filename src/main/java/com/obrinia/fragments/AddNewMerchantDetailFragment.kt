/*
 * Collects the first step of a new merchant record: store, owner, category, subcategory, contact,
 * address, location and a profile image. It then uploads the image and hands the address fields on
 * to BusinessDetailsFragment. On view creation it requests the category and country lists, and
 * each response is flattened into a SparseArray keyed by list position. Each pick in a
 * single-selection dialog writes the chosen names into its field and requests the next dependent
 * list: category to subcategory, and country to state to city. A picked or photographed image
 * becomes a base64 data URI held in imageBlobPath. The Next button validates every field and
 * uploads the image through an RxJava call; only after a successful upload is the form saved as
 * JSON in shared preferences and this fragment replaced.
 */
package com.obrinia.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.shuhart.stepview.StepView
import com.obrinia.R
import com.obrinia.activities.AddMerchantActivity
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.apiClasses.CategoryAPI
import com.obrinia.apiClasses.CityAPI
import com.obrinia.apiClasses.StateAPI
import com.obrinia.dataClasses.CityList
import com.obrinia.dataClasses.CountryList
import com.obrinia.dataClasses.MerchantCategory
import com.obrinia.dataClasses.MerchantSubcategory
import com.obrinia.dataClasses.SpinnerData
import com.obrinia.dataClasses.StateList
import com.obrinia.utils.UtilClasses
import com.obrinia.utils.UtilVariables
import com.obrinia.validation.InputValidations

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The fragment is its own TextWatcher and click listener, so one onTextChanged and one onClick
 * serve every registered field; onClick tells the fields apart by view id.
 */
class AddNewMerchantDetailFragment : Fragment(), TextWatcher, View.OnClickListener {

    /**
     * Root of the inflated layout, assigned in onCreateView; every findViewById in this class goes
     * through it, and reading this lateinit before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var inflateView: View
    /**
     * Shared by the list requests; uploadImage replaces it with a fresh dialog before showing it,
     * so later dismiss calls act on whichever instance was assigned last.
     */
    lateinit var progressDialog: AlertDialog
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
     * gallery pick (1) from a camera capture (2).
     */
    private val galleryIResult = 1
    private val cameraIResult = 2
    /**
     * Base64 data URI of the chosen image, set by encodeImageBlob; while it is still empty,
     * validation fails and shows the upload-image snackbar.
     */
    private var imageBlobPath = ""

    /**
     * Id returned by spinnerSelectedList for the chosen category, or 0 when nothing is chosen; it
     * is sent as category_id and used to request subcategories.
     */
    private var categorySelectedId = 0
    /**
     * Every category from the last list response, keyed by its position in the response;
     * categoryAPIResponse clears and refills it.
     */
    private var catMap = SparseArray<SpinnerData>()
    /**
     * Holds the category choice; it is passed to the selection dialog and read back by
     * spinnerSelectedList in the dialog's callback.
     */
    private var catSelectedMap = SparseArray<SpinnerData>()
    /**
     * Last parsed category array, also written to shared preferences under "categories".
     */
    private var categoryJsonArray: JsonArray = JsonArray()

    /**
     * Same trio for subcategories; the ids in subSelectedMap become the representative_id array
     * when the form is saved.
     */
    private var subCatMap = SparseArray<SpinnerData>()
    private var subSelectedMap = SparseArray<SpinnerData>()
    private var subCategoryJsonArray: JsonArray = JsonArray()

    /**
     * Country, state and city follow the same pattern: a selected id (0 for none), every list item
     * keyed by response position, the user's choice, and the last parsed array.
     */
    private var countrySelectedId = 0
    private var countryMap = SparseArray<SpinnerData>()
    private var countrySelectedMap = SparseArray<SpinnerData>()
    private var countryJsonArray: JsonArray = JsonArray()

    private var stateSelectedId = 0
    private var stateMap = SparseArray<SpinnerData>()
    private var stateSelectedMap = SparseArray<SpinnerData>()
    private var stateJsonArray: JsonArray = JsonArray()


    private var citySelectedId = 0
    private var cityMap = SparseArray<SpinnerData>()
    private var citySelectedMap = SparseArray<SpinnerData>()
    private var cityJsonArray: JsonArray = JsonArray()

    /**
     * Builds the form and starts both top-level list requests at once; the pickers have no click
     * listeners until one of these responses returns.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        inflateView =
            inflater.inflate(R.layout.fragment_add_new_merchant_detail, container, false)
        progressDialog = UtilClasses.createCustomProgressDialog(context!!)
        // Keeps this fragment instance, and with it the loaded lists and selections, across
        // configuration changes instead of recreating it.
        retainInstance = true
        initializeOnclickListener(container)
        getCategoryDataAPI()
        getCountryDataAPI()
        initializeAddTextChangeListener()
        return inflateView
    }

    /**
     * Registers this fragment as watcher on eleven fields, so a text change in any of them runs
     * onTextChanged.
     */
    private fun initializeAddTextChangeListener() {
        inflateView.findViewById<TextInputEditText>(R.id.et_store_name)
            .addTextChangedListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_mname).addTextChangedListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_category).addTextChangedListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_subcategory).addTextChangedListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_country).addTextChangedListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_state).addTextChangedListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_city).addTextChangedListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_mcontact).addTextChangedListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_maddress).addTextChangedListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_mweb).addTextChangedListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_zip).addTextChangedListener(this)
    }

    /**
     * Wires the card, the image area and the Next button. Next goes straight to uploadImage, which
     * validates first and saves the form only after the upload succeeds.
     */
    private fun initializeOnclickListener(container: ViewGroup?) {
        inflateView.findViewById<CardView>(R.id.card_merchant_detail).setOnClickListener {
            // Tapping the card outside the fields hides the soft keyboard, using the container's
            // context.
            UtilClasses.hideSoftKeyboard(container!!.context, inflateView.findViewById(R.id.cl_merchant_detail))
        }
        inflateView.findViewById<LinearLayout>(R.id.ll_imageUpload).setOnClickListener {
            // The picker dialog opens only when the external-storage write permission is granted;
            // otherwise a snackbar offers to open the app's permission settings through
            // callPermission.
            if (UtilClasses().checkWriteExternalPermission(context!!)) {
                showImageDialog()
            } else
                UtilClasses.showSnackbar(
                    context!!,
                    inflateView.findViewById(R.id.cl_merchant_detail),
                   getString(R.string.permissionErrorMsg),
                    getString(R.string.allowMsg),
                    { callPermission() }
                )
        }
        inflateView.findViewById<Button>(R.id.btn_next).setOnClickListener {
            uploadImage()
        }
    }

    /**
     * Opens the permission settings screen; it is the snackbar action used when the write
     * permission is missing.
     */
    internal fun callPermission() {
        UtilClasses().openPermissionSettings(context)
    }

    /**
     * Attaches the picker click listeners. It runs after every list
     * response, successful or not, so the pickers become clickable once the first response
     * arrives. Setting the same listener again is harmless.
     */
    private fun attachPickerClickListeners() {
        inflateView.findViewById<TextInputEditText>(R.id.et_category).setOnClickListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_subcategory).setOnClickListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_country).setOnClickListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_state).setOnClickListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_city).setOnClickListener(this)
    }

    /**
     * Each picker field builds an (ids, names) pair from its full list map at tap time, so the
     * dialog reflects the latest response.
     */
    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.et_category -> showCategoryAlertDialog(splitSpinnerMap(catMap))
            R.id.et_subcategory -> showSubCategoryAlertDialog(splitSpinnerMap(subCatMap))
            R.id.et_country -> showCountryAlertDialog(splitSpinnerMap(countryMap))
            R.id.et_state -> showStateAlertDialog(splitSpinnerMap(stateMap))
            R.id.et_city -> showCityAlertDialog(splitSpinnerMap(cityMap))
        }

    }

    /**
     * Item indices follow the array order: 0 is the gallery entry and 1 the camera entry.
     */
    private fun showImageDialog() {
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(getString(R.string.ImagePickerTitle))
        builder.setItems(
            arrayOf(
                getString(R.string.ImagePickerGalleryText),
                getString(R.string.ImagePickerCameraText)
            )
        ) { dialog, which ->
            when (which) {
                0 -> choosePhotoFromGallery()
                1 -> takePhotoFromCamera()
            }
        }
        builder.show()
    }

    /**
     * Fetches the category list through CategoryAPI, which receives the shared progress dialog and
     * calls categoryAPIResponse with the result. Without a network, a snackbar offers a retry that
     * calls this method again. With no context attached, nothing happens.
     */
    private fun getCategoryDataAPI() {
        val view = inflateView.findViewById<ConstraintLayout>(R.id.cl_merchant_detail)
        if (context != null) {
            if (UtilClasses.isNetworkAvailable(context!!)) {
                CategoryAPI(
                    context!!,
                    progressDialog,
                    ::categoryAPIResponse
                ).getCategoryListAPI()
            } else {
                UtilClasses.showSnackbar(
                    context!!,
                    view,
                    getString(R.string.noNetworkErrorMsg),
                    getString(R.string.retryMsg),
                    ::getCategoryDataAPI
                )
            }
        }
    }

    /**
     * Fetches the country list directly through Retrofit with the stored access token. The request
     * is sent only when an AccessToken is present in the default shared preferences.
     */
    private fun getCountryDataAPI() {
        if (context != null) {
            if (UtilClasses.isNetworkAvailable(context!!)) {
                progressDialog.show()
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)!!
                val token = sharedPreferences.getString("AccessToken", null)
                if (token != null) {

                    val call = OtherAPICalls().getAPIService()
                        .getCountryList(token)

                    // enqueue returns at once and runs the request in the background, so this
                    // catch covers only errors raised while queueing, not those inside the
                    // callbacks.
                    try {
                        call.enqueue(object : Callback<CountryList> {
                            override fun onResponse(call: Call<CountryList>, response: Response<CountryList>) {
                                countryAPIResponse(response)
                            }

                            // A network failure is passed on as null, which skips the parsing but
                            // still dismisses the dialog and attaches the picker listeners.
                            override fun onFailure(call: Call<CountryList>, t: Throwable) {
                                countryAPIResponse(null)
                            }
                        })
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            } else {
                UtilClasses.showSnackbar(
                    context!!,
                    inflateView,
                    getString(R.string.noNetworkErrorMsg),
                    getString(R.string.retryMsg),
                    ::getCountryDataAPI
                )
            }
        }
    }

    /**
     * Rebuilds catMap from a successful response, and clearing subCatMap as well drops
     * subcategories from an earlier category list. A non-success body or a null array shows the
     * server message instead. A null response or any other HTTP code only closes the dialog and
     * attaches the listeners.
     */
    private fun categoryAPIResponse(response: Response<MerchantCategory>?) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        if (response != null && response.code() == UtilVariables.apiResponseSuccessCode) {
            // On the success code the body is expected to be present; a null body throws here.
            val categoryResponse = response.body()!!
            catMap.clear()
            subCatMap.clear()
            if (categoryResponse.success && !categoryResponse.category_list.isJsonNull) {
                categoryJsonArray =
                    JsonParser().parse(categoryResponse.category_list.toString()).asJsonArray //Convert to JsonArray
                for (i in 0 until categoryJsonArray.size()) {
                    val gsonObj = categoryJsonArray[i].asJsonObject
                    // Ids are read as strings and converted with toInt, so the server may send
                    // either 12 or "12"; a non-numeric id throws NumberFormatException.
                    val id = gsonObj.get("id").asString
                    val name = gsonObj.get("name").asString
                    val spinnerData = SpinnerData(
                        id.toInt(), name
                    )

                    // The key is the position i, not the id, so splitSpinnerMap later returns
                    // items in response order. For
                    // [{"id":5,"name":"Food"},{"id":9,"name":"Retail"}], catMap becomes
                    // {0:(5,Food), 1:(9,Retail)}.
                    catMap.put(i, spinnerData)

                }
                saveDataToSharedPreference("categories", categoryJsonArray)
            } else {
                showTokenExpireAlert(categoryResponse.error_msg)
            }
        }
        attachPickerClickListeners()
    }

    /**
     * Handles countries the same way categoryAPIResponse handles categories, caching the array
     * under "CountryData". It also clears stateMap and cityMap, because those lists belong to a
     * previously chosen country. Both Retrofit callbacks call it, passing null on failure.
     */
    internal fun countryAPIResponse(response: Response<out CountryList?>?) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        if (response != null && response.code() == UtilVariables.apiResponseSuccessCode) {
            val countryResponse = response.body()!!
            countryMap.clear()
            stateMap.clear()
            cityMap.clear()
            if (countryResponse.success && !countryResponse.countries.isJsonNull) {
                countryJsonArray =
                    JsonParser().parse(countryResponse.countries.toString()).asJsonArray //Convert to JsonArray
                for (i in 0 until countryJsonArray.size()) {
                    val gsonObj = countryJsonArray[i].asJsonObject
                    val id = gsonObj.get("id").asString
                    val name = gsonObj.get("name").asString
                    val spinnerData = SpinnerData(
                        id.toInt(), name
                    )

                    countryMap.put(i, spinnerData)

                }
                saveDataToSharedPreference("CountryData", countryJsonArray)
            } else {
                showTokenExpireAlert(countryResponse.error_msg)

            }
        }
        attachPickerClickListeners()
    }

    /**
     * Writes with apply, which updates the in-memory preferences at once and writes to disk in the
     * background; with no attached context, nothing is saved.
     */
    private fun saveDataToSharedPreference(key: String, data: JsonArray) {
        if (context != null) {
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            editor.putString(key, Gson().toJson(data))
            editor.apply()
        }
    }

    /**
     * Splits a SparseArray into parallel id and name lists. valueAt walks the keys in ascending
     * order, so for the position-keyed list maps the result follows the response order:
     * {0:(5,Food),1:(9,Retail)} gives ([5,9],[Food,Retail]). An empty map gives two empty lists.
     */
    private fun splitSpinnerMap(mapData: SparseArray<SpinnerData>):
            Pair<ArrayList<Int>, ArrayList<String>> {
        val selectedId = ArrayList<Int>()
        val selectedItem = ArrayList<String>()
        if (mapData.size() > 0) {
            for (i in 0 until mapData.size()) {
                val spinnerData = mapData.valueAt(i)
                val name = spinnerData.name
                val id = spinnerData.id
                selectedId.add(id)
                selectedItem.add(name)
            }
        }
        return Pair(selectedId, selectedItem)
    }

    /**
     * With no output file passed, the camera returns only a small thumbnail Bitmap in the result
     * extras under "data".
     */
    private fun takePhotoFromCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(cameraIntent, cameraIResult)
    }

    /**
     * Picks from the device's external image store; the result carries the chosen item's content
     * URI in data.data.
     */
    private fun choosePhotoFromGallery() {
        val galleryIntent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        startActivityForResult(galleryIntent, galleryIResult)
    }

    /**
     * Both branches show the image, change the hint text and set imageBlobPath through
     * encodeImageBlob. The gallery branch loads the full image from its content URI, while the
     * camera branch uses the thumbnail from the extras.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == galleryIResult) {
            if (data != null) {
                val contentURI = data.data
                if (contentURI != null) {
                    try {
                        val imageBitmap =
                            MediaStore.Images.Media.getBitmap(
                                context?.contentResolver,
                                contentURI
                            )
                        encodeImageBlob(imageBitmap, contentURI)
                        inflateView.findViewById<ImageView>(R.id.iv_mprofile)
                            .setImageBitmap(imageBitmap)
                        inflateView.findViewById<TextView>(R.id.tv_image_text).text =
                            getString(R.string.merchant_change_upload_image)

                    } catch (e: IOException) {
                        e.printStackTrace()
                        Toast.makeText(context, "Failed!", Toast.LENGTH_SHORT).show()
                    }

                }
            }

        } else if (requestCode == cameraIResult && data != null) {

            try {
                val thumbnail = data.extras?.get("data") as Bitmap
                inflateView.findViewById<ImageView>(R.id.iv_mprofile)
                    .setImageBitmap(thumbnail)
                val bytes = ByteArrayOutputStream()
                thumbnail.compress(
                    Bitmap.CompressFormat.JPEG, 100, bytes
                )

                // The thumbnail is inserted into the media store so there is a content URI from
                // which encodeImageBlob can read a file extension; the returned string is parsed
                // into that URI.
                val contentURI = Uri.parse(
                    MediaStore.Images.Media.insertImage(
                        context?.contentResolver,
                        thumbnail,
                        "Title",
                        null
                    )
                )
                inflateView.findViewById<TextView>(R.id.tv_image_text).text =
                    getString(R.string.merchant_change_upload_image)
                encodeImageBlob(thumbnail, contentURI)

            } catch (e: IOException) {
                e.printStackTrace()
                Toast.makeText(context, "Failed!", Toast.LENGTH_SHORT).show()
            }

        }
    }


    /**
     * Compresses the bitmap to JPEG at quality 100, base64-encodes the bytes and prefixes them
     * with a data-URI header whose subtype is the source file's extension. Android's
     * Base64.DEFAULT inserts line breaks into long output.
     */
    private fun encodeImageBlob(bitmap: Bitmap, containtUri: Uri) {
        val byteOutput = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteOutput)
        val imageBytes = byteOutput.toByteArray()
        val imageString = Base64.encodeToString(imageBytes, Base64.DEFAULT)
        // File(...) is only turned back into its path string, so the extension appears unchanged:
        // for /x/photo.png the result starts "data:image/png;base64,".
        imageBlobPath = "data:image/" + File(getFileExtensionFromURI(containtUri)) + ";base64," + imageString

    }

    /**
     * Returns only the text after the last dot, not a path. "/x/photo.jpg"
     * gives "jpg". With no dot, lastIndexOf is -1 and substring(0) returns the whole string, so
     * "/x/photo" comes back unchanged. A null path gives "".
     */
    private fun getFileExtensionFromURI(contentURI: Uri): String {

        val result: String?
        val cursor = context?.let {
            if (it.contentResolver != null) {
                it.contentResolver.query(contentURI, null, null, null, null)
            } else
                null
        }
        if (cursor == null) {
            result = contentURI.path
            if (result != null) {
                val posDot = result.lastIndexOf(".")
                return result.substring(posDot+1)
            } else
                return ""
        } else {
            // Only the first row is read, taking the file path stored in the media DATA column;
            // the cursor is closed before the extension is cut out.
            cursor.moveToFirst()
            val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            result = cursor.getString(idx)
            cursor.close()
            if (result != null) {
                val posDot = result.lastIndexOf(".")
                return result.substring(posDot+1)
            } else
                return ""
        }
    }

    /**
     * Requests the subcategories for a category id, and the response or a failure goes to
     * subCategoryAPIResponse, which dismisses the dialog shown here. No request is made without a
     * stored token. Offline, the snackbar action is empty, so the user must pick again.
     */
    private fun callSubcategoryAPI(id: Int) {
        if (context != null) {
            if (UtilClasses.isNetworkAvailable(context!!)) {
                progressDialog.show()
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)!!
                val token = sharedPreferences.getString("AccessToken", null)
                if (token != null) {
                    val call = OtherAPICalls().getAPIService()
                        .getMerchantSubcategory(token, id)

                    try {
                        call.enqueue(object : Callback<MerchantSubcategory> {
                            override fun onResponse(
                                call: Call<MerchantSubcategory>,
                                response: Response<MerchantSubcategory>
                            ) {
                                subCategoryAPIResponse(response)
                            }

                            override fun onFailure(call: Call<MerchantSubcategory>, t: Throwable) {
                                subCategoryAPIResponse(null)
                            }
                        })
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }
            } else {
                UtilClasses.showSnackbar(
                    context!!,
                    inflateView,
                    getString(R.string.noNetworkErrorMsg),
                    getString(R.string.retryMsg),
                    {}
                )
            }
        }
    }

    /**
     * Fetches the states for a country through StateAPI, which gets the shared progress dialog and
     * calls stateAPIResponse. Offline, the snackbar action only re-attaches the picker listeners
     * and does not repeat the request.
     */
    private fun callStateAPI(countryId: Int) {
        if (context != null) {
            if (UtilClasses.isNetworkAvailable(context!!)) {
                StateAPI(
                    context!!,
                    progressDialog,
                    countryId,
                    ::stateAPIResponse
                ).getStateList()
            } else {
                UtilClasses.showSnackbar(
                    context!!,
                    inflateView,
                    getString(R.string.noNetworkErrorMsg),
                    getString(R.string.retryMsg),
                    ::attachPickerClickListeners
                )
            }
        }

    }

    /**
     * Rebuilds stateMap and clears cityMap, since the cities belonged to the previous state. Here
     * a missing states value is tested with != null, while the other responses test isJsonNull.
     */
    private fun stateAPIResponse(response: Response<StateList>?) {
        if (response != null && response.code() == UtilVariables.apiResponseSuccessCode) {
            val stateResponse = response.body()!!
            stateMap.clear()
            cityMap.clear()
            if (stateResponse.success && stateResponse.states != null) {
                stateJsonArray =
                    JsonParser().parse(stateResponse.states.toString()).asJsonArray //Convert to JsonArray
                for (i in 0 until stateJsonArray.size()) {
                    val gsonObj = stateJsonArray[i].asJsonObject
                    val id = gsonObj.get("id").asString
                    val name = gsonObj.get("name").asString
                    val spinnerData = SpinnerData(
                        id.toInt(), name
                    )
                    stateMap.put(i, spinnerData)

                }
            } else {
                showTokenExpireAlert(stateResponse.error_msg)
            }
        }
        attachPickerClickListeners()
    }

    /**
     * Same shape as callStateAPI, one level down, for cities through CityAPI and cityAPIResponse.
     */
    private fun callCityAPI(stateId: Int) {
        if (context != null) {
            if (UtilClasses.isNetworkAvailable(context!!)) {
                CityAPI(
                    context!!,
                    progressDialog,
                    stateId,
                    ::cityAPIResponse
                ).getCityList()
            } else {
                UtilClasses.showSnackbar(
                    context!!,
                    inflateView,
                    getString(R.string.noNetworkErrorMsg),
                    getString(R.string.retryMsg),
                    ::attachPickerClickListeners
                )
            }
        }
    }

    /**
     * Rebuilds cityMap from a successful response; no list sits below city, so no other map is
     * cleared.
     */
    private fun cityAPIResponse(response: Response<CityList>?) {
        if (response != null && response.code() == UtilVariables.apiResponseSuccessCode) {
            val cityResponse = response.body()!!
            cityMap.clear()
            if (cityResponse.success && !cityResponse.cities.isJsonNull) {
                cityJsonArray =
                    JsonParser().parse(cityResponse.cities.toString()).asJsonArray //Convert to JsonArray
                for (i in 0 until cityJsonArray.size()) {
                    val gsonObj = cityJsonArray[i].asJsonObject
                    val id = gsonObj.get("id").asString
                    val name = gsonObj.get("name").asString
                    val spinnerData = SpinnerData(
                        id.toInt(), name
                    )
                    cityMap.put(i, spinnerData)
                }
            } else {
                showTokenExpireAlert(cityResponse.error_msg)
            }
        }
        attachPickerClickListeners()
    }

    /**
     * Rebuilds subCatMap for the current category; the Retrofit callbacks in callSubcategoryAPI
     * call it, passing null on failure.
     */
    internal fun subCategoryAPIResponse(response: Response<out MerchantSubcategory?>?) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        if (response != null && response.code() == UtilVariables.apiResponseSuccessCode) {
            val subCategoryResponse = response.body()!!
            subCatMap.clear()
            if (subCategoryResponse.success && !subCategoryResponse.sub_category_list.isJsonNull) {
                subCategoryJsonArray =
                    JsonParser().parse(subCategoryResponse.sub_category_list.toString()).asJsonArray //Convert to JsonArray
                for (i in 0 until subCategoryJsonArray.size()) {
                    val gsonObj = subCategoryJsonArray[i].asJsonObject
                    val id = gsonObj.get("id").asString
                    val name = gsonObj.get("name").asString
                    val spinnerData = SpinnerData(
                        id.toInt(), name
                    )

                    subCatMap.put(i, spinnerData)
                }
            } else {
                showTokenExpireAlert(subCategoryResponse.error_msg)
            }
        }
        attachPickerClickListeners()
    }

    /**
     * Every failed list response ends here. An invalid-token error is inserted into the
     * invalideTokenMsg format; any other is shown as it is.
     */
    private fun showTokenExpireAlert(errorMsg: String) {
        showSnackBar(if (errorMsg.contains(getString(R.string.invalidToken)))
            getString(R.string.invalideTokenMsg, errorMsg) else errorMsg)
    }

    /**
     * Every message here appears in a snackbar on the form's layout, with an OK action whose
     * handler is empty.
     */
    private fun showSnackBar(message: String) {
        if (context != null) {
            UtilClasses.showSnackbar(
                context!!,
                inflateView.findViewById(R.id.cl_merchant_detail),
                message,
                getString(android.R.string.ok),
                {}
            )
        }
    }

    /**
     * Opens the category picker. Clearing the subcategory field first keeps the old subcategory
     * text from showing beside a new category. Once a category is confirmed, its first id becomes
     * categorySelectedId and its subcategories are requested.
     */
    private fun showCategoryAlertDialog(categoryData: Pair<ArrayList<Int>, ArrayList<String>>) {
        if (categoryData.second.size <= 0) {
            showSnackBar("Category list is not available")
            return
        }

        if (!inflateView.findViewById<TextInputEditText>(R.id.et_subcategory).text.isNullOrEmpty()) {
            inflateView.findViewById<TextInputEditText>(R.id.et_subcategory).text?.clear()
        }
        UtilClasses.showSingleSelectionSpinner(context,categoryData,catSelectedMap, {
            categorySelectedId = spinnerSelectedList(
                catSelectedMap, inflateView.findViewById<TextInputEditText>(R.id.et_category)
            )
            callSubcategoryAPI(categorySelectedId)
        },true)
    }

    /**
     * With no subcategories loaded, a tap requests them if a category is chosen. Because listData
     * is the empty snapshot taken at tap time, the same tap also shows the not-available snackbar,
     * and the dialog opens on a later tap once subCatMap is filled. Its callback stores no id in a
     * field; saveMerchantDetails reads subSelectedMap directly.
     */
    private fun showSubCategoryAlertDialog(listData: Pair<ArrayList<Int>, ArrayList<String>>) {
        if (listData.second.size <= 0) {
            // Without a selected category the id would be 0, so no request is made.
            if (catSelectedMap.size() > 0) {
                categorySelectedId = spinnerSelectedList(
                    catSelectedMap, inflateView.findViewById<TextInputEditText>(R.id.et_category)
                )
                callSubcategoryAPI(categorySelectedId)
            } else {
                showSnackBar("Select category first")
            }
        }

        if (listData.second.size > 0) {
            UtilClasses.showSingleSelectionSpinner(context,listData,subSelectedMap, {
                spinnerSelectedList(
                    subSelectedMap, inflateView.findViewById<TextInputEditText>(R.id.et_subcategory)
                )
            },false)
        } else {
            showSnackBar("Subcategory list is not available")
        }
    }


    /**
     * A new country choice starts with empty state and city fields and fresh selection maps, so no
     * state or city picked under another country stays selected. The confirmed id then drives
     * callStateAPI.
     */
    private fun showCountryAlertDialog(countryData: Pair<ArrayList<Int>, ArrayList<String>>) {
        if (countryData.second.size <= 0) {
            showSnackBar("Country list is not available")
            return
        }

        if (!inflateView.findViewById<TextInputEditText>(R.id.et_state).text.isNullOrEmpty()) {
            inflateView.findViewById<TextInputEditText>(R.id.et_state).text?.clear()
        }
        if (!inflateView.findViewById<TextInputEditText>(R.id.et_city).text.isNullOrEmpty()) {
            inflateView.findViewById<TextInputEditText>(R.id.et_city).text?.clear()
        }
        stateSelectedMap = SparseArray()
        citySelectedMap = SparseArray()
        UtilClasses.showSingleSelectionSpinner(context,countryData,countrySelectedMap, {
            countrySelectedId = spinnerSelectedList(
                countrySelectedMap,
                inflateView.findViewById<TextInputEditText>(R.id.et_country)
            )
            callStateAPI(countrySelectedId)
        },true)
    }

    /**
     * When no states are loaded, the country id is re-read from countrySelectedMap and the states
     * are requested again; as with subcategories, the dialog opens on a later tap. Any city text
     * is cleared on every tap, before a state is picked.
     */
    private fun showStateAlertDialog(listData: Pair<ArrayList<Int>, ArrayList<String>>) {
        if (listData.second.size <= 0) {
            countrySelectedId = spinnerSelectedList(
                countrySelectedMap,
                inflateView.findViewById<TextInputEditText>(R.id.et_country)
            )
            callStateAPI(countrySelectedId)
        }

        if (!inflateView.findViewById<TextInputEditText>(R.id.et_city).text.isNullOrEmpty()) {
            inflateView.findViewById<TextInputEditText>(R.id.et_city).text?.clear()
        }
        if (listData.second.size > 0) {
            UtilClasses.showSingleSelectionSpinner(context,listData,stateSelectedMap, {
                stateSelectedId =
                    spinnerSelectedList(
                        stateSelectedMap,
                        inflateView.findViewById<TextInputEditText>(R.id.et_state)
                    )
                callCityAPI(stateSelectedId)
            },true)
        } else {
            showSnackBar("State list is not available")
        }
    }

    /**
     * Mirrors the subcategory picker one level down: an empty list with a chosen state re-requests
     * the cities, and no chosen state shows "Select state first".
     */
    private fun showCityAlertDialog(listData: Pair<ArrayList<Int>, ArrayList<String>>) {
        if (listData.second.size <= 0) {
            if (stateSelectedMap.size() > 0) {
                stateSelectedId = spinnerSelectedList(
                    stateSelectedMap,
                    inflateView.findViewById<TextInputEditText>(R.id.et_state)
                )
                callCityAPI(stateSelectedId)
            } else {
                showSnackBar("Select state first")
            }
        }

        if (listData.second.size > 0) {
            UtilClasses.showSingleSelectionSpinner(context,listData,citySelectedMap, {
                citySelectedId = spinnerSelectedList(
                    citySelectedMap,
                    inflateView.findViewById<TextInputEditText>(R.id.et_city)
                )
            },true)
        } else {
            showSnackBar("City list is not available")
        }
    }

    /**
     * Writes the chosen names into the field and returns the first chosen id, or 0 when the map is
     * empty. For choices [Food, Retail], the list prints as "[Food, Retail]" and the field shows
     * "Food, Retail". The regex removes every opening and closing punctuation mark, so brackets or
     * parentheses inside a name are removed too.
     */
    private fun spinnerSelectedList(
        selectedMap: SparseArray<SpinnerData>,
        edittext: TextInputEditText
    ): Int {
        return if (selectedMap.size() > 0) {
            var selectedLists = splitSpinnerMap(selectedMap)
            // Strip the list brackets from the joined names
            edittext.setText(
                selectedLists.second.toString().replace(Regex("[\\p{Ps}\\p{Pe}]"), "")
            )
            // Only the first id is returned, so a caller needing several ids reads the selected
            // map itself, as saveMerchantDetails does for subcategories.
            return splitSpinnerMap(selectedMap).first[0]
        } else
            0
    }

    /**
     * Runs every check into its own val before combining them, so all invalid fields show their
     * errors in one pass instead of stopping at the first. The website field has no check here and
     * is optional when saved.
     */
    private fun validation(): Boolean {
        val validations = InputValidations(context!!)
        val isStoreNameValid =
            validations.inputEditTextEmptyField(
                inflateView.findViewById(R.id.et_store_name),
                inflateView.findViewById(R.id.input_store_name),
               getString(R.string.store_name_hint).toLowerCase()
            )
        val isFullNameValid =
            validations.inputEditTextEmptyField(
                inflateView.findViewById(R.id.et_mname),
                inflateView.findViewById(R.id.input_mname),
                getString(R.string.merchant_name_hint).toLowerCase()
            )
        val isCategoryValid =
            validations.inputEditTextEmptyField(
                inflateView.findViewById(R.id.et_category),
                inflateView.findViewById(R.id.input_category),
                getString(R.string.merchant_category_hint).toLowerCase()
            )

        val isSubCategoryValid =
            validations.inputEditTextEmptyField(
                inflateView.findViewById(R.id.et_subcategory),
                inflateView.findViewById(R.id.input_subcategory),
                getString(R.string.merchant_subcategory_hint).toLowerCase()
            )

        val isContactValid =
            validations.inputEditTextStoreContact(
                inflateView.findViewById(R.id.et_mcontact),
                inflateView.findViewById(R.id.input_mcontact)
            )
        val isAddressValid =
            validations.inputEditTextAddress(
                inflateView.findViewById(R.id.et_maddress),
                inflateView.findViewById(R.id.input_maddress)
            )
        val iscountryValid =
            validations.inputEditTextEmptyField(
                inflateView.findViewById(R.id.et_country),
                inflateView.findViewById(R.id.input_country),
                getString(R.string.merchant_country_hint).toLowerCase()
            )
        val isStateValid =
            validations.inputEditTextEmptyField(
                inflateView.findViewById(R.id.et_state),
                inflateView.findViewById(R.id.input_state),
                getString(R.string.merchant_state_hint).toLowerCase()
            )
        val isCityValid =
            validations.inputEditTextEmptyField(
                inflateView.findViewById(R.id.et_city),
                inflateView.findViewById(R.id.input_city),
                getString(R.string.merchant_city_hint).toLowerCase()
            )
        val isCodeValid =
            validations.inputEditTextEmptyField(
                inflateView.findViewById(R.id.et_zip),
                inflateView.findViewById(R.id.input_zip),
                getString(R.string.merchant_zip_hint).toLowerCase()
            )
        // The image check adds its own snackbar alongside the field errors.
        var isImageUploaded = true
        if (imageBlobPath.isEmpty()) {
            isImageUploaded = false
            showSnackBar("Upload image ")
        }
        return isStoreNameValid && isFullNameValid && isCategoryValid && isSubCategoryValid
                && isContactValid && isAddressValid && isCodeValid && iscountryValid
                && isStateValid && isCityValid && isImageUploaded
    }

    override fun afterTextChanged(p0: Editable?) {
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }

    /**
     * Any change in any watched field turns the floating hint back on for six layouts; the
     * category, country, state, city and zip layouts are not touched here.
     */
    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        inflateView.findViewById<TextInputLayout>(R.id.input_store_name).isHintEnabled = true
        inflateView.findViewById<TextInputLayout>(R.id.input_mname).isHintEnabled = true
        inflateView.findViewById<TextInputLayout>(R.id.input_subcategory).isHintEnabled = true
        inflateView.findViewById<TextInputLayout>(R.id.input_mcontact).isHintEnabled = true
        inflateView.findViewById<TextInputLayout>(R.id.input_maddress).isHintEnabled = true
        inflateView.findViewById<TextInputLayout>(R.id.input_mweb).isHintEnabled = true
    }

    /**
     * Called only from uploadImageSuccessResponse, so it runs after the image upload has
     * succeeded. It validates again, stores the form as JSON, moves the step view to step 1 and
     * opens BusinessDetailsFragment with the address fields.
     */
    private fun saveMerchantDetails() {
        if (validation()) {
            // Every chosen subcategory id, in ascending key order, goes into the representative_id
            // array.
            val subCatList = splitSpinnerMap(subSelectedMap).first.toTypedArray()
            val address = inflateView.findViewById<TextInputEditText>(R.id.et_maddress).text.toString().trim()
            val jsonObject = JsonObject()
            jsonObject.addProperty(
                "store_name",
                inflateView.findViewById<TextInputEditText>(R.id.et_store_name).text.toString().trim()
            )
            jsonObject.addProperty(
                "name",
                inflateView.findViewById<TextInputEditText>(R.id.et_mname).text.toString().trim()
            )
            // The category and location values are the numeric ids from the pickers, not the field
            // text.
            jsonObject.addProperty("category_id", categorySelectedId)
            jsonObject.add("representative_id", Gson().toJsonTree(subCatList).asJsonArray)
            jsonObject.addProperty(
                "phone_number",
                inflateView.findViewById<TextInputEditText>(R.id.et_mcontact).text.toString()
            )
            jsonObject.addProperty("address", address)
            jsonObject.addProperty("country", countrySelectedId)
            jsonObject.addProperty("state", stateSelectedId)
            jsonObject.addProperty("city", citySelectedId)
            jsonObject.addProperty(
                "zip",
                inflateView.findViewById<TextInputEditText>(R.id.et_zip).text.toString()
            )
            // website_url is left out of the JSON entirely when the field is empty.
            if (!inflateView.findViewById<TextInputEditText>(R.id.et_mweb).text.isNullOrEmpty())
                jsonObject.addProperty(
                    "website_url",
                    inflateView.findViewById<TextInputEditText>(R.id.et_mweb).text.toString().trim()
                )
            // Gson().toJson wraps the data URI in quotes and escapes it, so the stored value is
            // JSON text nested inside a JSON string.
            jsonObject.addProperty("image", Gson().toJson(imageBlobPath))


            // The whole record is saved as one JSON string under spMerchantDetailKey, using apply.
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            editor.putString(UtilVariables.spMerchantDetailKey, jsonObject.toString())
            editor.apply()
            UtilClasses.dismissCustomProgressDialog(progressDialog)
            // The shared step counter in AddMerchantActivity is set to 1, and the activity's
            // StepView moves to that step with animation.
            AddMerchantActivity.currentStep = 1

            activity?.findViewById<StepView>(R.id.stepView)?.go(AddMerchantActivity.currentStep, true)

            // The bundle list is positional, holding as strings in this order: address, country
            // name, country id, state name, state id, city name, city id, zip.
            val bundle = Bundle()
            val list = ArrayList<String>()
            list.add(address)
            list.add(inflateView.findViewById<TextInputEditText>(R.id.et_country).text.toString())
            list.add(countrySelectedId.toString())
            list.add(inflateView.findViewById<TextInputEditText>(R.id.et_state).text.toString())
            list.add(stateSelectedId.toString())
            list.add(inflateView.findViewById<TextInputEditText>(R.id.et_city).text.toString())
            list.add(citySelectedId.toString())
            list.add(inflateView.findViewById<TextInputEditText>(R.id.et_zip).text.toString())
            bundle.putStringArrayList("merchantData",list)

            val merchantDetailFragment = BusinessDetailsFragment()
            merchantDetailFragment.arguments = bundle
            // Replaces this fragment in the activity frame; addToBackStack lets Back return to the
            // filled form.
            fragmentManager?.beginTransaction()
                ?.replace(R.id.frame_add_new_merchant, merchantDetailFragment)
                ?.addToBackStack(null)?.commit()
        }
    }

    /**
     * Validates, then posts the image data URI with the stored token and merchant email as a
     * "photo" upload. Success continues to uploadImageSuccessResponse. A server error or network
     * failure sets the image hint to the error text and shows an error dialog.
     */
    private fun uploadImage() {
        if (validation()) {
            val token = PreferenceManager.getDefaultSharedPreferences(this.context).getString(
                "AccessToken",
                this.context?.getString(R.string.empty)
            )
            val email = PreferenceManager.getDefaultSharedPreferences(this.context).getString(
                "merchantEmailKey",
                this.context?.getString(R.string.empty)
            )

            val jsonObject = JsonObject()
            jsonObject.addProperty("accessToken", token)
            jsonObject.addProperty("email", email)
            jsonObject.addProperty("type", "photo")
            jsonObject.addProperty("image", imageBlobPath)

            if (context != null) {
                // A new progress dialog replaces the shared one, so the dismiss calls below close
                // this instance.
                progressDialog = UtilClasses.createCustomProgressDialog(context!!)
                progressDialog.show()
            }
            // subscribeOn moves the request to the IO scheduler, and observeOn delivers the result
            // on the main thread, where the views and dialogs are updated.
            OtherAPICalls().getAPIService()
                .uploadFiles(jsonObject)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                { response ->
                    UtilClasses.dismissCustomProgressDialog(progressDialog)
                    // The response is a raw JsonObject: its success field picks the branch and
                    // error_msg supplies the dialog text.
                    if (response["success"].asBoolean) {
                        uploadImageSuccessResponse(response)
                    } else {
                        if (context != null) {
                            inflateView.findViewById<TextView>(R.id.tv_image_text)
                                ?.text = getString(R.string.merchant_upload_image_error_text)
                            UtilClasses.showFailureAlertDialog(
                                context!!,
                                "Error!!",
                                response["error_msg"].asString
                            )
                        }
                    }
                }, { error ->
                    UtilClasses.dismissCustomProgressDialog(progressDialog)
                    if (context != null) {
                        inflateView.findViewById<TextView>(R.id.tv_image_text)
                            ?.text = getString(R.string.merchant_upload_image_error_text)
                        UtilClasses.showFailureAlertDialog(
                            context!!,
                            "Error!!",
                            getString(R.string.internalErrorMsg)
                        )
                    }
                }
            )
        }
    }

    /**
     * Stores the server path returned by the upload as a JSON-encoded string under "photo", so
     * "a/b.jpg" is saved as "\"a/b.jpg\"". It then saves the form.
     */
    private fun uploadImageSuccessResponse(response: JsonObject) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(
            "photo",
            Gson().toJson(response["path"].asString)
        ).apply()
        saveMerchantDetails()
    }

}
