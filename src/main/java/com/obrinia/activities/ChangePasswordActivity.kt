/*
 * Lets a signed-in user change their password. The submit button runs three field checks, then
 * sends the stored email with the old and new passwords to a change-password endpoint. The request
 * runs on an IO thread, and its result comes back on the main thread. The progress dialog is
 * created at setup and shown before the request, and both result handlers dismiss it. The
 * request's subscription is kept in composite so that onDestroy can cancel a pending result.
 */
package com.obrinia.activities

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obrinia.R
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.dataClasses.APIResponseData
import com.obrinia.utils.UtilClasses
import com.obrinia.validation.InputValidations
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_change_password.*

class ChangePasswordActivity : AppCompatActivity(), View.OnClickListener {

    private var progressDialog: AlertDialog? = null
    // Holds the request subscription. Disposing it in onDestroy drops a late result, so the
    // handlers never run against a destroyed activity.
    val composite = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        setUpActionBar()
        // Must run after setContentView, because the synthetic view references used here need the
        // inflated layout.
        initializeViewNClicks()
    }

    private fun setUpActionBar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun initializeViewNClicks() {
        progressDialog = UtilClasses.createCustomProgressDialog(this)
        cl_changePasswordScreen.setOnClickListener(this)
        btn_submit.setOnClickListener(this)
    }

    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.btn_submit -> {
                // If validation fails, no dialog is shown and no request is sent; the validators
                // show their own field errors.
                if (validateFields()) {
                    progressDialog?.show()
                    changePasswordAPI()
                }
            }
            R.id.cl_changePasswordScreen -> {
                // Tapping the screen background closes the keyboard.
                UtilClasses.hideSoftKeyboard(this, cl_changePasswordScreen)
            }
            else -> {
            }
        }
    }

    private fun validateFields(): Boolean {
        val validations = InputValidations(this)

        var result = validations.inputEditTextEmptyField(
            et_oPassword,
            input_oPassword,
            getString(R.string.hint_old_password).toLowerCase()
        )

        // The infix `and` evaluates both sides, so every validator runs and each can mark its own
        // field even after an earlier check has failed.
        result = result and validations.inputEditTextPassword(
            et_password, input_password, getString(R.string.passwordError)
        )

        result = result and validations.inputEditTextConfirmPassword(this,
            et_password.text.toString(), et_cpassword.text.toString(), input_cpassword)

        return result
    }


    private fun changePasswordAPI() {
        // Trimmed values are sent, so a password typed as " abc " goes to the server as "abc".
        val new_password = et_password.text.toString().trim()
        val old_password = et_oPassword.text.toString().trim()

        //Create request body
        val reqDetails = JsonObject()
        reqDetails.addProperty("email", getUserEmailId())
        reqDetails.addProperty("new_password", new_password)
        reqDetails.addProperty("old_password", old_password)

        val apiService = OtherAPICalls().getAPIService()
        // subscribeOn puts the network call on an IO thread, and observeOn delivers both callbacks
        // on the main thread so they can touch views.
        composite.add(apiService.changePassword(reqDetails)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { responseSuccess -> successChangePassword(responseSuccess) },
                { responseError -> failureChangePassword(responseError) }
            )
        )
    }

    private fun successChangePassword(responseSuccess: APIResponseData) {
        progressDialog?.let {
            UtilClasses.dismissCustomProgressDialog(it)
        }
        // A response that arrives but reports success false is shown as an error dialog with the
        // server's error_msg.
        if (responseSuccess.success) {
            // A toast, unlike a snackbar on this screen, stays up after the screen is left.
            Toast.makeText(this, responseSuccess.success_msg, Toast.LENGTH_SHORT).show()
            // Leaves the screen once the change succeeds.
            onBackPressed()
        } else {
            UtilClasses.showFailureAlertDialog(
                this, getString(R.string.error),
                responseSuccess.error_msg
            )
        }
    }

    // Handles errors the stream itself raises, such as network failures; the dialog shows the
    // Throwable's toString(), which is its class name plus its message.
    private fun failureChangePassword(responseError: Throwable) {
        progressDialog?.let {
            UtilClasses.dismissCustomProgressDialog(it)
        }
        UtilClasses.showFailureAlertDialog(
            this,
            getString(R.string.error), responseError.toString()
        )
    }

    private fun getUserEmailId(): String {
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        // Expects the stored "UserDetails" JSON object to hold an "email" string field; with none
        // stored no email is sent, and the server's error is shown.
        val userDetails = sp.getString("UserDetails", "")
        if (userDetails.isNullOrEmpty()) return ""
        return Gson().fromJson(userDetails, JsonObject::class.java)["email"].asString
    }

    override fun onDestroy() {
        super.onDestroy()
        composite.dispose()
    }
}
