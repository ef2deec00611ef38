/*
 * Lets the user set a new password with an access code and then sends them to password login. Each
 * field is checked again as it changes, and submit checks all three before anything is sent. The
 * access code and password go as a JSON body to the save-changed-password service through
 * Retrofit. The progress dialog is shown before the call and closed when it fails, when a response
 * arrives, or when the screen pauses. On success the login screen opens; otherwise the server
 * message is shown under the confirm-password field.
 */
package com.obrinia.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.obrinia.R
import com.obrinia.apiCall.LoginAPICalls
import com.obrinia.dataClasses.LoginSaveChangedPassword
import com.obrinia.utils.UtilClasses.Companion.dismissCustomProgressDialog
import com.obrinia.utils.UtilClasses.Companion.hideSoftKeyboard
import com.obrinia.utils.UtilClasses.Companion.isNetworkAvailable
import com.obrinia.utils.UtilClasses.Companion.createCustomProgressDialog
import com.obrinia.utils.UtilClasses.Companion.showFailureAlertDialog
import com.obrinia.utils.UtilClasses.Companion.showSnackbar
import com.obrinia.utils.UtilVariables.Companion.apiResponseSuccessCode
import com.obrinia.validation.InputValidations
import kotlinx.android.synthetic.main.activity_set_password.*
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own click listener and text watcher, so one onClick and one onTextChanged serve
 * every view that registers in initializeOnClickListener.
 */
class SetPasswordActivity : AppCompatActivity(), View.OnClickListener, TextWatcher {

    /*----------------------------------------- Initialize Variables and Classes -----------------------------------------*/
    private lateinit var progressDialog: AlertDialog

    /*-------------------------------------------------- Initialize Views ------------------------------------------*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_set_password)

        /* Getting custom progress dialog */
        progressDialog =  createCustomProgressDialog(this)

        // The views come from the layout, so listeners can only be attached after setContentView.
        initializeOnClickListener()
    }

    /*----------------------------- function for OnClickListener -----------------------------*/
    private fun initializeOnClickListener(){
        // Registering the root layout too lets a tap outside the fields hide the keyboard.
        iv_backImage.setOnClickListener(this)
        cl_setPasswordScreen.setOnClickListener(this)
        btn_submit.setOnClickListener(this)
        // All three fields share this activity as their watcher; onTextChanged works out which
        // field changed.
        et_code.addTextChangedListener(this)
        et_password.addTextChangedListener(this)
        et_cpassword.addTextChangedListener(this)
    }

    /*----------------------------- function for validations and API calling -----------------------------*/
    private fun validateFieldsNCallAPI() {
        val inputValidations = InputValidations(this)

        // The three results are stored before they are combined, so every check runs and every
        // invalid field shows its error at once rather than stopping at the first failure.
        val isAccessCode = inputValidations.inputEditAccessCodeTextNumber(this,et_code,input_code,getString(R.string.et_access_code_hint))
        val isPassword = inputValidations.inputEditTextPassword(et_password,input_password,getString(R.string.passwordError))
        val isCPassword = inputValidations.inputEditTextConfirmPassword(this, et_password.text.toString(),et_cpassword.text.toString(),input_cpassword)

        if(isAccessCode && isPassword && isCPassword){
            if (!isNetworkAvailable(this)) {
                // The retry action runs this whole method again, so the fields are checked again
                // before the call is retried.
                showSnackbar(this, cl_setPasswordScreen, getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg),::validateFieldsNCallAPI)
            } else {
                // The dialog is shown before the request is queued and is closed in onFailure,
                // setPasswordAPIResponse or onPause.
                progressDialog.show()
                callSetPasswordAPI()
            }
        }
    }

    /*----------------------------- dismissing dialog on onPause -----------------------------*/
    override fun onPause() {
        super.onPause()
        // Closing the dialog here stops it from staying on screen after the activity leaves the
        // foreground.
        dismissCustomProgressDialog(progressDialog)
    }

    /*----------------------------- function for OnClickListener -----------------------------*/
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_backImage -> onBackPressed()
            R.id.cl_setPasswordScreen -> hideSoftKeyboard(this,cl_setPasswordScreen)
            R.id.btn_submit -> validateFieldsNCallAPI()
        }
    }

    /*----------------------------- function for calling set password API -----------------------------*/
    private fun callSetPasswordAPI(){

        // Both values are trimmed, so leading or trailing spaces typed around the code or password
        // are not sent.
        val accessCode = et_code.text.toString().trim()
        val password = et_password.text.toString().trim()

        val saveChangedPasswordJsonObject = JsonObject()
        // The access code is sent under the "token" key, which is why token errors are shown as
        // access-code errors later.
        saveChangedPasswordJsonObject.addProperty("token",accessCode)
        saveChangedPasswordJsonObject.addProperty("password",password)

        val callSaveChangedPasswordAPI: Call<LoginSaveChangedPassword> = LoginAPICalls().getAPIService().saveChangedPassword(saveChangedPasswordJsonObject)
        // enqueue runs the request in the background and passes the outcome to one of the two
        // callbacks below.
        callSaveChangedPasswordAPI.enqueue(object : Callback<LoginSaveChangedPassword> {
            override fun onFailure(call: Call<LoginSaveChangedPassword>?, t: Throwable?) {
                dismissCustomProgressDialog(progressDialog)
                // The throwable's toString text, its class name plus message, is shown as the
                // alert body.
                showFailureAlertDialog(this@SetPasswordActivity,getString(R.string.error),t.toString())
            }
            override fun onResponse(call: Call<LoginSaveChangedPassword>?, response: Response<LoginSaveChangedPassword>?){
                setPasswordAPIResponse(response)
            }
        })
    }

    /*----------------------------- function for handling set password API response -----------------------------*/
    private fun setPasswordAPIResponse(response: Response<LoginSaveChangedPassword>?) {
        dismissCustomProgressDialog(progressDialog)
        // Only a status equal to apiResponseSuccessCode counts as success; any other code, even
        // another 2xx, falls to the error branch.
        if (response != null && response.code() == apiResponseSuccessCode) {
            // The success body is required here; its message becomes the toast.
            val saveChangedPasswordData = response.body()!!
            input_cpassword.isErrorEnabled = false
            Toast.makeText(this,saveChangedPasswordData.message,Toast.LENGTH_SHORT).show()
            startActivity(Intent(this@SetPasswordActivity, LoginWithPasswordActivity::class.java))
            // Finishing removes this screen, so Back from the login screen does not return here.
            finish()
        }else{
            // An error body that is missing, not JSON or without "message" shows the generic error.
            var message = try { JSONObject(response?.errorBody()?.string()).getString("message") } catch (e: Exception) { getString(R.string.internalErrorMsg) }
            // For example, a server message such as "token expired" is replaced by the
            // invalid-access-code string, because any mention of "token" refers to the code field.
            if(message.contains("token")){
                message = getString(R.string.invalidAccessCode)
            }
            // All server errors appear under the confirm-password field, whichever input caused
            // them.
            input_cpassword.error = message
        }
    }

    /*----------------------- function for matching text change events for EditTexts for validations -----------------------*/
    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }
    /**
     * The changed text's hash is compared with each field's current text hash, and the first match
     * picks the field to validate again.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val inputValidations = InputValidations(this)
        when (s?.hashCode()) {
            et_code.text?.hashCode() -> inputValidations.inputEditAccessCodeTextNumber(this,et_code,input_code,getString(R.string.et_access_code_hint))
            et_password.text?.hashCode() -> inputValidations.inputEditTextPassword(et_password,input_password,getString(R.string.passwordError))
            // The confirm check reads both fields, but it runs only when the confirm field itself
            // changes.
            et_cpassword.text?.hashCode() -> inputValidations.inputEditTextConfirmPassword(this, et_password.text.toString(),et_cpassword.text.toString(),input_cpassword)
        }
    }
    override fun afterTextChanged(p0: Editable?) {
    }
}
