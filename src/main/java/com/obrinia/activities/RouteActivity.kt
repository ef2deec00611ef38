/*
 * Routes a launched user to the next screen. It checks the network, fetches the user's details
 * with the stored token, then uses preference flags and the returned role to open the merchant
 * listing or request the quiz list. The quiz list then decides between the quiz, its result screen
 * and the merchant listing. Network calls run on the RxJava io scheduler and their results are
 * handled on the main thread. State moves only through default SharedPreferences, and each forward
 * path starts the next activity and finishes this one.
 */
package com.obrinia.activities

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obrinia.R
import com.obrinia.apiCall.LoginAPICalls
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.dataClasses.QuizList
import com.obrinia.dataClasses.UserDetails
import com.obrinia.models.RegisterFCMToken
import com.obrinia.utils.UtilClasses

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RouteActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any call reads it. It is the default preference file, the same one
     * the other methods open directly through PreferenceManager.
     */
    private lateinit var sharedPreference: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rought)

        sharedPreference =
            PreferenceManager.getDefaultSharedPreferences(this)

        checkNetworkNCallAPI()
    }

    /**
     * Keeps re-offering itself through the snackbar action while offline and only reaches
     * getUserDetailAPI once a network is reported available.
     */
    private fun checkNetworkNCallAPI() {
        if (!UtilClasses.isNetworkAvailable(this)) {
            UtilClasses.showSnackbar(
                this,
                findViewById<ConstraintLayout>(R.id.cl_route),
                getString(R.string.noNetworkErrorMsg),
                getString(R.string.retryMsg)
            ) { checkNetworkNCallAPI() }
        } else {
            getUserDetailAPI()
        }
    }

    private fun getUserDetailAPI() {
        val token = PreferenceManager.getDefaultSharedPreferences(this).getString(
            "TokenKey", getString(
                R.string.empty
            )
        ) ?: return

        // The stored token gets the Bearer prefix here, while callGetQuizAPI passes its
        // AccessToken value as stored, without adding a prefix.
        val bearerToken = "Bearer $token"

        // Any request or parsing error reaches the second lambda, which only shows a dialog with
        // the throwable's message and offers no retry.
        LoginAPICalls().getAPIService()
            .userDetails(bearerToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ userDetails ->
                saveUserDetails(userDetails)
            }, {
                UtilClasses.showFailureAlertDialog(
                    this,
                    getString(R.string.error), it.message.toString()
                )
            })
    }

    /**
     * This function will save users details into SharedPreferences
     * this function will check Digital signature bool value from sharedPref
     * and if it is true and user is Consultant user then call merchantListingActivity
     */
    private fun saveUserDetails(userDetails: UserDetails?) {
        // Both flags are read before the response is inspected. Neither is written in this class.
        val digitalSignBool =
            PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("DigitalSignature", false)

        val isConsultant =
            PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("UserIsConsultant", false)

        try {
            when {
                // A null body or a false success goes to the toast branch. Only a successful
                // response stores the user JSON, and it does so before any routing decision.
                userDetails != null && userDetails.success ->
                    userDetails.let {
                        val userDetail = it.user
                        storeUserDataToSharePref(userDetail)

                        if (isConsultant) {
                            // A missing user_role throws here, and the catch below shows the
                            // error dialog.
                            val userRole = userDetail["user_role"]
                                .asString ?: getString(R.string.empty)

                            // Matching ignores case because of toLowerCase, so PC and pc both take
                            // the quiz path. These five roles also register the FCM token, while
                            // consultant_user does not.
                            when (userRole.toLowerCase()) {
                                "preferred_user",
                                "associate_user",
                                "advantage_user",
                                "pc",
                                "lbc" -> {
                                    callGetQuizAPI()

                                    val registerFCMToken = (RegisterFCMToken(this))
                                    registerFCMToken.getFCMToken()
                                }
                                "consultant_user" -> {
                                    // A consultant_user with the digital signature flag skips the
                                    // quiz, gets the login flag and opens the merchant listing.
                                    // Without the flag, the quiz list decides the route.
                                    if (digitalSignBool) {
                                        saveSignDataIntoSharedPref()

                                        val intent =
                                            Intent(
                                                this@RouteActivity,
                                                MerchantListingActivity::class.java
                                            )
                                        startActivity(intent)
                                        finish()
                                    } else {
                                        callGetQuizAPI()
                                    }
                                }
                                else -> {
                                    // Any other role gets a dialog whose OK button ends the whole
                                    // process through alertPositiveBtnClick.
                                    UtilClasses.customDialogWithButtons(this,
                                        getString(R.string.quizfinalfailTitle),
                                        getString(R.string.invalidRoleErrorMsg),
                                        getString(R.string.alertOk),
                                        { alertPositiveBtnClick() },
                                        getString(android.R.string.cancel)
                                    )
                                }
                            }
                        }else{
                            // Users without the consultant flag skip both the role check and the
                            // quiz. They register the FCM token, get the login flag and go
                            // straight to the merchant listing.
                            val registerFCMToken = (RegisterFCMToken(this))
                            registerFCMToken.getFCMToken()

                            saveSignDataIntoSharedPref()
                            val intent =
                                Intent(
                                    this@RouteActivity,
                                    MerchantListingActivity::class.java
                                )

                            // These flags clear the existing task, so back navigation cannot
                            // return here. The consultant branch above only calls finish.
                            intent.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                            )
                            startActivity(intent)
                            finish()
                        }
                    }

                else -> {
                    Toast.makeText(this, "Fail to fetch user details ", Toast.LENGTH_SHORT)
                        .show()
                }
            }

        } catch (e: Exception) {
            // Catches exceptions thrown synchronously in the success branch, including the
            // user_role lookup and the UserId parse in callGetQuizAPI. It shows a generic internal
            // error rather than the exception message.
            e.printStackTrace()
            UtilClasses.showFailureAlertDialog(this, getString(R.string.error), getString(R.string.internalErrorMsg))
        }
    }

    private fun alertPositiveBtnClick() {
        // Ends the app's own process and is used only as the OK action of the invalid-role dialog.
        android.os.Process.killProcess(android.os.Process.myPid())
        kotlin.system.exitProcess(0)
    }

    private fun callGetQuizAPI() {
        if (!UtilClasses.isNetworkAvailable(this)) {
            UtilClasses.showSnackbar(
                this,
                findViewById<ConstraintLayout>(R.id.cl_route),
                getString(R.string.noNetworkErrorMsg),
                getString(R.string.retryMsg)
            ) { callGetQuizAPI() }
        } else {
            //            call get quiz list API and take action whether to take quiz or not
            val bearerToken = PreferenceManager.getDefaultSharedPreferences(
                this
            ).getString("AccessToken", "")
            // toInt throws on empty or non-numeric text. On the first call that exception is
            // caught by saveUserDetails' try, but a snackbar retry runs outside it.
            val userId = PreferenceManager.getDefaultSharedPreferences(
                this
            ).getString("UserId", "")!!.toInt()

            OtherAPICalls().getAPIService()
                .getQuizList(bearerToken, userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ quizListResponse ->

                    quizResponseDetails(quizListResponse)

                }, {
                    UtilClasses.showFailureAlertDialog(
                        this,
                        getString(R.string.error),
                        it.message.toString()
                    )
                })
        }
    }

    private fun quizResponseDetails(quizListResponse: QuizList) {
        if (quizListResponse.success) {
            val attempt = quizListResponse.attempt
            val result: String? = quizListResponse.result

            // Saved before any branch, so the stored QuizDetails reflect this response whichever
            // screen opens next.
            saveQuizDetailToSharedPreference(quizListResponse)

            // Branches are checked in order. Attempt 2 with a non-pass result opens the quiz, and
            // attempt 3 with the fail result opens QuizResultActivity. Attempt 1 with the pass
            // result skips branch two and reaches the merchant listing. Attempt 4 with a fail
            // result, or attempt 3 with a result that is neither pass nor fail, matches no branch,
            // and this screen stays open.
            when {
                result == null -> {
                    callQuizActivity()

                }
                (attempt < 3) && (result != getString(R.string.quizStatusPass)) -> {
                    callQuizActivity()
                }
                result == getString(R.string.quizStatusFail) && attempt == 3 -> {
                    val intent =
                        Intent(
                            this@RouteActivity,
                            QuizResultActivity::class.java
                        )
                    startActivity(intent)
                    finish()
                }
                result == getString(R.string.quizStatusPass) -> {
                    saveSignDataIntoSharedPref()
                    val intent =
                        Intent(
                            this@RouteActivity,
                            MerchantListingActivity::class.java
                        )
                    startActivity(intent)
                    finish()
                }
            }
        } else {
            // A failed quiz response shows the server's error_msg and leaves the user on this
            // screen.
            UtilClasses.showFailureAlertDialog(
                this,
                getString(R.string.error),
                quizListResponse.error_msg
            )
        }
    }

    /**
     * Only sets the login flag to true. The inner apply commits the editor asynchronously.
     */
    private fun saveSignDataIntoSharedPref() {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .apply {
                this.putBoolean("login", true)
                this.apply()
            }
    }

    private fun callQuizActivity() {
        val intent = Intent(
            this@RouteActivity,
            StartQuizActivity::class.java
        )
        startActivity(intent)
        finish()
    }

    private fun saveQuizDetailToSharedPreference(quizListResponse: QuizList) {
        // The old QuizDetails entry is removed through UtilClasses before the new JSON is written
        // under the same key.
        UtilClasses.removeSpecificSharedPreference(this, "QuizDetails")

        sharedPreference.edit().apply {
            this.putString("QuizDetails", Gson().toJson(quizListResponse))

        }.apply()
    }

    /**
     * Stores the user JsonObject as a JSON string under UserDetails. Because it runs before the
     * role check, it is saved even when the role is rejected.
     */
    private fun storeUserDataToSharePref(userDetailInfo: JsonObject) {
        sharedPreference.edit().apply {
            this.putString("UserDetails", Gson().toJson(userDetailInfo))
        }.apply()
    }
}
