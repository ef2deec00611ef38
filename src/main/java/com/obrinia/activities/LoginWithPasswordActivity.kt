/*
 * Completes a password login for the uid held in UtilVariables.userId and can also send a
 * forgot-password request. Tapping login checks that the password field is not empty and that the
 * network is up, shows the shared progressDialog and posts the credentials through a Retrofit
 * callback. A success code stores the tokens in the default shared preferences and clears the task
 * into RouteActivity. The forgot-password request is an RxJava call that runs on the io scheduler
 * and is observed on the main thread. initializeOnClickListener creates progressDialog, so it must
 * run before any click handler can fire.
 */
package com.obrinia.activities

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obrinia.R
import com.obrinia.apiCall.LoginAPICalls
import com.obrinia.dataClasses.ForgotPassword
import com.obrinia.dataClasses.LoginUser
import com.obrinia.utils.UtilClasses
import com.obrinia.utils.UtilVariables
import com.obrinia.validation.InputValidations

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_login_with_password.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginWithPasswordActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Both requests share this dialog: each request shows it, and each of their result handlers
     * dismisses it, as onPause also does.
     */
    private lateinit var progressDialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_with_password)
        initializeOnClickListener()
    }

    private fun initializeOnClickListener() {
        iv_backImage.setOnClickListener(this)
        btn_login.setOnClickListener(this)
        cl_loginScreen.setOnClickListener(this)
        tv_forgot_password.setOnClickListener(this)
        // This only pre-fills the visible code field; the login request reads UtilVariables.userId
        // directly, not this field's text.
        et_code.setText(UtilVariables.userId)
        progressDialog = UtilClasses.createCustomProgressDialog(this)

        et_password.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Runs the same empty-field check used on submit after every edit, building a new
            // InputValidations each time.
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                val inputValidations = InputValidations(this@LoginWithPasswordActivity)
                inputValidations.inputEditTextEmptyField(et_password, input_password, "password")
            }
        })

    }


    /**
     * When the network is down, the snackbar gets this method as its retry action, so a retry
     * repeats the whole check, including the empty-field validation.
     */
    private fun validatePassword(){
        val inputValidations = InputValidations(this)
        val isValidPassword = inputValidations.inputEditTextEmptyField(et_password, input_password, "password")

        if (isValidPassword){
            if (!UtilClasses.isNetworkAvailable(this)){
                UtilClasses.showSnackbar(this, cl_loginScreen, getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg), ::validatePassword)
            }else {
                progressDialog.show()
                callLoginAPI()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        UtilClasses.dismissCustomProgressDialog(progressDialog)
    }

    /**
     * Example body: {"uid": <UtilVariables.userId>, "password": <typed text>, "app_login": true}.
     * On a transport failure the error is only logged and the dialog is dismissed, with no message
     * on the form.
     */
    private fun callLoginAPI(){
        val jsonObject = JsonObject()
        jsonObject.addProperty("uid", UtilVariables.userId)
        jsonObject.addProperty("password", et_password.text.toString())
        jsonObject.addProperty("app_login", true)

        val call: Call<LoginUser> = LoginAPICalls().getAPIService().userLogin(jsonObject)
        try {
            call.enqueue(object : Callback<LoginUser> {
                override fun onFailure(call: Call<LoginUser>?, t: Throwable?) {
                    Log.d("onFailure", t.toString())
                    UtilClasses.dismissCustomProgressDialog(progressDialog)
                }

                override fun onResponse(call: Call<LoginUser>?, response: Response<LoginUser>?) {
                    Log.d("onResponse", response.toString())
                    loginAPIResponse(response)
                }
            })
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Picks one of three outcomes. The success code parses the tokens and navigates away;
     * passwordInvalidCode shows invalid_password; any other code, or a null response, shows
     * passwordError. A null body or a missing key throws inside the try, is printed, and leaves
     * the form as it is with the dialog already dismissed.
     */
    private fun loginAPIResponse(response: Response<LoginUser>?) {
        try {
            UtilClasses.dismissCustomProgressDialog(progressDialog)
            if (response != null && response.code() == UtilVariables.apiResponseSuccessCode) {
                val loginResponse = response.body()!!
                input_password.isErrorEnabled = false
                val jsonParser = JsonParser()
                // The success field is turned into a string and parsed again as JSON, which must
                // be an object holding token, accessToken and the boolean vie_consultant.
                val parsedResponse = jsonParser.parse(loginResponse.success.toString())
                val responseObject: JsonObject = parsedResponse.asJsonObject
                val token = responseObject.get("token").asString
                val accessToken = responseObject.get("accessToken").asString
                val isConsultant = responseObject.get("vie_consultant").asBoolean

                storeTokenToSharedPref(token, accessToken, isConsultant)
                callActivity(isConsultant)
            }else if (response != null && response.code() == UtilVariables.passwordInvalidCode){
                input_password.error = getString(R.string.invalid_password)
            }else{
                input_password.error = getString(R.string.passwordError)
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    private fun callActivity(isConsultant: Boolean) {
        val intent = Intent(this, RouteActivity::class.java)
        // Together these flags clear the current task, so Back from RouteActivity cannot return to
        // this login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * The values are stored under "TokenKey", "AccessToken" and "UserIsConsultant"; apply()
     * commits them in the background before callActivity starts the next screen.
     */
    private fun storeTokenToSharedPref(token:String, accessToken:String, isConsultant: Boolean) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPreferences.edit()
        editor.putString("TokenKey", token)
        editor.putString("AccessToken", accessToken)
        editor.putBoolean("UserIsConsultant", isConsultant)
        editor.apply()
    }

    override fun onClick(p0: View?) {
        when (p0?.id){
            R.id.btn_login -> validatePassword()
            R.id.iv_backImage -> onBackPressed()
            // p0 cannot be null here, because a null view has no id to match this branch.
            R.id.cl_loginScreen -> UtilClasses.hideSoftKeyboard(this, p0!!)
            R.id.tv_forgot_password -> checkNetworkForgotPassword()
        }
    }

    private fun checkNetworkForgotPassword() {
        if (!UtilClasses.isNetworkAvailable(this)){
            UtilClasses.showSnackbar(this, cl_loginScreen, getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg), ::checkNetworkForgotPassword)
        }else {
            callForgotPasswordAPI()
        }
    }

    private fun callForgotPasswordAPI() {
        if (progressDialog != null){
            progressDialog.show()
        }
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Forgot-password reads the uid from the "UserId" preference, and falls back to
        // UtilVariables.userId, the uid this screen shows and logs in with, when none is stored.
        val userId: String = sharedPreferences.getString("UserId", UtilVariables.userId)

        val jsonObject= JsonObject()
        jsonObject.addProperty("uid", userId)

        val loginAPIService = LoginAPICalls().getAPIService()
        try {
            loginAPIService.forgotPassword(jsonObject)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        fpResponseSuccess(result)
                    }, { error ->
                        fpResponseFailure(error)
                    })
        } catch (e:Exception){
            e.printStackTrace()
        }

    }

    /**
     * A failed forgot-password call is only logged; the user sees nothing beyond the dialog
     * closing.
     */
    private fun fpResponseFailure(error: Throwable) {
        Log.d("fpOnFailure", error.toString())
        UtilClasses.dismissCustomProgressDialog(progressDialog)
    }

    /**
     * When success is false, nothing further happens. SetPasswordActivity is started without
     * finishing this one, so Back returns to this screen.
     */
    private fun fpResponseSuccess(fpResponse: ForgotPassword) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        if (fpResponse.success){
            startActivity(Intent(this, SetPasswordActivity::class.java))
        }
    }


}
