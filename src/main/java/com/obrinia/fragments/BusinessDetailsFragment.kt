/*
 * Collects the business-details step of adding a merchant: company fields, an address picked
 * through country, state and city dialogs, a registration image and a yes/no answer about other
 * locations. onAttach reads the merchant's own address from the arguments, and onCreateView loads
 * the stored country list and wires the listeners. Picking a country fetches states, and picking a
 * state fetches cities; each response fills a SparseArray that the next dialog reads. The Next
 * button validates, uploads the image as a data URI, and only on a successful upload stores the
 * details and moves to the work-detail fragment.
 */
package com.obrinia.fragments

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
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
import com.obrinia.apiClasses.CityAPI
import com.obrinia.apiClasses.StateAPI
import com.obrinia.dataClasses.CityList
import com.obrinia.dataClasses.SpinnerData
import com.obrinia.dataClasses.StateList
import com.obrinia.utils.UtilClasses
import com.obrinia.utils.UtilVariables
import com.obrinia.validation.InputValidations

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

import kotlinx.android.synthetic.main.fragment_business_details.view.*

import retrofit2.Response

/**
 * Acts as click listener for the three picker fields through onClick; as a TextWatcher only
 * onTextChanged does anything, re-enabling the hints.
 */
class BusinessDetailsFragment : Fragment(), TextWatcher, View.OnClickListener {
    /**
     * Root of the inflated layout, set in onCreateView; every view lookup goes through it, so no
     * view-touching method may run before onCreateView.
     */
    lateinit var inflateView: View
    /**
     * Created in onCreateView and replaced by a fresh dialog in uploadImage; the state and city
     * API objects receive it, and each response handler dismisses it.
     */
    private lateinit var progressDialog: AlertDialog

    /**
     * Merchant address values copied from the fragment arguments in onAttach; they stay null when
     * the arguments are missing and are used only by the same-address checkbox.
     */
    private var merchantAddress: String? = null
    private var merchantCountry: String? = null
    /**
     * Country, state and city ids from the arguments, defaulting to 0 when absent; ticking the
     * checkbox copies them into the selected ids below.
     */
    private var merchantCountrySelectedId: Int = 0
    private var merchantState: String? = null
    private var merchantStateSelectedId: Int = 0
    private var merchantCity: String? = null
    private var merchantCitySelectedId: Int = 0
    private var merchantZip: String? = null

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell the
     * gallery and camera results apart.
     */
    private val GALLERY_RESULT = 1

    private val CAMERA_RESULT = 2
    /**
     * Data URI built by encodeImageBlob; it stays empty until an image is chosen, and validation
     * treats empty as no image.
     */
    private var imageBlobPath: String = ""
    // 99 means no location answer was chosen yet
    private var otherLocationsAvailable = 99
    /**
     * Ids sent as corporate_country, corporate_state and corporate_city; 0 means nothing was
     * picked, since spinnerSelectedList returns 0 for an empty selection.
     */
    private var countrySelectedId = 0
    private var stateSelectedId = 0
    private var citySelectedId = 0

    /**
     * Country list parsed from the "CountryData" preference in getCountryData.
     */
    private var countryJsonArray: JsonArray = JsonArray()
    /**
     * Maps a list position (0..n-1, not the country id) to its SpinnerData; the selected map holds
     * the dialog's current choice and is read back by spinnerSelectedList.
     */
    private var countryMap: SparseArray<SpinnerData> = SparseArray()
    private var countrySelectedMap: SparseArray<SpinnerData> = SparseArray()

    /**
     * Filled by stateAPIResponse and cleared whenever the country list is reloaded or a new state
     * list arrives.
     */
    private var stateJsonArray: JsonArray = JsonArray()
    private var stateMap: SparseArray<SpinnerData> = SparseArray()
    private var stateSelectedMap: SparseArray<SpinnerData> = SparseArray()

    /**
     * Filled by cityAPIResponse and cleared on each new state or city response.
     */
    private var cityJsonArray: JsonArray = JsonArray()
    private var cityMap: SparseArray<SpinnerData> = SparseArray()
    private var citySelectedMap: SparseArray<SpinnerData> = SparseArray()

    /**
     * context!! throws if the fragment is detached; inflateView must be assigned before
     * initializeVariables, which looks up views through it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        inflateView = inflater.inflate(R.layout.fragment_business_details, container, false)
        progressDialog = UtilClasses.createCustomProgressDialog(context!!)
        initializeVariables()
        return inflateView
    }

    /**
     * getCountryData runs first, so the picker fields get their click listeners only after the
     * country map is ready.
     */
    private fun initializeVariables() {
        getCountryData()
        // Without write permission a snackbar is shown, and its action opens the app's permission
        // settings instead of the chooser.
        inflateView.findViewById<LinearLayout>(R.id.ll_imageUpload).setOnClickListener {
            if (UtilClasses().checkWriteExternalPermission(context!!)) {
                showImageChooser()
            } else {
                UtilClasses.showSnackbar(context!!, inflateView.cl_business_detail, getString(R.string.permissionErrorMsg), getString(R.string.allowMsg)) {
                    callPermission()
                }
            }
        }
        // Next goes through uploadImage, which validates first; the details are saved only from
        // the upload's success path.
        inflateView.findViewById<Button>(R.id.btn_next).setOnClickListener {
            uploadImage()
        }
        // Any checked id other than radioYes maps to 0, so once either button is chosen the 99
        // marker is gone for good.
        inflateView.findViewById<RadioGroup>(R.id.radioLocationGroup).setOnCheckedChangeListener { group, checkedId ->
            otherLocationsAvailable = if (R.id.radioYes == checkedId) 1 else 0
        }
        checkBoxChange()
    }

    /**
     * Reads the "merchantData" list by position: 0 address, 1 country, 2 country id, 3 state, 4
     * state id, 5 city, 6 city id, 7 zip. A list shorter than 8 makes get throw, and a non-numeric
     * id makes toInt throw; with no arguments every value stays null or 0.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val extras: ArrayList<String>? = arguments?.getStringArrayList("merchantData")
        merchantAddress = extras?.get(0)
        merchantCountry = extras?.get(1)
        merchantCountrySelectedId = extras?.get(2)?.toInt() ?: 0
        merchantState = extras?.get(3)
        merchantStateSelectedId = extras?.get(4)?.toInt() ?: 0
        merchantCity = extras?.get(5)
        merchantCitySelectedId = extras?.get(6)?.toInt() ?: 0
        merchantZip = extras?.get(7)
    }

    /**
     * Ticking copies the merchant values into the five address fields, disables them and takes
     * over the merchant ids; unticking re-enables the fields and clears them.
     */
    private fun checkBoxChange() {
        inflateView.findViewById<CheckBox>(R.id.cbSameAddress).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // A null merchant value leaves that field editable and unchanged, because
                // setSameTextEnableOrDisable does nothing for null.
                setSameTextEnableOrDisable(false, merchantAddress, inflateView.findViewById(R.id.et_bAddress))
                setSameTextEnableOrDisable(false, merchantCountry, inflateView.findViewById(R.id.et_bCountry))
                setSameTextEnableOrDisable(false, merchantState, inflateView.findViewById(R.id.et_bState))
                setSameTextEnableOrDisable(false, merchantCity, inflateView.findViewById(R.id.et_bCity))
                setSameTextEnableOrDisable(false, merchantZip, inflateView.findViewById(R.id.et_zip))
                countrySelectedId = merchantCountrySelectedId
                stateSelectedId = merchantStateSelectedId
                citySelectedId = merchantCitySelectedId
            } else {
                setSameTextEnableOrDisable(true, "", inflateView.findViewById(R.id.et_bAddress))
                inflateView.findViewById<TextInputEditText>(R.id.et_bAddress).text?.clear()

                setSameTextEnableOrDisable(true, "", inflateView.findViewById(R.id.et_bCountry))
                inflateView.findViewById<TextInputEditText>(R.id.et_bCountry).text?.clear()

                setSameTextEnableOrDisable(true, "", inflateView.findViewById(R.id.et_bState))
                inflateView.findViewById<TextInputEditText>(R.id.et_bState).text?.clear()

                setSameTextEnableOrDisable(true, "", inflateView.findViewById(R.id.et_bCity))
                inflateView.findViewById<TextInputEditText>(R.id.et_bCity).text?.clear()

                setSameTextEnableOrDisable(true, "", inflateView.findViewById(R.id.et_zip))
                inflateView.findViewById<TextInputEditText>(R.id.et_zip).text?.clear()
            }
        }
    }

    /**
     * Both the enabled state and the text change only for a non-null value; an empty string still
     * enables the field and blanks it.
     */
    private fun setSameTextEnableOrDisable(isEnable: Boolean, textValue: String?, editText: EditText) {
        if (textValue != null) {
            editText.isEnabled = isEnable
            editText.setText(textValue)
        }
    }

    /**
     * Used as the snackbar action when the write permission is missing.
     */
    fun callPermission() {
        UtilClasses().openPermissionSettings(context)
    }

    /**
     * Called again after the country load, after every state or city response and from the offline
     * retry action, so the pickers keep this fragment as their listener.
     */
    private fun attachPickerClickListeners() {
        inflateView.findViewById<TextInputEditText>(R.id.et_bCountry).setOnClickListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_bState).setOnClickListener(this)
        inflateView.findViewById<TextInputEditText>(R.id.et_bCity).setOnClickListener(this)
    }

    /**
     * Each tap rebuilds the (ids, names) pair from the current map, so a dialog always shows the
     * latest list the API returned.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.et_bCountry -> showCountryAlertDialog(splitSpinnerMap(countryMap))
            R.id.et_bState -> showStateAlertDialog(splitSpinnerMap(stateMap))
            R.id.et_bCity -> showCityAlertDialog(splitSpinnerMap(cityMap))
        }
    }

    /**
     * An empty list only shows a message. Otherwise the state and city texts and selections are
     * reset before the dialog opens, so a new country can't keep an old state or city; choosing a
     * country writes its name, stores its id and fetches its states.
     */
    private fun showCountryAlertDialog(countryData: Pair<ArrayList<Int>, ArrayList<String>>) {
        if (countryData.second.size <= 0) {
            showSnackBar("Country is not available")
            return
        }

        val etState = inflateView.et_bState
        if ((etState.text != null) && etState.text!!.isNotEmpty()) {
            etState.text?.clear()
        }

        val etCity = inflateView.et_bCity
        if ((etCity.text != null) && etCity.text!!.isNotEmpty()) {
            etCity.text?.clear()
        }

        stateSelectedMap = SparseArray()
        citySelectedMap = SparseArray()

        UtilClasses.showSingleSelectionSpinner(context, countryData, countrySelectedMap, {
            countrySelectedId = spinnerSelectedList(countrySelectedMap, inflateView.et_bCountry)
            callStateAPI(countrySelectedId)
        }, true)
    }

    /**
     * With no states loaded, the states are requested again for the current country (id 0 if none
     * is chosen), and the message below is still shown for this tap. The city text is cleared even
     * if the dialog is then cancelled.
     */
    private fun showStateAlertDialog(listData: Pair<ArrayList<Int>, ArrayList<String>>) {
        if (listData.second.size <= 0) {
            countrySelectedId = spinnerSelectedList(countrySelectedMap, inflateView.et_bCountry)
            callStateAPI(countrySelectedId)
        }

        val etCity = inflateView.et_bCity
        if ((etCity?.text != null) && etCity.text!!.length > 0) {
            etCity.text?.clear()
        }

        if (listData.second.size > 0) {
            UtilClasses.showSingleSelectionSpinner(context, listData, stateSelectedMap, {
                stateSelectedId = spinnerSelectedList(stateSelectedMap, inflateView.et_bState)
                callCityAPI(stateSelectedId)
            }, true)
        } else {
            showSnackBar("State list is not available")
        }
    }

    /**
     * With no cities loaded, the cities are requested again when a state is selected, and
     * otherwise the user is asked to pick a state; in both cases the message in the else branch
     * below also runs.
     */
    private fun showCityAlertDialog(listData: Pair<ArrayList<Int>, ArrayList<String>>) {
        if (listData.second.size <= 0) {
            if (stateSelectedMap.size() > 0) {
                stateSelectedId = spinnerSelectedList(stateSelectedMap, inflateView.et_bState)
                callCityAPI(stateSelectedId)
            } else {
                showSnackBar("Select state first")
            }
        }

        if (listData.second.size > 0) {
            UtilClasses.showSingleSelectionSpinner(context, listData, citySelectedMap, {
                citySelectedId = spinnerSelectedList(citySelectedMap, inflateView.et_bCity)
            }, true)
        } else {
            showSnackBar("City list is not available")
        }
    }

    /**
     * The names list prints as "[Ontario]", and the regex strips every opening and closing bracket
     * character, giving "Ontario". It also strips brackets inside a name: "Foo (North)" becomes
     * "Foo North". It returns the first id, or 0 and leaves the text alone when nothing is
     * selected.
     */
    private fun spinnerSelectedList(selectedMap: SparseArray<SpinnerData>, editText: TextInputEditText): Int {
        if (selectedMap.size() > 0) {
            val selectedAnswerValue = splitSpinnerMap(selectedMap).second.toString()
            editText.setText(selectedAnswerValue.replace(Regex("[\\p{Ps}\\p{Pe}]"), ""))
            return splitSpinnerMap(selectedMap).first[0]
        }
        return 0
    }

    /**
     * Item index 0 opens the gallery and 1 the camera; the result comes back through
     * onActivityResult.
     */
    private fun showImageChooser() {
        val pictureDialog = android.app.AlertDialog.Builder(context)
        pictureDialog.setTitle("Choose image from")
        val pictureDialogItems = arrayOf("Select photo from gallery", "Capture photo from camera")
        pictureDialog.setItems(pictureDialogItems) { dialog, which ->
            when (which) {
                0 -> choosePhotoFromGallery()
                1 -> takePhotoFromCamera()
            }
        }
        pictureDialog.show()
    }

    /**
     * Without EXTRA_OUTPUT the camera app returns only a small bitmap under the "data" extra,
     * which onActivityResult reads.
     */
    private fun takePhotoFromCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(intent, CAMERA_RESULT)
    }

    private fun choosePhotoFromGallery() {
        // The picked image's content uri comes back as data.data.
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(galleryIntent, GALLERY_RESULT)
    }

    /**
     * resultCode is not checked: any non-null data for a known request code is processed, and
     * other request codes are ignored. For the gallery, encodeImageBlob runs before the preview,
     * so an IOException leaves the old preview and a failure toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GALLERY_RESULT) {
            if (data != null) {
                val containtUri = data.data
                try {
                    val bitmap: Bitmap = MediaStore.Images.Media.getBitmap(context?.contentResolver, containtUri)
                    encodeImageBlob(bitmap, containtUri!!)
                    inflateView.iv_pdf.setImageBitmap(bitmap)
                    inflateView.tv_image_text.text =  getString(R.string.merchant_change_upload_image)

                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(context, "Failed! to upload image", Toast.LENGTH_SHORT).show()
                }
            }
        } else if (requestCode == CAMERA_RESULT) {
            if (data != null) {
                try {
                    val extras = data.extras
                    if (extras != null) {
                        // The bitmap is shown right away, before it is saved and encoded.
                        val bitmap: Bitmap = extras.get("data") as Bitmap
                        inflateView.iv_pdf.setImageBitmap(bitmap)
                        val bytes = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                        // Saving to the MediaStore gives a content uri, from which encodeImageBlob
                        // takes the file extension.
                        val path = MediaStore.Images.Media.insertImage(context?.contentResolver, bitmap, "Title", null)
                        val containtUri = Uri.parse(path)
                        inflateView.tv_image_text.text =  getString(R.string.merchant_change_upload_image)
                        encodeImageBlob(bitmap, containtUri)
                        Toast.makeText(context, "Image Saved!", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(context, "Failed! to upload image", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun encodeImageBlob(bitmap: Bitmap, containtUri: Uri) {
        // The whole JPEG is held in memory twice, as bytes and then as the Base64 string.
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        val byteArray = stream.toByteArray()
        val encoded = Base64.encodeToString(byteArray, Base64.DEFAULT)
        // The media type label is the extension from getFileExtensionFromURI; File(...) only turns it
        // back into a string. A source ending in ".png" gives "data:image/png;base64,<payload>",
        // while the payload is always JPEG at quality 100. Base64.DEFAULT also breaks the payload
        // into lines of 76 characters.
        imageBlobPath = "data:image/" + File(getFileExtensionFromURI(containtUri)) + ";base64," + encoded
    }

    // Returns the file extension of the image behind the given uri
    private fun getFileExtensionFromURI(contentURI: Uri): String {
        val result: String
        // With no cursor, the extension comes from the uri path after the last dot; a path with no
        // dot gives lastIndexOf -1, so the whole path is returned.
        val cursor: Cursor? = context?.contentResolver?.query(contentURI, null, null, null, null)
        if (cursor == null) {
            result = contentURI.path!!
            val startIndex = result.lastIndexOf(".") + 1
            return result.substring(startIndex);
        } else {
            cursor.moveToFirst()
            // The DATA column holds the file path on disk, so "/sdcard/DCIM/a.jpg" yields "jpg".
            val index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            result = cursor.getString(index)
            cursor.close()
            val startIndex = result.lastIndexOf(".") + 1
            return result.substring(startIndex);
        }
    }

    /**
     * valueAt walks the keys in ascending order, and the keys are list positions, so both lists
     * keep the server's order and index i in one matches index i in the other.
     */
    private fun splitSpinnerMap(mapData: SparseArray<SpinnerData>): Pair<ArrayList<Int>, ArrayList<String>> {
        val idList = ArrayList<Int>()
        val nameList = ArrayList<String>()
        for (i in 0 until mapData.size()) {
            val spinnerData = mapData.valueAt(i)
            val name = spinnerData.name
            idList.add(spinnerData.id)
            nameList.add(name)
        }
        return Pair(idList, nameList)
    }

    /**
     * Resets the state and city texts, all three lists and the state and city selections;
     * countrySelectedMap is left as it was.
     */
    private fun getCountryData() {
        val countrySpData = PreferenceManager.getDefaultSharedPreferences(context).getString("CountryData", getString(R.string.empty))
        val etState = inflateView.et_bState
        if ((etState?.text != null) && etState.text!!.length > 0) {
            etState.text?.clear()
        }
        val etCity = inflateView.et_bCity
        if ((etCity?.text != null) && etCity.text!!.length > 0) {
            etCity.text?.clear()
        }
        countryMap.clear()
        stateMap.clear()
        cityMap.clear()
        stateSelectedMap = SparseArray()
        citySelectedMap = SparseArray()
        // With none stored (the empty default), Gson gives null and the country list stays empty.
        if (!countrySpData.isNullOrEmpty()) {
            // countryMap is replaced by a new SparseArray rather than filled in place.
            countryJsonArray = Gson().fromJson(countrySpData, JsonArray::class.java)
            countryMap = convertArrayToSparse(countryJsonArray)
        }
        attachPickerClickListeners()
    }

    /**
     * Each element must be an object with "id" and "name"; a missing key gives a null that
     * .asString throws on, and a non-numeric id throws in toInt. For example,
     * [{"id":"5","name":"India"}] gives key 0 with SpinnerData(5, "India").
     */
    private fun convertArrayToSparse(jsonArray: JsonArray): SparseArray<SpinnerData> {
        val spinnerDataMap = SparseArray<SpinnerData>()
        for (i in 0 until jsonArray.size()) {
            val jsonObject = jsonArray.get(i).asJsonObject
            val id = jsonObject["id"].asString
            val name = jsonObject["name"].asString
            val spinnerData = SpinnerData(id.toInt(), name)
            spinnerDataMap.put(i, spinnerData)
        }
        return spinnerDataMap
    }

    /**
     * Nothing happens when detached. When offline, the retry action only reattaches the picker
     * listeners and doesn't repeat the request; the user has to pick the country again.
     */
    private fun callStateAPI(countryId: Int) {
        val context = this.context
        if (context != null) {
            if (!UtilClasses.isNetworkAvailable(context)) {
                UtilClasses.showSnackbar(context, inflateView, getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg)) { attachPickerClickListeners() }
            } else {
                // The progress dialog is handed to StateAPI, and the callback routes the response
                // to stateAPIResponse, which dismisses it.
                StateAPI(context, progressDialog, countryId) { response: Response<out StateList?>? -> stateAPIResponse(response) }.getStateList()
            }
        }
    }

    /**
     * The dialog is dismissed first, whatever the outcome. Any other HTTP code leaves the lists
     * untouched and shows nothing. On success the state and city lists are rebuilt, so an earlier
     * country's cities can't linger.
     */
    private fun stateAPIResponse(response: Response<out StateList?>?) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        if ((response != null) && (response.code() == UtilVariables.apiResponseSuccessCode)) {
            val stateResponse = response.body() as StateList
            stateMap.clear()
            cityMap.clear()
            if (stateResponse.success && (stateResponse.states != null)) {
                // states is printed back to text and parsed again into a JsonArray; each entry
                // then needs string-readable "id" and "name" as in convertArrayToSparse.
                stateJsonArray = JsonParser().parse(stateResponse.states.toString()).asJsonArray
                for (i in 0 until stateJsonArray.size()) {
                    val jsonObject = stateJsonArray.get(i).asJsonObject
                    val id = jsonObject["id"].asString
                    val name = jsonObject["name"].asString
                    val spinnerData = SpinnerData(id.toInt(), name)
                    stateMap.put(i, spinnerData)
                }
            } else {
                // A response with success false, or with no states, leaves the state list empty
                // and shows the server's error_msg.
                showTokenExpireAlert(stateResponse.error_msg)
            }
        }
        // Runs on every path, including a failed response.
        attachPickerClickListeners()
    }

    private fun callCityAPI(stateId: Int) {
        val context = this.context
        if (context != null) {
            if (!UtilClasses.isNetworkAvailable(context)) {
                UtilClasses.showSnackbar(context, inflateView, getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg)) { attachPickerClickListeners() }
            } else {
                // As with states, the callback routes to cityAPIResponse, which dismisses the
                // progress dialog.
                CityAPI(context, progressDialog, stateId) { response: Response<out CityList?>? -> cityAPIResponse(response) }.getCityList()
            }
        }
    }

    /**
     * Only the city list is rebuilt; the state list and the state selection stay as they were.
     */
    private fun cityAPIResponse(response: Response<out CityList?>?) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        if ((response != null) && (response.code() == UtilVariables.apiResponseSuccessCode)) {
            val cityResponse = response.body() as CityList
            cityMap.clear()
            // Calls isJsonNull on cities directly, so the body is expected to carry a cities
            // element even when it is JSON null.
            if (cityResponse.success && !cityResponse.cities.isJsonNull) {
                cityJsonArray = JsonParser().parse(cityResponse.cities.toString()).asJsonArray
                for (i in 0 until cityJsonArray.size()) {
                    val jsonObject = cityJsonArray.get(i).asJsonObject
                    val id = jsonObject["id"].asString
                    val name = jsonObject["name"].asString
                    val spinnerData = SpinnerData(id.toInt(), name)
                    cityMap.put(i, spinnerData)
                }
            } else {
                showTokenExpireAlert(cityResponse.error_msg)
            }
        }
        attachPickerClickListeners()
    }

    /**
     * An invalid-token error is put into the invalideTokenMsg format; any other is shown as it is.
     */
    private fun showTokenExpireAlert(errorMsg: String) {
        val message = if (errorMsg.contains(getString(R.string.invalidToken))) {
            getString(R.string.invalideTokenMsg, errorMsg)
        } else {
            errorMsg
        }
        showSnackBar(message)
    }

    /**
     * Anchored on the root layout with an OK action that does nothing; skipped when the fragment
     * is detached.
     */
    private fun showSnackBar(message: String) {
        val context: Context? = context
        if (context != null) {
            UtilClasses.showSnackbar(context, inflateView.cl_business_detail, message, getString(android.R.string.ok)) {
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    /**
     * Turns the hint back on for all eleven input layouts, whichever field changed.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        inflateView.findViewById<TextInputLayout>(R.id.input_lbname).isHintEnabled = true
        inflateView.findViewById<TextInputLayout>(R.id.input_regiNumber).isHintEnabled = true
        inflateView.findViewById<TextInputLayout>(R.id.input_pcName).isHintEnabled = true
        inflateView.findViewById<TextInputLayout>(R.id.input_bTitle).isHintEnabled = true
        inflateView.findViewById<TextInputLayout>(R.id.input_bPhone).isHintEnabled = true
        inflateView.findViewById<TextInputLayout>(R.id.input_bEmail).isHintEnabled = true
        inflateView.findViewById<TextInputLayout>(R.id.input_bAddress).isHintEnabled = true
        inflateView.findViewById<TextInputLayout>(R.id.input_bCountry).isHintEnabled = true
        inflateView.findViewById<TextInputLayout>(R.id.input_bState).isHintEnabled = true
        inflateView.findViewById<TextInputLayout>(R.id.input_bCity).isHintEnabled = true
        inflateView.findViewById<TextInputLayout>(R.id.input_zip).isHintEnabled = true
    }

    override fun afterTextChanged(s: Editable?) {
    }

    /**
     * Every check is evaluated into its own val before the results are combined, so a failing
     * field doesn't stop the checks after it. The image and location checks each show a snackbar,
     * in that order.
     */
    private fun validation(): Boolean {
        val etLbname = inflateView.findViewById<TextInputEditText>(R.id.et_lbname)
        val etRegiNumber = inflateView.findViewById<TextInputEditText>(R.id.et_regiNumber)
        val etPcName = inflateView.findViewById<TextInputEditText>(R.id.et_pcName)
        val etBTitle = inflateView.findViewById<TextInputEditText>(R.id.et_bTitle)
        val etBPhone = inflateView.findViewById<TextInputEditText>(R.id.et_bPhone)
        val etBAddress = inflateView.findViewById<TextInputEditText>(R.id.et_bAddress)
        val etBCountry = inflateView.findViewById<TextInputEditText>(R.id.et_bCountry)
        val etBState = inflateView.findViewById<TextInputEditText>(R.id.et_bState)
        val etBCity = inflateView.findViewById<TextInputEditText>(R.id.et_bCity)
        val etZip = inflateView.findViewById<TextInputEditText>(R.id.et_zip)

        val inputValidations = InputValidations(context!!)

        val isLegalNameValid = inputValidations.inputEditTextEmptyField(etLbname, inflateView.input_lbname, getString(R.string.legal_business_name_hint).toLowerCase())
        val isRegistrationNumberValid = inputValidations.inputEditTextEmptyField(etRegiNumber, inflateView.input_regiNumber, getString(R.string.tax_id_business_registration_number_hint).toLowerCase())
        val isContactNameValid = inputValidations.inputEditTextEmptyField(etPcName, inflateView.input_pcName, getString(R.string.primary_contact_name_hint).toLowerCase())
        val isTitleValid = inputValidations.inputEditTextEmptyField(etBTitle, inflateView.input_bTitle, getString(R.string.business_title_hint).toLowerCase())
        val isPhoneValid = inputValidations.inputEditTextStoreContact(etBPhone, inflateView.input_bPhone)
        val isAddressValid = inputValidations.inputEditTextAddress(etBAddress, inflateView.input_bAddress)
        val isCountryValid = inputValidations.inputEditTextEmptyField(etBCountry, inflateView.input_bCountry, getString(R.string.merchant_country_hint).toLowerCase())
        val isStateValid = inputValidations.inputEditTextEmptyField(etBState, inflateView.input_bState, getString(R.string.merchant_state_hint).toLowerCase())
        val isCityValid = inputValidations.inputEditTextEmptyField(etBCity, inflateView.input_bCity, getString(R.string.merchant_city_hint).toLowerCase())
        val isZipValid = inputValidations.inputEditTextEmptyField(etZip, inflateView.input_zip, getString(R.string.merchant_zip_hint).toLowerCase())
        var isImageUploaded = true
        if (imageBlobPath.isEmpty()) {
            showSnackBar("Upload image ")
            isImageUploaded = false
        }
        var isLocationAnswered = true
        if (otherLocationsAvailable == 99) {
            showSnackBar("Select location")
            isLocationAnswered = false
        }
        // Returns true only when all twelve checks pass.
        return (isLegalNameValid && isRegistrationNumberValid && isContactNameValid && isTitleValid && isPhoneValid && isAddressValid && isZipValid && isCountryValid && isStateValid && isCityValid
                && isImageUploaded && isLocationAnswered)
    }

    /**
     * Runs validation again, so the stored record matches what was just checked.
     */
    private fun saveBusinessDetails() {
        if (validation()) {
            // The corporate email comes from the stored "merchantEmailKey" preference, not from a
            // field on this screen.
            val emailId = PreferenceManager.getDefaultSharedPreferences(context).getString("merchantEmailKey", getString(R.string.empty))

            val editTextLbname = inflateView.et_lbname.text
            val editTextRegiNumber = inflateView.et_regiNumber.text
            val editTextPcName = inflateView.et_pcName.text
            val editTextBTitle = inflateView.et_bTitle.text
            val editTextBPhone = inflateView.et_bPhone.text
            val editTextBAddress = inflateView.et_bAddress.text
            val editTextZip = inflateView.et_zip.text
            val businessJsonObject = JsonObject()
            businessJsonObject.addProperty("legal_business_name", editTextLbname.toString().trim())
            businessJsonObject.addProperty("business_registration_number", editTextRegiNumber.toString().trim())
            // The operating name is filled with the legal business name.
            businessJsonObject.addProperty("operating_business_name", editTextLbname.toString().trim())
            businessJsonObject.addProperty("primary_contact_name", editTextPcName.toString().trim())
            businessJsonObject.addProperty("title", editTextBTitle.toString().trim())
            // Phone and zip are stored without trimming, unlike the other text fields.
            businessJsonObject.addProperty("primary_contact_number", editTextBPhone.toString())
            businessJsonObject.addProperty("corporate_email", emailId!!.toLowerCase().trim())
            businessJsonObject.addProperty("corporate_address", editTextBAddress.toString().trim())
            // Location is sent as the picked ids, not the texts shown in the fields.
            businessJsonObject.addProperty("corporate_country", countrySelectedId)
            businessJsonObject.addProperty("corporate_state", stateSelectedId)
            businessJsonObject.addProperty("corporate_city", citySelectedId)
            businessJsonObject.addProperty("corporate_zip", editTextZip.toString())
            businessJsonObject.addProperty("business_registration_file", imageBlobPath)
            businessJsonObject.addProperty("is_other_business_locations_available", otherLocationsAvailable)
            // The later steps can read the record as JSON under spMerchantBDetailsKey.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(UtilVariables.spMerchantBDetailsKey, Gson().toJson(businessJsonObject)).apply()
            UtilClasses.dismissCustomProgressDialog(progressDialog)
            // currentStep lives on AddMerchantActivity and is shared with it; step 2 moves the
            // step indicator, and the back stack entry lets Back return to this form.
            AddMerchantActivity.currentStep = 2
            activity?.findViewById<StepView>(R.id.stepView)?.go(AddMerchantActivity.currentStep, true)
            fragmentManager?.beginTransaction()?.replace(R.id.frame_add_new_merchant, AddNewMerchantWorkDetailFragment())?.addToBackStack(null)?.commit()
        }
    }

    /**
     * Builds the upload request from the stored access token and email, the type "business_file"
     * and the data URI. A new progress dialog is made for each press and shown only while a
     * context exists.
     */
    private fun uploadImage() {
        if (validation()) {
            val prefsToken = PreferenceManager.getDefaultSharedPreferences(context).getString("AccessToken", context?.getString(R.string.empty))
            val emailId = PreferenceManager.getDefaultSharedPreferences(context).getString("merchantEmailKey", context?.getString(R.string.empty))

            val businessJsonObject = JsonObject()
            businessJsonObject.addProperty("accessToken", prefsToken)
            businessJsonObject.addProperty("email", emailId)
            businessJsonObject.addProperty("type", "business_file")
            businessJsonObject.addProperty("image", imageBlobPath)
            context?.let {
                progressDialog = UtilClasses.createCustomProgressDialog(it)
                progressDialog.show()
            }
            try {
                // The request runs on the io scheduler and its callbacks on the main thread,
                // because they update views and dialogs.
                OtherAPICalls().getAPIService().uploadFiles(businessJsonObject)!!.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                        .subscribe(Consumer { response: JsonObject -> UtilClasses.dismissCustomProgressDialog(progressDialog)
                            // success false shows the server's error_msg and the error text under
                            // the image; a thrown error shows a fixed message instead.
                            if (response["success"].asBoolean) {
                                uploadImageSuccessResponse(response)
                            } else {
                                context?.let {
                                    inflateView.tv_image_text?.text = getString(R.string.merchant_upload_image_error_text)
                                    UtilClasses.showFailureAlertDialog(it, "Error!!", response["error_msg"].asString)
                                }
                            }
                        }, Consumer { throwable: Throwable? ->
                            UtilClasses.dismissCustomProgressDialog(progressDialog)
                            context?.let {
                                inflateView.tv_image_text?.text = getString(R.string.merchant_upload_image_error_text)
                                UtilClasses.showFailureAlertDialog(it, "Error!!", "Internal server error!!")
                            }
                        })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun uploadImageSuccessResponse(response: JsonObject) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        // Gson().toJson on a String stores it JSON-quoted and escaped. A path a/b.jpg is saved as
        // "\"a/b.jpg\"", so readers must parse it back as JSON rather than use it raw.
        editor.putString("business_file", Gson().toJson(response["path"].asString)).apply()
        // Logs the stored path, then saveBusinessDetails validates again before saving and moving
        // to the next step.
        Log.d("business Photo response", response["path"].asString)
        saveBusinessDetails()
    }
}
