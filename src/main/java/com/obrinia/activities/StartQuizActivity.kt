/*
 * Shows how many quiz attempts remain and opens the quiz when Start is pressed. The count comes
 * from quiz details stored as JSON in the default shared preferences and parsed with Gson into
 * QuizList.
 */
package com.obrinia.activities

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.obrinia.R
import com.obrinia.dataClasses.QuizList
import kotlinx.android.synthetic.main.activity_start_quiz.*

class StartQuizActivity : AppCompatActivity(), View.OnClickListener {

    /*-------------------------------- Initialize Views -------------------------------*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_start_quiz)

        /* Init view and listener */
        initViewNListener()
    }

    /*------ function for initializing views ------*/
    private fun initViewNListener() {

        val attemptCount = getRemainingAttempts()
        // The remaining count is put into the attemptMsg format string.
        tv_attempt.text = getString(R.string.attemptMsg, attemptCount)
        btnStartQuiz.setOnClickListener(this)
        iv_backImage.setOnClickListener(this)
    }

    /*------ function for click listener ------*/
    override fun onClick(p0: View?) {
        when (p0?.id) {
            /* Redirect to quiz screen */
            R.id.btnStartQuiz -> {
                callQuizActivity()
            }
            /* Go to back */
            R.id.iv_backImage -> onBackPressed()
        }
    }

    /*------ function for redirecting to quiz screen ------*/
    private fun callQuizActivity() {
        startActivity(Intent(this@StartQuizActivity, QuizActivity::class.java))
        // Finishing means leaving the quiz does not return to this start screen.
        finish()
    }

    /* Remaining attempts derived from the stored quiz details */
    private fun getRemainingAttempts(): Int {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Reads the quiz details that are kept as JSON under the "QuizDetails" key.
        val json: String? = sharedPrefs.getString("QuizDetails", "")
        val quizDetailObj: QuizList = Gson().fromJson(json, QuizList::class.java)
        // Turns attempts used into attempts left out of three. For example, attempt 1 gives 2 and
        // attempt 2 gives 1. Any value other than 0, 1 or 2, including negative ones, gives 0.
        return when (quizDetailObj.attempt) {
            0 -> 3
            1 -> 2
            2 -> 1
            else -> 0
        }
    }

}
