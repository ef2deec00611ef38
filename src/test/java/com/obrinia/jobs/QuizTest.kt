/*
 * Tests login routing by role and the quiz flow: the start screen, answering every question, the
 * result screen's pass, retry and final states, and the terms followed by the signature. Helpers
 * chain activities by taking the intent each one started and building the next from it, so a test
 * walks RouteActivity, StartQuizActivity, QuizActivity and QuizResultActivity in that order.
 * Answers are chosen from the backend's question list, which tests shorten or reset to control the
 * score and attempt count.
 */
package com.obrinia.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.kyanogen.signatureview.SignatureView
import com.obrinia.AppTest
import com.obrinia.R
import com.obrinia.activities.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class QuizTest : AppTest() {

    /**
     * Builds an activity and runs it through setup; a null intent gives the default launch intent.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Waits for the activity to start [cls] and returns the Intent; permission requests are skipped. */
    private fun started(activity: Activity, cls: Class<*>): Intent {
        var next: Intent? = null
        // Each poll keeps the first intent that names a component and replaces one without a
        // component with the next started intent.
        waitUntil { if (next?.component == null) next = nextStarted(activity); next?.component != null }
        // Fails if the first intent with a component is for another class.
        assertEquals(cls.name, next!!.component!!.className)
        return next!!
    }

    /** Runs RouteActivity for [uid] through StartQuizActivity into QuizActivity. */
    private fun quizFor(uid: String): QuizActivity {
        loginAs(uid)
        val start = open(StartQuizActivity::class.java, started(open(RouteActivity::class.java), StartQuizActivity::class.java))
        start.findViewById<Button>(R.id.btnStartQuiz).performClick()
        return open(QuizActivity::class.java, started(start, QuizActivity::class.java))
    }

    /** Answers every question, the first [wrong] ones wrongly, and returns the QuizResultActivity intent. */
    private fun answer(quiz: QuizActivity, wrong: Int): Intent {
        val list = quiz.findViewById<ListView>(R.id.lv_ansList)
        backend.questions.forEachIndexed { i, q ->
            shadowOf(list).populateItems()
            // A wrong pick is the first option index not in the correct set; a right answer clicks
            // every correct index, so questions with several answers are covered.
            val picks = if (i < wrong) listOf(q.options.indices.first { it !in q.answers }) else q.answers
            // Rows were populated just before, so getChildAt returns a view for each picked
            // position.
            picks.forEach { list.performItemClick(list.getChildAt(it), it, it.toLong()) }
            quiz.findViewById<Button>(R.id.btn_next).performClick()
        }
        // After the last question the quiz must start the result screen.
        return started(quiz, QuizResultActivity::class.java)
    }

    @Test
    fun routeAfterLogin() {
        // Users 10000001 and 10000003 (once DigitalSignature is set) are routed to merchant
        // listing and 10000002 to the quiz, while 10000005 gets the invalid role alert.
        loginAs("10000001")
        started(open(RouteActivity::class.java), MerchantListingActivity::class.java)
        // Routing stores the user details, and these include the seeded name.
        assertTrue(prefs().getString("UserDetails", "")!!.contains("Nora"))

        loginAs("10000002")
        started(open(RouteActivity::class.java), StartQuizActivity::class.java)

        loginAs("10000003")
        prefs().edit().putBoolean("DigitalSignature", true).commit()
        started(open(RouteActivity::class.java), MerchantListingActivity::class.java)

        loginAs("10000005")
        open(RouteActivity::class.java)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(quizString(R.string.invalidRoleErrorMsg), dialog.findViewById<TextView>(R.id.failAlertMsg).text.toString())
    }

    @Test
    fun quizSendsAnswersAndOpensResult() {
        loginAs("10000002")
        val start = open(StartQuizActivity::class.java, started(open(RouteActivity::class.java), StartQuizActivity::class.java))
        // A user who has not taken the quiz sees three attempts left.
        assertEquals("Attempts left: 3", start.findViewById<TextView>(R.id.tv_attempt).text.toString())
        start.findViewById<Button>(R.id.btnStartQuiz).performClick()
        answer(open(QuizActivity::class.java, started(start, QuizActivity::class.java)), 0)
        val user = backend.users.first { it.uid == "10000002" }
        // One submission counts as one attempt, and all-correct answers record Pass.
        assertEquals(1, user.quizAttempts)
        assertEquals("Pass", user.quizResult)
    }

    @Test
    fun quizOfTenQuestionsScoresAgainstTen() {
        // Questions 10 to 19 are dropped, leaving ten; three wrong gives 7 of 10, shown as 70%,
        // and the screen offers attempt 2.
        backend.questions.subList(10, 20).clear()
        val result = open(QuizResultActivity::class.java, answer(quizFor("10000002"), 3))
        assertEquals("Your score: 70%", result.findViewById<TextView>(R.id.tv_result_score).text.toString())
        assertEquals("Take 2 attempt", result.findViewById<Button>(R.id.btn_result).text.toString())
    }

    @Test
    fun quizResultPassFailAndFinal() {
        // Two wrong of twenty is 18 of 20, or 90%, which passes and leads to the consultant terms.
        val pass = open(QuizResultActivity::class.java, answer(quizFor("10000002"), 2))
        assertEquals("Your score: 90%", pass.findViewById<TextView>(R.id.tv_result_score).text.toString())
        pass.findViewById<Button>(R.id.btn_result).performClick()
        started(pass, ConsultantTnCActivity::class.java)

        // The user's attempts and result are reset in the backend so that the next run starts as a
        // first attempt.
        backend.users.first { it.uid == "10000002" }.apply { quizAttempts = 0; quizResult = "" }
        // Five wrong of twenty is 75%, which fails here and offers attempt 2; pressing it restarts
        // the quiz.
        val fail = open(QuizResultActivity::class.java, answer(quizFor("10000002"), 5))
        val button = fail.findViewById<Button>(R.id.btn_result)
        assertEquals("Take 2 attempt", button.text.toString())
        button.performClick()
        started(fail, QuizActivity::class.java)

        // User 10000006 answering all twenty wrongly gets the exit label instead of another
        // attempt.
        val last = open(QuizResultActivity::class.java, answer(quizFor("10000006"), 20))
        assertEquals(quizString(R.string.exit), last.findViewById<Button>(R.id.btn_result).text.toString())
    }

    @Test
    fun retakeSendsAttemptCount() {
        val fail = open(QuizResultActivity::class.java, answer(quizFor("10000002"), 5))
        fail.findViewById<Button>(R.id.btn_result).performClick()
        // Logs are cleared so that only the retake's request is searched.
        ShadowLog.clear()
        answer(open(QuizActivity::class.java, started(fail, QuizActivity::class.java)), 0)
        // The retake's request body must carry attempt_count 1.
        assertTrue(ShadowLog.getLogsForTag("OkHttp").any { it.msg.contains("\"attempt_count\":1,") })
    }

    @Test
    fun termsThenSignature() {
        loginAs("10000002")
        prefs().edit().putBoolean("isFromLogin", true).commit()
        val terms = open(ConsultantTnCActivity::class.java)
        terms.findViewById<Button>(R.id.btn_agree).performClick()
        // Permissions are granted after agreeing and before the signature activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val sign = open(DigitalSignatureActivity::class.java, started(terms, DigitalSignatureActivity::class.java))
        val pad = sign.findViewById<SignatureView>(R.id.signature_view)
        drawStroke(pad)
        sign.findViewById<Button>(R.id.btn_submit).performClick()
        // Once the success alert is up, the backend must hold a signature, and moving on to
        // merchant listing must leave DigitalSignature stored as true.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.successAlertTitle) != null }
        assertTrue(backend.users.first { it.uid == "10000002" }.signature != null)
        started(sign, MerchantListingActivity::class.java)
        assertTrue(prefs().getBoolean("DigitalSignature", false))
    }

    /**
     * Reads application strings for the role error and exit labels.
     */
    private fun quizString(id: Int) = RuntimeEnvironment.getApplication().getString(id)
}
