/*
 * Captures a handwritten signature and sends it to the server along one of three paths, chosen by
 * the submit button's current label. When the isFromLogin preference is set, onCreate relabels the
 * button to signature_confirm, and submitting posts the encoded PNG with the stored access token
 * through a Retrofit callback. Otherwise the label comes from the layout: upload sends the image
 * first, saves the returned path, then posts a merchant request built from several JSON blobs in
 * default shared preferences, while next_text posts that request directly. The signBlob field, the
 * progress dialog and the CompositeDisposable are shared across these steps, and the Rx
 * subscriptions are disposed in onDestroy. Every successful path ends in a success dialog that, if
 * still open three seconds later, replaces the task with the merchant listing screen.
 */
package com.obrinia.activities

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.kyanogen.signatureview.SignatureView
import com.obrinia.R
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.dataClasses.AddMerchant
import com.obrinia.dataClasses.DigitalSignature
import com.obrinia.utils.UtilClasses
import com.obrinia.utils.UtilVariables

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.util.Timer

import kotlin.concurrent.schedule

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DigitalSignatureActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Shown as a short toast when submit is pressed on a blank canvas.
     */
    private val createSignatureMsg = "Create your signature"
    /**
     * Milliseconds the success dialog stays up before showSuccessAlertDialog navigates away.
     */
    private val delayAlert: Long = 3000
    /**
     * Last encoded signature as a PNG data URI. getSignatureBitmap writes it, and the next_text
     * branch and uploadImage's success handler read it later.
     */
    private var signBlob = ""
    /**
     * lateinit, so it must be assigned in onCreate before any click or onPause can reach
     * dismissCustomProgressDialog.
     */
    private lateinit var progressDialog: AlertDialog
    /**
     * Holds the Rx subscriptions for the upload and add-merchant requests so onDestroy can dispose
     * them together.
     */
    private val composite = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_digital_signature)
        setUpActionBar()

        // Created before any listener is attached, because every submit path shows or dismisses
        // this dialog.
        progressDialog = UtilClasses.createCustomProgressDialog(this)

        // Asks for runtime permissions up front; the result arrives in onRequestPermissionsResult.
        UtilClasses.setupPermissions(this, this)

        buttonsClickListener()
        // Must run after the listeners are set up, since it may change the submit label that
        // onClick compares against.
        visibleButtonsContainer()
    }

    private fun buttonsClickListener() {
        findViewById<AppCompatButton>(R.id.btn_reset).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btn_submit).setOnClickListener(this)
        // The SignatureView also gets this listener, but onClick has no branch for its id, so a
        // tap on it does nothing here.
        findViewById<SignatureView>(R.id.signature_view).setOnClickListener(this)
    }

    private fun setUpActionBar() {
        findViewById<ImageButton>(R.id.actionbar_cross_icon).visibility = View.VISIBLE
        findViewById<TextView>(R.id.actionbar_title).text = getString(R.string.digital_signature)
        findViewById<ImageButton>(R.id.actionbar_cross_icon).setOnClickListener(this)
    }

    /**
     * Submit is dispatched by comparing the button text with string resources. Changing a label
     * resource or the text set in visibleButtonsContainer changes which request runs.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.actionbar_cross_icon -> {
                finish()
            }

            R.id.btn_reset -> {
                findViewById<SignatureView>(R.id.signature_view).clearCanvas()
            }

            R.id.btn_submit -> {
                // upload label: checks the network, captures the signature, uploads it, then adds
                // the merchant.
                if (findViewById<AppCompatButton>(R.id.btn_submit).text == getString(R.string.upload)) {
                    callDSMerchantAPI()
                } else if (findViewById<AppCompatButton>(R.id.btn_submit).text == getString(R.string.next_text)) {
                    // Unlike the other branches, this one shows the dialog itself, because it
                    // skips getSignatureBitmap. It sends whatever signBlob already holds.
                    progressDialog.show()
                    addMerchantAPI(signBlob)
                } else if (findViewById<AppCompatButton>(R.id.btn_submit).text ==
                        getString(R.string.signature_confirm)) {
                    // signature_confirm label, set only for the login flow.
                    callDSLoginAPI()
                }
            }
        }
    }

    private fun callDSMerchantAPI() {
        // With no network, the snackbar's retry action calls this same method again, so the check
        // repeats on every retry.
        if (!UtilClasses.isNetworkAvailable(this)) {
            UtilClasses.showSnackbar(this, findViewById(R.id.cl_digitalSign),
                    getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg)) {
                callDSMerchantAPI()
            }
        } else if (getSignatureBitmap()) {
            // Runs only when getSignatureBitmap returned true, which means the progress dialog is
            // already showing and signBlob is fresh.
            uploadImage(signBlob)
        }
    }

    private fun callDSLoginAPI() {
        if (!UtilClasses.isNetworkAvailable(this)) {
            UtilClasses.showSnackbar(this, findViewById(R.id.cl_digitalSign),
                    getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg)) {
                callDSLoginAPI()
            }
        } else if (getSignatureBitmap()) {
            // Same guard as the merchant path; only the request sent differs.
            callDigitalSignAPI(signBlob)
        }
    }

    /**
     * Returns true only when the write permission check passes and the canvas has strokes. In that
     * case it shows the progress dialog and refreshes signBlob, so the caller's request callbacks
     * must dismiss the dialog. A blank canvas gives a toast, and a missing permission gives a
     * snackbar that opens the settings; both return false and leave signBlob unchanged.
     */
    private fun getSignatureBitmap(): Boolean {
        if (UtilClasses().checkWriteExternalPermission(this)) {
            if (!findViewById<SignatureView>(R.id.signature_view).isBitmapEmpty) {
                // Shown before encoding, so the dialog is already visible during PNG compression
                // and Base64 work.
                progressDialog.show()
                signBlob = getImageBitmapToBlob()

                return true
            } else {
                Toast.makeText(this, createSignatureMsg, Toast.LENGTH_SHORT).show()
            }
        } else {
            UtilClasses.showSnackbar(
                this, findViewById(R.id.cl_digitalSign),
                getString(R.string.permissionErrorMsg),
                getString(R.string.allowMsg)
            ) {
                callPermission()
            }
        }
        return false
    }

    private fun callPermission() {
        UtilClasses().openPermissionSettings(this)
    }

    /**
     * Produces a data:image/png;base64 string from the canvas. Any exception is printed, and the
     * R.string.empty resource is returned instead.
     */
    private fun getImageBitmapToBlob(): String {
        try {
            val bitmap: Bitmap = findViewById<SignatureView>(R.id.signature_view).signatureBitmap
            val compressedImage = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, compressedImage)

            // Base64.DEFAULT inserts line breaks into long output, and those breaks are sent as
            // part of the image field.
            val base64EncodedString = Base64.encodeToString(compressedImage.toByteArray(),
                Base64.DEFAULT)
            return "data:image/png;base64,$base64EncodedString"
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return getString(R.string.empty)
    }

    /**
     * The empty check on signBlob rejects a failed encoding before any request is built.
     */
    private fun callDigitalSignAPI(signBlob: String) {
        if (signBlob.isEmpty()) {
            Toast.makeText(this, getString(R.string.signError), Toast.LENGTH_SHORT).show()
            return
        }

        //Shared preference data
        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Defaults to an empty string when no token is stored, so the let block below still runs
        // in that case.
        val accessToken: String? = sharedPref.getString("AccessToken", "")

        val signJsonObj = JsonObject()
        signJsonObj.addProperty("accessToken", accessToken)
        signJsonObj.addProperty("signature", signBlob)

        // Retrofit's enqueue delivers both callbacks on the main thread, so UI work inside them
        // needs no thread switch. This call is not added to composite, so onDestroy does not
        // cancel it.
        accessToken?.let {
            val call: Call<DigitalSignature> =
                OtherAPICalls().getAPIService()!!.storeDigitalSign(signJsonObj)
            try {
                call.enqueue(object : Callback<DigitalSignature> {
                    override fun onResponse(call: Call<DigitalSignature>,
                                            response: Response<DigitalSignature>) {
                        // Any HTTP status reaches onResponse; signAPIResponse decides success from
                        // the code and the body.
                        signAPIResponse(response)
                    }

                    // Called only for transport failures, such as no connection or a parse error,
                    // never for an HTTP error status.
                    override fun onFailure(call: Call<DigitalSignature>, t: Throwable) {
                        UtilClasses.dismissCustomProgressDialog(progressDialog)
                        UtilClasses.showFailureAlertDialog(this@DigitalSignatureActivity, "Error!!",
                                getString(R.string.internalErrorMsg))
                    }
                })
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    private fun addMerchantAPI(signBlob: String) {
        // Built before the try, so an exception thrown while reading the stored JSON is not caught
        // here.
        val requestODObject: JsonObject = getMerchantDetails(signBlob)

        try {
            // The request runs on the io scheduler, and the result is delivered on the main
            // thread, where the dialogs are touched.
            composite.add(OtherAPICalls().getAPIService()!!.addMerchant(requestODObject)!!
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response: AddMerchant ->
                    addMResponseSuccess(response)
                }) { error: Throwable ->
                    addMResponseFail(error)
                })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        // This closes the progress dialog when the activity leaves the foreground. The network
        // call is not cancelled here, only in onDestroy.
        UtilClasses.dismissCustomProgressDialog(progressDialog)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels pending Rx requests so their handlers cannot touch this activity's views after
        // it is destroyed.
        composite.dispose()
    }

    /**
     * Logs the throwable and shows a generic toast; the error text is not shown to the user.
     */
    private fun addMResponseFail(error: Throwable) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        Log.d("onFailure", error.toString())
        Toast.makeText(this, "Add merchant fail", Toast.LENGTH_SHORT).show()
    }

    /**
     * A null response makes the !! throw inside the try, so it is only printed after the dialog
     * has already been dismissed.
     */
    private fun addMResponseSuccess(response: AddMerchant?) {
        try {
            UtilClasses.dismissCustomProgressDialog(progressDialog)
            // success true leads to the success dialog. success false with an empty error_msg
            // closes the progress dialog and shows nothing more.
            if (response?.success!!) {
                showSuccessAlertDialog()
            } else if (response.error_msg.isNotEmpty()) {
                UtilClasses.showFailureAlertDialog(this, getString(R.string.alert_fail_message),
                        response.error_msg)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Merges three JSON objects and three Gson-encoded strings from default shared preferences
     * into one flat request. Each key read without a has check must exist with the right type;
     * otherwise get returns null or the accessor throws. Only website_url is optional.
     */
    private fun getMerchantDetails(signBlob: String): JsonObject {
        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        //MERCHANT DETAILS DATA
        val spMerchantData: String? = sharedPref.getString(UtilVariables.spMerchantDetailKey,
            getString(R.string.empty))
        val spUserId: String? = sharedPref.getString("UserId",
            getString(R.string.empty))
        // Parses the stored merchant details string into a JsonObject whose fields are copied one
        // by one below.
        val gsonMerchantDetailsObj: JsonObject = Gson().fromJson(spMerchantData, JsonObject::class.java)
        val requestODObject = JsonObject()
        // representative_id comes from the separately stored UserId preference, not from the
        // merchant blob.
        requestODObject.addProperty("representative_id", spUserId)
        requestODObject.addProperty("store_name", gsonMerchantDetailsObj.get("store_name").asString)
        requestODObject.addProperty("name", gsonMerchantDetailsObj.get("name").asString)
        // The stored category_id is sent under the name main_category_id, converted with asInt.
        requestODObject.addProperty("main_category_id", gsonMerchantDetailsObj.get("category_id").asInt)
        // add copies the JsonElement as is, so its stored type, whether number, string, array or
        // null, reaches the request unchanged.
        requestODObject.add("sub_category_id", gsonMerchantDetailsObj.get("representative_id"))
        requestODObject.addProperty("phone_number",
            gsonMerchantDetailsObj.get("phone_number").asString)
        requestODObject.addProperty("address", gsonMerchantDetailsObj.get("address").asString)
        requestODObject.addProperty("country", gsonMerchantDetailsObj.get("country").asInt)
        requestODObject.addProperty("state", gsonMerchantDetailsObj.get("state").asInt)
        requestODObject.addProperty("city", gsonMerchantDetailsObj.get("city").asInt)
        requestODObject.addProperty("zip", gsonMerchantDetailsObj.get("zip").asString)
        // The only merchant field checked with has, so it is simply left out of the request when
        // absent.
        if (gsonMerchantDetailsObj.has("website_url")) {
            requestODObject.addProperty(
                "website_url",
                gsonMerchantDetailsObj.get("website_url").asString
            )
        }


        //BUSINESS DETAILS DATA
        val spBusinessData: String? = sharedPref.getString(UtilVariables.spMerchantBDetailsKey,
            getString(R.string.empty))
        // Second stored blob, holding the business details, which fill the corporate and contact
        // fields.
        val gsonBusinessDetailsObj: JsonObject = Gson().fromJson(spBusinessData, JsonObject::class.java)
        requestODObject.addProperty("legal_business_name",
            gsonBusinessDetailsObj.get("legal_business_name").asString)
        requestODObject.addProperty("business_registration_number",
            gsonBusinessDetailsObj.get("business_registration_number").asString)
        requestODObject.addProperty("operating_business_name",
            gsonBusinessDetailsObj.get("operating_business_name").asString)
        requestODObject.addProperty("primary_contact_name",
            gsonBusinessDetailsObj.get("primary_contact_name").asString)
        requestODObject.addProperty("title",
            gsonBusinessDetailsObj.get("title").asString)
        requestODObject.addProperty("primary_contact_number",
            gsonBusinessDetailsObj.get("primary_contact_number").asString)
        requestODObject.addProperty("corporate_email",
            gsonBusinessDetailsObj.get("corporate_email").asString)
        requestODObject.addProperty("corporate_address",
            gsonBusinessDetailsObj.get("corporate_address").asString)
        requestODObject.addProperty("corporate_country",
            gsonBusinessDetailsObj.get("corporate_country").asInt)
        requestODObject.addProperty("corporate_state",
            gsonBusinessDetailsObj.get("corporate_state").asInt)
        requestODObject.addProperty("corporate_city",
            gsonBusinessDetailsObj.get("corporate_city").asInt)
        requestODObject.addProperty("corporate_zip",
            gsonBusinessDetailsObj.get("corporate_zip").asString)
        // Sent as an int, so the stored value must be numeric or a numeric string.
        requestODObject.addProperty("is_other_business_locations_available",
            gsonBusinessDetailsObj.get("is_other_business_locations_available").asInt)

        //BUSINESS WORK DETAILS DATA
        val spBusinessWorkData: String? = sharedPref.getString(UtilVariables.spMerchantWorkDetailsKey,
            getString(R.string.empty))
        val gsonBusinessWorkDetailsObj: JsonObject = Gson().fromJson(spBusinessWorkData, JsonObject::class.java)
        // Both work-detail fields are copied as raw elements, which keeps any nested arrays or
        // objects intact.
        requestODObject.add("points_allocation", gsonBusinessWorkDetailsObj.get("points_allocation"))
        requestODObject.add("working_hours", gsonBusinessWorkDetailsObj.get("working_hours"))

        //PHOTOGRAPH
        val profilePhoto: String? = sharedPref.getString("photo", getString(R.string.empty))
        // The stored value is a JSON-encoded string, for example a quoted path, and fromJson
        // strips the quotes back to the plain string.
        requestODObject.addProperty("image", Gson().fromJson(profilePhoto, String::class.java))

        //BUSINESS REGISTRATION
        val businessPhoto: String? = sharedPref.getString("business_file",
            getString(R.string.empty))
        // Decoded the same way as the photo value.
        requestODObject.addProperty("business_registration_file", Gson().fromJson(businessPhoto,
            String::class.java))

        //SIGNATURE
        val signPhoto: String? = sharedPref.getString("signature", getString(R.string.empty))
        // The request takes its signature from the path that uploadImage stored under this key,
        // not from the signBlob argument.
        requestODObject.addProperty("signature", Gson().fromJson(signPhoto, String::class.java))

        return requestODObject
    }

    /**
     * Success needs both conditions: the HTTP code equals UtilVariables.apiResponseSuccessCode and
     * the body's success flag is true. Every other outcome gets the same signFailMessage toast.
     */
    private fun signAPIResponse(response: Response<DigitalSignature>?) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)

        // Checked before the body is cast, since a non-success response would not carry a
        // DigitalSignature body.
        if (response != null && response.code() == UtilVariables.apiResponseSuccessCode) {
            if ((response.body() as DigitalSignature).success) {
                showSuccessAlertDialog()
            } else {
                Toast.makeText(this, getString(R.string.signFailMessage), Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, getString(R.string.signFailMessage), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Called from onCreate; it plays the bounce animation and chooses the login label.
     */
    private fun visibleButtonsContainer() {
        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val isFromLogin: Boolean = sharedPref.getBoolean(UtilVariables.isFromLogin, false)

        val bounceAnimation: Animation =
            AnimationUtils.loadAnimation(this, R.anim.bounce)
        // The animation runs on every launch, whichever flow is active.
        findViewById<LinearLayout>(R.id.ll_buttons).startAnimation(bounceAnimation)
        // When the flag is false or missing, the submit label stays as defined in the layout.
        if (isFromLogin) {
            findViewById<AppCompatButton>(R.id.btn_submit).text =
                getString(R.string.signature_confirm)
        }
    }

    /**
     * Reads the same isFromLogin flag as visibleButtonsContainer to choose the dialog text.
     */
    private fun showSuccessAlertDialog() {
        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val isFromLogin: Boolean = sharedPref.getBoolean(UtilVariables.isFromLogin, false)
        var alertDialog: AlertDialog

        if (isFromLogin) {
            // Login flags are written before the dialog appears, so they persist even if the user
            // closes it and no navigation follows.
            saveSignDataIntoSharedPref()
            alertDialog = UtilClasses.showSuccessAlertDialog(this,
                    getString(R.string.login_successful_title), getString(R.string.empty))
        } else {
            alertDialog = UtilClasses.showSuccessAlertDialog(this,
                    getString(R.string.registration_successful_title),
                    getString(R.string.registration_successful_msg))
        }

        // Timer runs this block on its own thread after delayAlert (3000 ms), then ends that
        // thread. If the user has already closed the dialog, the activity stays open and does not
        // navigate.
        val timer = Timer("success", false)
        timer.schedule(delayAlert) {
            timer.cancel()
            if (alertDialog.isShowing) {
                alertDialog.dismiss()
                val intent = Intent(this@DigitalSignatureActivity, MerchantListingActivity::class.java)
                // CLEAR_TASK with NEW_TASK empties the current task, so the listing screen becomes
                // its root and Back cannot return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Handles the request started by setupPermissions; results for any other request code are
     * ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == UtilVariables.PERMISSION_REQUEST_CODE) {
            // Stops at the first denied permission. Later entries are not examined, and the method
            // returns whether or not a dialog was shown.
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // This is false when the user has chosen not to be asked again. In that case
                    // no dialog appears, and the settings snackbar in getSignatureBitmap remains
                    // the way to recover.
                    val showRationale: Boolean = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])
                    if (showRationale) {
                        // Allow re-runs setupPermissions, which requests the permissions again and
                        // comes back to this method.
                        android.app.AlertDialog.Builder(this)
                            .setMessage("Allow all permissions")
                            .setPositiveButton("Allow"
                            ) { _, _ ->
                                UtilClasses.setupPermissions(this@DigitalSignatureActivity,
                                    this@DigitalSignatureActivity)
                            }
                            .setNegativeButton("Cancel"
                            ) { dialog, _ -> dialog.dismiss() }
                            .create().show()
                    }
                    return
                }
            }
        }
    }

    /**
     * Marks this device as signed and logged in. apply writes asynchronously, so the values may
     * not be on disk yet when navigation begins.
     */
    private fun saveSignDataIntoSharedPref() {
        val prefs: SharedPreferences.Editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        prefs.putBoolean("DigitalSignature", true)
        prefs.putBoolean("login", true)
        prefs.apply()
    }

    /**
     * Posts the access token, the merchant email key, the type signature and the data URI, and
     * chains into addMerchantAPI on success.
     */
    private fun uploadImage(imageBlob: String) {
        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val accessToken: String? = sharedPref.getString("AccessToken", getString(R.string.empty))
        val email: String? = sharedPref.getString("merchantEmailKey", getString(R.string.empty))

        val requestJson = JsonObject()
        requestJson.addProperty("accessToken", accessToken)
        requestJson.addProperty("email", email)
        requestJson.addProperty("type", "signature")
        requestJson.addProperty("image", imageBlob)

        try {
            // subscribeOn affects the source wherever it sits in the chain, so the request still
            // runs on io, and observeOn keeps the handlers on the main thread.
            composite.add(OtherAPICalls().getAPIService()!!.uploadFiles(requestJson)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe({ response: JsonObject ->
                    UtilClasses.dismissCustomProgressDialog(progressDialog)
                    // On success, the stored signature path is replaced and the merchant request
                    // follows. On failure, the server's error_msg is shown and nothing is stored.
                    if (response["success"].asBoolean) {
                        val spUser: SharedPreferences.Editor = PreferenceManager.getDefaultSharedPreferences(this)!!.edit()
                        // Gson-encoded so getMerchantDetails can decode it with fromJson; a path
                        // such as a/b.png is stored as "a/b.png" with quotes.
                        spUser.putString("signature", Gson().toJson(response["path"].asString)).apply()
                        Log.d("business Photo response", response["path"].asString)
                        // The progress dialog was dismissed above, so no dialog is showing while
                        // the add-merchant request runs.
                        addMerchantAPI(signBlob)
                    } else {
                        UtilClasses.showFailureAlertDialog(this, "Error!!", response["error_msg"].asString)
                    }
                }) { error: Throwable? ->
                    UtilClasses.dismissCustomProgressDialog(progressDialog)
                    UtilClasses.showFailureAlertDialog(this, "Error!!",
                            getString(R.string.internalErrorMsg))
                })
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }
}
