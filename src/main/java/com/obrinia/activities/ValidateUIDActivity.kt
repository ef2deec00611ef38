/*
 * Collects a user ID, checks it locally and then against a server, and sends the user to the next
 * login screen. Typing shows a progress bar and hides the login button. Enter or Done runs
 * checkEditTextValidation and, if it passes, callUserValidateAPI, which checks connectivity before
 * the Retrofit call. A successful reply stores password_exists in isPasswordExist, saves the ID
 * and reveals the button. Clicking the button reads that flag in openNextScreen to choose
 * LoginWithPasswordActivity or SetPasswordActivity.
 */
package com.obrinia.activities

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.obrinia.R
import com.obrinia.apiCall.LoginAPICalls
import com.obrinia.dataClasses.LoginValidUser
import com.obrinia.utils.UtilClasses.Companion.hideSoftKeyboard
import com.obrinia.utils.UtilClasses.Companion.isNetworkAvailable
import com.obrinia.utils.UtilClasses.Companion.showFailureAlertDialog
import com.obrinia.utils.UtilClasses.Companion.showSnackbar
import com.obrinia.utils.UtilVariables.Companion.apiResponseSuccessCode
import com.obrinia.utils.UtilVariables.Companion.userId
import com.obrinia.validation.InputValidations
import kotlinx.android.synthetic.main.activity_login_main.*
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.regex.Pattern

class ValidateUIDActivity : AppCompatActivity(), View.OnClickListener, TextWatcher {

    /**
     * Set from the code field of a successful server reply.
     */
    private var userMailCode: String? = null
    /**
     * Defaults to false and is replaced only by a successful server reply; successViewVisibility
     * shows the login button after that reply is stored.
     */
    private var isPasswordExist: Boolean = false
    /**
     * Created in editTextClickListeners before any listener can submit, so checkEditTextValidation
     * can rely on it.
     */
    private lateinit var etInputValidations: InputValidations

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_main)
        initialVariables()
        editTextClickListeners()
    }

    private fun initialVariables() {
        btn_login.setOnClickListener(this)
        iv_backImage.setOnClickListener(this)
        progressBLogin.visibility = View.GONE
        iv_cross.visibility = View.GONE
        iv_right.visibility = View.GONE
    }

    private fun editTextClickListeners() {
        etInputValidations = InputValidations(this)
        et_email.addTextChangedListener(this)
        et_email.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Trimmed here for local validation; callUserValidateAPI reads and trims the field
                // again on its own.
                val uidText = et_email.text?.trim().toString()
                // A hardware Enter key or the IME Done action both submit. Returning true consumes
                // the event, and other actions fall through to default handling. Enter comes down
                // and up; only the down submits.
                if ((event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (event?.action == KeyEvent.ACTION_UP) return true
                    hideSoftKeyboard(this@ValidateUIDActivity, et_email)
                    if (checkEditTextValidation(uidText))
                        callUserValidateAPI()
                    return true
                }
                return false
            }
        })
    }

    /**
     * Fires on every edit, including edits after a success, so an earlier tick and login button
     * are hidden until the new text is submitted and verified. The progress bar stays visible
     * until validation fails or the server replies.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        progressBLogin.visibility = View.VISIBLE
        iv_cross.visibility = View.GONE
        iv_right.visibility = View.GONE
        btn_login.visibility = View.GONE
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun afterTextChanged(s: Editable?) {

    }

    /**
     * Returns true only if the text passes one of the branches below and then
     * InputValidations.inputEditTextNumber, which gets the lower-cased hint as the field label.
     * Empty text fails with the empty-field message. For example, "12345678" matches the 8 to 10
     * digit pattern and goes on to inputEditTextNumber. Any failure hides the progress bar that
     * onTextChanged showed.
     */
    private fun checkEditTextValidation(uidText: String): Boolean {
        var isValueReturn: Boolean
        if (uidText.isEmpty()) {
            input_email.error = getString(R.string.emptyEmailErrorMsg)
            isValueReturn = false
        } else if (uidText.contains("[0-9]+")) {
            isValueReturn = true
        } else if (Pattern.compile("^[0-9]{8,10}$").matcher(uidText).matches()) {
            isValueReturn = true
        } else {
            input_email.error = getString(R.string.emptyEmailErrorMsg)
            isValueReturn = false
        }
        if (isValueReturn) {
            // Clears any earlier error on the field before the number check runs.
            input_email.isErrorEnabled = false
            isValueReturn =
                etInputValidations.inputEditTextNumber(this, et_email, input_email, getString(R.string.loginUIDHint).toLowerCase())
        }
        if (!isValueReturn) {
            progressBLogin.visibility = View.GONE
        }
        return isValueReturn
    }

    private fun callUserValidateAPI() {
        val uidText = et_email.text?.trim().toString()
        // When offline, the snackbar's retry calls this method again, re-reading the field at that
        // moment; the progress bar stays shown meanwhile.
        if (!isNetworkAvailable(this@ValidateUIDActivity)) {
            showSnackbar(
                this@ValidateUIDActivity, cl_loginScreen, getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg)
            ) { callUserValidateAPI() }
        } else {
            checkUserValidRetrofitAPICall(uidText)
        }
    }

    private fun openNextScreen() {
        if (isPasswordExist) {
            callNextActivity(LoginWithPasswordActivity())
        } else {
            callNextActivity(SetPasswordActivity())
        }

    }

    /**
     * Only the class of the passed instance is used to build the Intent. finish removes this
     * screen so that back does not return to it.
     */
    private fun callNextActivity(activity: AppCompatActivity) {
        val intent = Intent(this@ValidateUIDActivity, activity.javaClass)
        startActivity(intent)
        finish()
    }

    private fun checkUserValidRetrofitAPICall(uidText: String) {


        // The request body is a JSON object with a single uid property holding the trimmed field
        // text.
        val paramObject = JsonObject()
        paramObject.addProperty("uid", uidText)
        LoginAPICalls().getAPIService().checkValidUser(paramObject).enqueue(
            object : Callback<LoginValidUser> {
                override fun onFailure(call: Call<LoginValidUser>?, t: Throwable?) {
                    // A transport failure hides the progress bar and shows the throwable's text in
                    // an alert; the icons and button stay hidden.
                    progressBLogin.visibility = View.GONE
                    showFailureAlertDialog(this@ValidateUIDActivity, getString(R.string.error), t.toString())
                }

                override fun onResponse(call: Call<LoginValidUser>?, response: Response<LoginValidUser>?) {
                    // Every HTTP reply goes here, whether its status is success or error;
                    // userValidateAPISuccessResponse does the status check.
                    userValidateAPISuccessResponse(response)
                }

            })
    }


    private fun userValidateAPISuccessResponse(response: Response<LoginValidUser>?) {
        // Only apiResponseSuccessCode counts as success. Any other reply is read as a JSON error
        // body with a "message" field; a body that is missing or has none shows the generic error.
        if (response != null && response.code() == apiResponseSuccessCode) {
            val loginValidUser: LoginValidUser =
                response.body() as LoginValidUser
            isPasswordExist = loginValidUser.password_exists
            userMailCode = loginValidUser.code
            // The stored ID is the field text as typed, without the trim used for the request.
            com.obrinia.utils.UtilVariables.userId = et_email.text.toString()
            saveUserIDToSharedPreference(et_email.text.toString())
            successViewVisibility()
        } else {
            val error = response?.errorBody()?.string()
            val errorMsg = try { JSONObject(error).getString("message") } catch (e: Exception) { getString(R.string.internalErrorMsg) }
            failureViewVisibility(errorMsg)
        }
    }

    /**
     * Error state: the message appears under the field, the cross icon shows and the button stays
     * hidden, so the user must edit and submit again.
     */
    private fun failureViewVisibility(errorMsg: String) {
        input_email.error = errorMsg
        progressBLogin.visibility = View.GONE
        iv_cross.visibility = View.VISIBLE
        iv_right.visibility = View.GONE
        btn_login.visibility = View.GONE
    }

    /**
     * Success state: the tick shows and the error is cleared. The login button is made visible
     * here, after isPasswordExist has been set from the reply.
     */
    private fun successViewVisibility() {
        progressBLogin.visibility = View.GONE
        iv_cross.visibility = View.GONE
        iv_right.visibility = View.VISIBLE
        input_email.isErrorEnabled = false
        btn_login.visibility = View.VISIBLE
    }

    private fun saveUserIDToSharedPreference(uid: String) {
        // Saved under the key UserId in the default preferences; apply writes in the background
        // without blocking the UI thread.
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.putString("UserId", uid)
        editor.apply()
    }


    /**
     * The login button routes by isPasswordExist, and the back image acts like the system back
     * key.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_login -> {
                openNextScreen()
            }
            R.id.iv_backImage -> {
                onBackPressed()
            }
        }
    }

}
