/*
 * Takes an email address or numeric user id, checks it locally, then asks the server whether it is
 * already registered before letting the user continue to AddMerchantActivity. Pressing done or
 * enter runs checkEditTextValidation, which calls checkUserValidRetrofitAPICall only when the
 * input passes; the reply goes through onResponseSuccess to either a duplicate-user error or
 * onResponseFailure, which unlocks the continue button. Any edit to the field resets the screen to
 * the spinner state and hides the button, so a fresh check is needed after each change.
 */
package com.obrinia.activities

import android.content.Context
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
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.utils.UtilClasses
import com.obrinia.validation.InputValidations
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_validate_email.*

class ValidateEmailActivity : AppCompatActivity(), View.OnClickListener {
    // Assigned in editTextClickListeners before the editor-action listener is attached, so
    // checkEditTextValidation always sees it initialised.
    private lateinit var etInputValidations: InputValidations

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_validate_email)
        initialVariables()
        // Must run after setContentView and initialVariables because it wires listeners onto the
        // inflated views and creates the validator.
        editTextClickListeners(this)
    }

    private fun initialVariables() {
        btn_login.setOnClickListener(this)
        iv_backImage.setOnClickListener(this)
        progressBLogin.visibility = View.GONE
        iv_cross.visibility = View.GONE
        iv_right.visibility = View.GONE
    }

    private fun editTextClickListeners(context: Context) {
        etInputValidations = InputValidations(context)

        et_email.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                val email = et_email.text?.trim().toString().toLowerCase()
                // Returning true consumes the key so the default IME action does not also run;
                // other actions fall through with false.
                if (event?.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    UtilClasses.hideSoftKeyboard(this@ValidateEmailActivity, et_email)
                    checkEditTextValidation(email)
                    return true
                }
                return false
            }
        })
        editTextChangeListener()
    }

    private fun editTextChangeListener() {
        et_email.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Every keystroke shows the spinner and hides both icons and the button; the
                // spinner is only hidden again by a failed validation, a network error or a server
                // reply.
                progressBLogin.visibility = View.VISIBLE
                iv_cross.visibility = View.GONE
                iv_right.visibility = View.GONE
                btn_login.visibility = View.GONE
            }
        })
    }

    private fun checkEditTextValidation(emailText: String) {
        var isValidated = false
        when {
            emailText.isEmpty() -> {
                input_email.error = getString(R.string.emailError)
            }
            // Text containing "@" or made only of letters, such as "abc", goes to the email
            // validator.
            emailText.contains("@") || emailText.matches(Regex("^[A-Za-z]+\$")) -> {
                isValidated =
                    etInputValidations.inoutEditTextEmail(et_email, input_email, getString(R.string.emailError))
            }
            emailText.contains("[0-9]+") || emailText.matches(Regex("^[0-9]+\$")) -> {
                input_email.isErrorEnabled = false
                // All-digit text such as "12345" is validated as a number labelled "User Id";
                // mixed text like "abc1" reaches the else branch and only shows the email error.
                isValidated =
                    etInputValidations.inputEditTextNumber(this, et_email, input_email, "User Id")
            }

            else -> {
                input_email.error = getString(R.string.emailError)
            }
        }
        // Only validated input reaches the network; otherwise the spinner is hidden here.
        if (isValidated) {
            checkUserValidRetrofitAPICall()
        } else {
            progressBLogin.visibility = View.GONE
        }
    }

    private fun openAddMerchant() {
        val intent = Intent(this, AddMerchantActivity::class.java)
        // The extra carries the field's raw text, while the saved preference holds the trimmed,
        // lower-cased form.
        intent.putExtra("merchantEmailKey", et_email.text.toString())
        startActivity(intent)
        this.finish()
    }

    private fun checkUserValidRetrofitAPICall() {
        if (!UtilClasses.isNetworkAvailable(this)) {
            // The retry action re-enters this method, so the connectivity check repeats until it
            // passes or the user stops.
            UtilClasses.showSnackbar(this, cl_loginScreen, getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg)) {
                checkUserValidRetrofitAPICall()
            }
        } else {
            val email = et_email.text?.trim().toString().toLowerCase()

            val apiService = OtherAPICalls().getAPIService()
            // The request runs on the io scheduler and results are delivered on the main thread,
            // so both callbacks can update views directly.
            apiService.checkUserExist(email.trim())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { response -> onResponseSuccess(response, email) },
                    { error ->
                        progressBLogin.visibility = View.GONE
                        // Errors hide the spinner and show the throwable's text in a dialog.
                        UtilClasses.showFailureAlertDialog(this, getString(R.string.error), error.toString())
                    }
                )
        }
    }

    // Reached when the server answers success false (the address is not in use): the address is
    // saved, the field is locked, and the tick and continue button are shown.
    private fun onResponseFailure(emailText: String) {
        saveEmailInSharedPreference(emailText)
        progressBLogin.visibility = View.GONE
        iv_cross.visibility = View.GONE
        iv_right.visibility = View.VISIBLE
        input_email.isErrorEnabled = false
        btn_login.visibility = View.VISIBLE
        input_email.isEnabled = false
    }

    private fun onResponseSuccess(response: JsonObject, emailText: String) {
        // A reply without a "success" key changes nothing, leaving the spinner visible.
        if (response.has("success")) {
            if (!response.get("success").asBoolean) {
                onResponseFailure(emailText)
            } else {
                // success true means the address is already taken, so the cross icon and error are
                // shown and continuing stays hidden.
                input_email.error = getString(R.string.error_duplicate_user)
                progressBLogin.visibility = View.GONE
                iv_cross.visibility = View.VISIBLE
                iv_right.visibility = View.GONE
                btn_login.visibility = View.GONE
            }
        }
    }

    private fun saveEmailInSharedPreference(emailText: String) {
        // Uses the same key as the intent extra; apply writes in the background without reporting
        // failure.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(
            "merchantEmailKey",
            emailText
        ).apply()
    }

    override fun onClick(v: View?) {
        // Only the two views registered in initialVariables route here; any other id is ignored.
        when (v?.id) {
            R.id.btn_login -> openAddMerchant()
            R.id.iv_backImage -> onBackPressed()

        }
    }
}
