/*
 * Shows the outcome of a quiz that was saved earlier in the default shared preferences, and offers
 * one next step on a single button. onCreate loads the stored result, attempt count and marks into
 * fields. checkQuizAttempt then picks one of three outcomes and fills in the title, message,
 * button label and one flag, and initDefaultValues copies those fields into the views. The click
 * handler branches on the flags: a pass marks the user as upgraded and opens the consultant terms,
 * a fail with tries left reopens the quiz with the attempt count, and a final fail ends the
 * process.
 */
package com.obrinia.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Process
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obrinia.R
import com.obrinia.apiCall.LoginAPICalls
import com.obrinia.dataClasses.QuizList
import com.obrinia.utils.UtilClasses
import com.obrinia.utils.UtilVariables
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_quiz_result.*
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

class QuizResultActivity : AppCompatActivity() {
    /**
     * marks is the obtained score read from its own integer preference, and attempt is the count
     * stored in the quiz details. Both default to 0 and are set only by getQuizDetails, before
     * anything reads them.
     */
    private var marks = 0
    private var attempt = 0
    /**
     * At most one branch of checkQuizAttempt runs, but the final-fail branch sets both isExitApp
     * and isFailQuiz. If no branch matches, all three flags stay false and the button does
     * nothing.
     */
    private var isPassQuiz = false
    private var isFailQuiz = false
    private var quizMsg = ""
    private var btnTextTitle = ""
    private var quizTitle = ""
    private var quizResult = ""
    private var isExitApp = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quiz_result)
        // getQuizDetails has to run first, because getQuizResult reads marks, attempt and
        // quizResult to choose the outcome.
        getQuizDetails()
        getQuizResult()
    }

    /**
     * get quiz final score Result
     * */
    private fun getQuizResult() {
        // checkQuizAttempt fills quizTitle, quizMsg and btnTextTitle, so it must come before
        // initDefaultValues copies them into the views; in the other order the screen would show
        // empty strings.
        checkQuizAttempt()
        initDefaultValues()
        // Posted so the view is laid out and its width known when the stream starts.
        viewKonfetti.post {
            // The emitter spans x from 50 to width+50 and y from 50 to -50, and sends pieces in
            // every direction from 0 to 359 degrees at 300 per second for 5000 ms, each piece
            // living 5000 ms and fading out. It is built for every outcome, but on a fail the view
            // has already been set to GONE, so nothing is shown.
            viewKonfetti.build().addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
                .setDirection(0.0, 359.0).setSpeed(1f, 5f).setFadeOutEnabled(true)
                .setTimeToLive(5000L).addShapes(Shape.RECT, Shape.CIRCLE)
                .addSizes(Size(12)).setPosition(
                    50f,
                    viewKonfetti.width + 50f,
                    50f,
                    -50f
                )
                .streamFor(300, 5000L)
        }
        buttonClickListener()
    }

    /**
     * handle quiz result pass and fail action click
     * */
    private fun buttonClickListener() {
        btn_result.setOnClickListener {
            // Branches are tested in order, so a final fail, which has both isExitApp and
            // isFailQuiz set, ends the process instead of reopening the quiz.
            when {
                isExitApp -> {
                    Process.killProcess(Process.myPid())
                    System.exit(0)
                }
                isPassQuiz -> {
                    openConsultantTerms()
                }
                isFailQuiz -> {
                    // The current attempt count is passed to QuizActivity under the attempt-count
                    // key, and finish removes this screen so that back does not return to the old
                    // result.
                    startActivity(Intent(this, QuizActivity::class.java).apply {
                        putExtra(UtilVariables.spQuizAttemptQCountKey, attempt)
                    })
                    finish()
                }
            }
        }
    }

    /**
     * call user upgrade API
     *
     * */
    private fun callUserUpgradeAPI() {
        if (!UtilClasses.isNetworkAvailable(this)) {
            UtilClasses.showSnackbar(
                this,
                cl_quizResult,
                getString(R.string.noNetworkErrorMsg),
                getString(R.string.retryMsg),
                ::callUserUpgradeAPI
            )
            return
        }
        try {
            val token =
                "Bearer ${PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("TokenKey", getString(R.string.empty))}"
            val userDetails =
                PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(
                        "UserDetails",
                        getString(R.string.empty)
                    )
            val userObject = Gson().fromJson(userDetails, JsonObject::class.java)
            val shipping_address = userObject.get("shipping_address").asJsonObject
            val billing_address = userObject.get("billing_address").asJsonObject
            val json = JsonObject()
            json.addProperty("shipping_address", shipping_address.get("address").asString)
            json.addProperty("shipping_city", shipping_address.get("city").asString)
            json.addProperty("shipping_state", shipping_address.get("state").asString)
            json.addProperty("shipping_zip", shipping_address.get("zip").asString)
            json.addProperty("shipping_country", shipping_address.get("country").asString)
            json.addProperty("phone", shipping_address.get("phone").asString)
            json.addProperty("billing_address", billing_address.get("address").asString)
            json.addProperty("billing_city", billing_address.get("city").asString)
            json.addProperty("billing_state", billing_address.get("state").asString)
            json.addProperty("billing_zip", billing_address.get("zip").asString)
            json.addProperty("billing_country", billing_address.get("country").asString)
            json.addProperty("membership_level", "10")
            json.addProperty("user_role", "consultant_user")
            LoginAPICalls().getAPIService().userUpgrade(token, json)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { userUpgradeAPIResponse(it) },
                    {
                        Log.d("Upgrade fail", it.toString())
                        UtilClasses.showFailureAlertDialog(this, "Error!!", getString(R.string.internalErrorMsg))
                    }
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * handle user result response
     * */
    private fun userUpgradeAPIResponse(result: JsonObject) {
        try {
            if (result.has("success") && result.get("success").asJsonObject.size() > 0) {
                openConsultantTerms()
            } else {
                UtilClasses.showSnackbar(
                    this,
                    cl_quizResult,
                    "Failed to update result",
                    getString(R.string.retryMsg),
                    ::callUserUpgradeAPI
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * mark the user as upgraded and open the consultant terms screen
     * */
    private fun openConsultantTerms() {
        // apply writes the UserUpgrade flag asynchronously, so it may not be on disk yet when the
        // terms screen starts, though an in-memory read of the same preferences already sees it.
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit().putBoolean("UserUpgrade", true)
            .apply()
        startActivity(Intent(this, ConsultantTnCActivity::class.java))
        // finish removes the result screen, so the user cannot go back to it from the terms
        // screen.
        finish()
    }

    /**
     * set default value to quiz result screen UI components
     * */
    private fun initDefaultValues() {
        // Only copies the fields chosen in checkQuizAttempt into the views; the score line formats
        // marks into the score string resource.
        tv_resultTitle.text = quizTitle
        tv_result_score.text = getString(R.string.quizScoreText, marks)
        tv_result_msg.text = quizMsg
        btn_result.text = btnTextTitle
    }

    /**
     * check quiz user attempts
     * */
    private fun checkQuizAttempt() {
        when {

            // && binds tighter than ||, so this reads as marks >= 80 or a stored pass result.
            // Because this branch is tested first, a score of 80 or more passes even when the
            // stored result says fail.
            marks >= 80 || quizResult.isNotEmpty() && quizResult == getString(R.string.quizStatusPass) -> {
                quizTitle = getString(R.string.congratsText)
                quizMsg = getString(R.string.quizPassMsgText)
                btnTextTitle = getString(R.string.getStartedBtnText)
                viewKonfetti.visibility = View.VISIBLE
                tv_status.text = "PASS${UtilClasses().getEmojiByUnicode(0x1F60A)}"
                tv_status.setTextColor(ContextCompat.getColor(this, R.color.mavieGreen))
                isPassQuiz = true
            }
            // The label always names the next try as attempt + 1; for example, attempt 1 with a
            // fail result gives "Take 2 attempt".
            attempt < 3 && quizResult.isNotEmpty() && quizResult == getString(R.string.quizStatusFail) -> {
                quizTitle = getString(R.string.quizFailTitleText)
                quizMsg = getString(R.string.quizFailMsgText)
                btnTextTitle = "Take ${attempt + 1} attempt"
                viewKonfetti.visibility = View.GONE
                tv_status.text = "FAIL${UtilClasses().getEmojiByUnicode(0x1F614)}"
                tv_status.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light))
                isFailQuiz = true
            }

            // Only an attempt count of exactly 3 reaches this branch, which shows the support text
            // and the exit button and hides the score card. With a count above 3 and a fail
            // result, no branch matches.
            attempt == 3 && quizResult.isNotEmpty() && quizResult == getString(R.string.quizStatusFail) -> {
                tv_failSupport.visibility = View.VISIBLE
                quizTitle = getString(R.string.quizfinalfailTitle)
                quizMsg = getString(R.string.quizfinalfailMsgText)
                btnTextTitle = getString(R.string.exit)
                isExitApp = true
                viewKonfetti.visibility = View.GONE
                cvScore.visibility = View.GONE
                tv_status.text = "FAIL${UtilClasses().getEmojiByUnicode(0x1F614)}"
                tv_status.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light))
                isFailQuiz = true
            }
        }
    }

    /**
     * get quiz result
     * */
    private fun getQuizDetails() {
        val quizResultString =
            PreferenceManager.getDefaultSharedPreferences(this).getString("QuizDetails", "")
        if (quizResultString != null) {
            val quizMarks =
                PreferenceManager.getDefaultSharedPreferences(this)
                    .getInt(UtilVariables.spQuizObtainedMarksKey, 0)
            // The stored JSON is parsed into QuizList, whose result and attempt values feed
            // checkQuizAttempt.
            val quizDetails = Gson().fromJson(quizResultString, QuizList::class.java)
            quizResult = quizDetails.result
            attempt = quizDetails.attempt
            marks = quizMarks
        }
    }
}
