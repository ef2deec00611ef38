/*
 * Walks QuizActivity through answer clicks and checks how marks are counted and where each result
 * leads. quiz() logs in, fetches the quiz list from the API and stores it under "QuizDetails"
 * before the activity starts. answer() clicks list positions and then Next, so the order of calls
 * follows the question order. result() builds QuizResultActivity from a hand-written QuizDetails
 * JSON and stored marks to test its pass, retry and final-fail branches.
 */
package com.obrinia.rules

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.google.gson.Gson
import com.obrinia.AppTest
import com.obrinia.R
import com.obrinia.activities.ConsultantTnCActivity
import com.obrinia.activities.QuizActivity
import com.obrinia.activities.QuizResultActivity
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.backend.Seed
import com.obrinia.utils.UtilVariables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QuizRulesTest : AppTest() {

    /**
     * blockingFirst waits for the list before it is saved, so QuizActivity finds it in the
     * preferences during setup.
     */
    private fun quiz(): QuizActivity {
        loginAs("10000002")
        val list = OtherAPICalls().getAPIService().getQuizList(prefs().getString("AccessToken", "")!!, 10000002).blockingFirst()
        prefs().edit().putString("QuizDetails", Gson().toJson(list)).commit()
        return Robolectric.buildActivity(QuizActivity::class.java).setup().get()
    }

    /**
     * Polls until an activity start appears. The elvis operator keeps the first intent found and
     * does not overwrite it on later polls.
     */
    private fun started(activity: Activity): Intent {
        var next: Intent? = null
        waitUntil { next = next ?: nextStarted(activity); next != null }
        return next!!
    }

    /** Clicks [picks] on the current question, then the next button. */
    private fun QuizActivity.answer(vararg picks: Int) {
        val list = findViewById<ListView>(R.id.lv_ansList)
        // Populates the ListView so getChildAt returns real rows to click.
        shadowOf(list).populateItems()
        // Each click uses the position as both the index and the id, so repeated picks can toggle
        // a choice.
        picks.forEach { list.performItemClick(list.getChildAt(it), it, it.toLong()) }
        findViewById<Button>(R.id.btn_next).performClick()
    }

    private fun QuizActivity.question() = findViewById<TextView>(R.id.tv_question).text.toString()

    @Test
    fun marksCountOnlyExactSelections() {
        val quiz = quiz()
        // Pressing Next with nothing picked shows a toast and stays on the same question.
        quiz.answer()
        assertEquals("Please select atleast one answer", ShadowToast.getTextOfLatestToast())
        assertTrue(quiz.question().startsWith("Q1."))
        quiz.answer(1, 0)                // single: the last pick replaces the first, right
        quiz.answer(3, 2, 1, 0, 2)       // multiple, any order: 2 picked and dropped again, right
        // Clearing the pick leaves nothing selected, so this Next press is refused and the quiz
        // stays on Q3.
        quiz.answer(0, 0)                // single: a second click clears the pick
        assertTrue(quiz.question().startsWith("Q3."))
        quiz.answer(0)
        quiz.answer(1)                   // wrong
        quiz.answer(0, 1)                // multiple, one missing: wrong
        quiz.answer(0)                   // wrong
        quiz.answer(0)
        quiz.answer(0, 1, 2, 3)          // multiple, one extra: wrong
        // Q1 to Q8 are done, with Q4, Q5, Q6 and Q8 wrong. The remaining seeded questions get
        // their correct indices.
        Seed.questions().drop(8).forEach { quiz.answer(*it.answers.toIntArray()) }
        assertEquals(QuizResultActivity::class.java.name, started(quiz).component!!.className)
        // The score is both kept in the preferences and sent to the backend, which records it as a
        // Pass.
        assertEquals(80, prefs().getInt(UtilVariables.spQuizObtainedMarksKey, 0))
        val user = backend.users.first { it.uid == "10000002" }
        assertEquals(80, user.quizMarks)
        assertEquals("Pass", user.quizResult)
    }

    @Test
    fun refusedAnswersStayOnQuiz() {
        val quiz = quiz()
        // With no valid access token, the backend refuses the submission. The quiz shows "Fail
        // Quiz" and starts no activity.
        backend.accessTokens.clear()
        Seed.questions().forEach { quiz.answer(*it.answers.toIntArray()) }
        waitUntil { ShadowToast.getTextOfLatestToast() == "Fail Quiz" }
        assertNull(nextStarted(quiz))
    }

    /**
     * Writes marks and a QuizDetails JSON with an empty question list, so only attempt and result
     * drive the screen.
     */
    private fun result(attempt: Int, result: String, marks: Int): QuizResultActivity {
        prefs().edit().putInt(UtilVariables.spQuizObtainedMarksKey, marks).putString("QuizDetails",
            """{"success":true,"error_msg":"","question_list":[],"attempt":$attempt,"result":"$result"}""").commit()
        return Robolectric.buildActivity(QuizResultActivity::class.java).setup().get()
    }

    @Test
    fun resultBranches() {
        // A pass goes to ConsultantTnCActivity and sets the UserUpgrade flag.
        val pass = result(1, "Pass", 0)
        assertEquals("Congratulations!", pass.findViewById<TextView>(R.id.tv_resultTitle).text.toString())
        pass.findViewById<Button>(R.id.btn_result).performClick()
        assertEquals(ConsultantTnCActivity::class.java.name, started(pass).component!!.className)
        assertTrue(prefs().getBoolean("UserUpgrade", false))

        // Failing the second attempt offers a third try. The retry intent carries the current
        // attempt count, 2.
        val fail = result(2, "Fail", 75)
        assertTrue(fail.findViewById<TextView>(R.id.tv_status).text.startsWith("FAIL"))
        fail.findViewById<Button>(R.id.btn_result).apply { assertEquals("Take 3 attempt", text.toString()) }.performClick()
        val retry = started(fail)
        assertEquals(QuizActivity::class.java.name, retry.component!!.className)
        assertEquals(2, retry.getIntExtra(UtilVariables.spQuizAttemptQCountKey, 0))

        // Failing the third attempt shows "Sorry!", hides the score card and shows the support
        // text.
        val last = result(3, "Fail", 60)
        assertEquals("Sorry!", last.findViewById<TextView>(R.id.tv_resultTitle).text.toString())
        assertEquals(View.GONE, last.findViewById<View>(R.id.cvScore).visibility)
        assertEquals(View.VISIBLE, last.findViewById<View>(R.id.tv_failSupport).visibility)
    }
}
