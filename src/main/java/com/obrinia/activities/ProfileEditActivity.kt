/*
 * Loads the user's first name, last name and phone from a JSON string saved in the default shared
 * preferences under "UserDetails" and puts them in the edit fields. A tap on the edit button
 * validates all three fields, shows a progress dialog and sends the trimmed values, with the email
 * extra from the launching intent, to the update API. Either API callback dismisses that dialog
 * and then shows a success or failure dialog. The request's subscription is kept in composite,
 * which onDestroy disposes.
 */
package com.obrinia.activities

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obrinia.R
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.utils.UtilClasses
import com.obrinia.validation.InputValidations
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class ProfileEditActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Made fresh on each valid button tap and dismissed by whichever API callback runs, so it is
     * null until the first submit.
     */
    private var progressDialog: AlertDialog? = null
    /**
     * Holds the update request's subscription so it can be cancelled when the activity is
     * destroyed.
     */
    val composite = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_edit)

        initializeViewNClicks()
    }

    //=============
    //Function to set click listeners and fill in the user details
    //=============
    private fun initializeViewNClicks() {
        // All three listeners point to this activity, so onClick tells the taps apart by view id.
        findViewById<ImageButton>(R.id.iv_backImage).setOnClickListener(this)
        //parent layout
        findViewById<ConstraintLayout>(R.id.cl_profile_edit).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnEditProfile).setOnClickListener(this)

        setUserDetailFromSharedPreference()
    }

    //=============
    // Override click response
    //=============
    override fun onClick(v: View?) {

        when (v?.id) {
            //back button
            R.id.iv_backImage -> onBackPressed()

            //parent layout click listener
            R.id.cl_profile_edit -> UtilClasses.hideSoftKeyboard(this, findViewById(R.id.cl_profile_edit))

            //edit profile click listener
            R.id.btnEditProfile -> {
                //input validations
                if (validEditTextFields()) {
                    // Each valid tap makes a new dialog and replaces the reference, so the
                    // callbacks dismiss only the newest one.
                    progressDialog = UtilClasses.createCustomProgressDialog(this)
                    progressDialog!!.show()
                    //update user details api
                    updateUserDetailsAPI()
                }
            }
        }
    }

    //=============
    //Function to set user details, which was saved in sharedPreference
    //=============
    private fun setUserDetailFromSharedPreference() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // An empty default means nothing was saved, and the fields are then left as the layout
        // defines them.
        val userDetailResponse = sharedPreferences.getString("UserDetails", "")
        val jsonObject: JsonObject?
        if (userDetailResponse!!.isNotEmpty()) {
            jsonObject = Gson().fromJson(userDetailResponse, JsonObject::class.java)

            // Each key must be present with a string value: a missing key gives null from get, and
            // asString then throws.
            val fName: String? = (jsonObject.get("first_name").asString)
            val lName: String? = (jsonObject.get("last_name").asString)
            val phone: String? = (jsonObject.get("phone").asString)

            findViewById<TextInputEditText>(R.id.et_fname).setText(fName?.let { if (it.isNotEmpty()) it else "" })
            findViewById<TextInputEditText>(R.id.et_lname).setText(lName?.let { if (it.isNotEmpty()) it else "" })
            findViewById<TextInputEditText>(R.id.et_phone).setText(phone ?: "")
        }
    }

    //=============
    //Function to validate edittext fields
    //=============
    private fun validEditTextFields(): Boolean {
        val inputValidations = InputValidations(this)
        val fNameValidation = inputValidations.inputEditTextEmptyField(
            findViewById(R.id.et_fname), findViewById(R.id.input_fname), getString(R.string.first_name).toLowerCase())
        val lNameValidation = inputValidations.inputEditTextEmptyField(
            findViewById(R.id.et_lname), findViewById(R.id.input_lname), getString(R.string.last_name).toLowerCase())
        val phoneValidation = inputValidations.inputEditTextStoreContact(
            findViewById(R.id.et_phone), findViewById(R.id.input_phone))

        // The non-short-circuit and makes all three validations run, so every invalid field can
        // show its own error, not just the first one.
        return (fNameValidation and lNameValidation and phoneValidation)
    }

    //=============
    //Function to update user details
    //=============
    private fun updateUserDetailsAPI() {
        if (intent.hasExtra("email"))
            intent.getStringExtra("email")

        val jsonObject = JsonObject()
        // Values are trimmed, so a name of only spaces is sent as an empty string.
        jsonObject.addProperty("first_name", findViewById<TextInputEditText>(R.id.et_fname).text.toString().trim())
        jsonObject.addProperty("last_name", findViewById<TextInputEditText>(R.id.et_lname).text.toString().trim())
        jsonObject.addProperty("phone", findViewById<TextInputEditText>(R.id.et_phone).text.toString().trim())
        // The email comes from the intent, not from preferences; if the extra is absent,
        // addProperty stores a JSON null.
        jsonObject.addProperty("email", intent.getStringExtra("email"))

        val otherApiCalls = OtherAPICalls()
        // The request runs on an IO thread and the callbacks run on the main thread, so they can
        // touch views and dialogs. It is added to composite so onDestroy can cancel it.
        composite.add(otherApiCalls.getAPIService().updateUserDetails(jsonObject)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer {
                response ->
                userUpdateSuccess(response)
            },

                Consumer {
                    e ->
                    userUpdateError(e)

                }))
    }

    //On success api call
    private fun userUpdateSuccess(response: JsonObject?) {
        // The dialog is dismissed before the response is checked, so it also closes when the
        // response is null.
        if (progressDialog != null) {
            UtilClasses.dismissCustomProgressDialog(progressDialog!!)
        }
        if (response != null) {
            // The success flag picks the branch: true needs a success_msg string and false needs
            // an error_msg string, or the lookup throws.
            if (response["success"].asBoolean) {
                val successMsg = response["success_msg"].asString
                // The OK action is empty, so closing the dialog leaves the user on this screen
                // with the edited values.
                UtilClasses.customDialogWithButtons(this, getString(R.string.success), successMsg,
                    getString(android.R.string.ok), {}, "")

            } else {
                //failure response
                UtilClasses.showFailureAlertDialog(this, getString(R.string.error), response["error_msg"].asString)
            }
        }
    }

    //On error api call
    private fun userUpdateError(errorResponse: Throwable) {
        if (progressDialog != null) {
            UtilClasses.dismissCustomProgressDialog(progressDialog!!)
        }
        // Network and parsing failures are reported as the throwable's toString, its class name
        // followed by its message.
        UtilClasses.showFailureAlertDialog(
            this, getString(R.string.error), errorResponse.toString())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing cancels a pending request, so its callbacks do not run on the destroyed
        // activity.
        composite.dispose()
    }
}
