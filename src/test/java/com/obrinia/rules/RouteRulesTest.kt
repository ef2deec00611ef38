/*
 * Checks where RouteActivity sends a logged-in user and how it reports refused calls. route()
 * starts RouteActivity and waits for the activity it launches. dialogMessage() starts a fresh
 * RouteActivity and waits for a dialog that is new since the call began. Each dialog is dismissed
 * before returning, so calls can follow one another.
 */
package com.obrinia.rules

import android.content.Intent
import android.widget.TextView
import com.obrinia.AppTest
import com.obrinia.activities.MerchantListingActivity
import com.obrinia.activities.QuizResultActivity
import com.obrinia.activities.RouteActivity
import com.obrinia.activities.StartQuizActivity
import com.obrinia.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RouteRulesTest : AppTest() {

    /**
     * Polls until RouteActivity starts its next activity and returns that intent.
     */
    private fun route(): Intent {
        val route = Robolectric.buildActivity(RouteActivity::class.java).setup().get()
        var next: Intent? = null
        waitUntil { next = nextStarted(route); next != null }
        return next!!
    }

    private fun dialogMessage(): String {
        // The last call's dialog stays the latest until this call's answer shows its own.
        val before = ShadowDialog.getLatestDialog()
        // A fresh RouteActivity repeats the calls whose error is being read.
        Robolectric.buildActivity(RouteActivity::class.java).setup()
        var text = ""
        waitUntil {
            val latest = ShadowDialog.getLatestDialog()
            // Reading an empty string while the latest dialog is the old one keeps the wait going.
            text = if (latest === before) "" else latest?.findViewById<TextView>(android.R.id.message)?.text?.toString() ?: ""
            text.isNotEmpty()
        }
        ShadowDialog.getLatestDialog().dismiss()
        return text
    }

    @Test
    fun routesByRoleAndQuizResult() {
        val ada = backend.users.first { it.uid == "10000006" }
        // Giving user 10000006 the role "LBC" sends them to the quiz start screen, with one
        // attempt left under the seeded data.
        ada.role = "LBC"
        loginAs("10000006")
        val retake = route()
        assertEquals(StartQuizActivity::class.java.name, retake.component!!.className)
        val start = Robolectric.buildActivity(StartQuizActivity::class.java, retake).setup().get()
        assertEquals("Attempts left: 1", start.findViewById<TextView>(R.id.tv_attempt).text.toString())

        // With 3 attempts used, the route goes to the result screen instead.
        ada.quizAttempts = 3
        assertEquals(QuizResultActivity::class.java.name, route().component!!.className)

        loginAs("10000003")
        // User 10000003 goes to merchant listing. The route also sets the login flag and saves
        // quiz details showing a Pass.
        assertEquals(MerchantListingActivity::class.java.name, route().component!!.className)
        assertTrue(prefs().getBoolean("login", false))
        assertTrue(prefs().getString("QuizDetails", "")!!.contains("\"result\":\"Pass\""))
    }

    @Test
    fun refusedCallsShowTheError() {
        loginAs("10000002")
        // Without an access token the backend's own message is shown. Once the bearer tokens are
        // cleared as well, the message carries the HTTP 401 code.
        backend.accessTokens.clear()
        assertEquals("Invalid token", dialogMessage())
        backend.bearerTokens.clear()
        assertTrue(dialogMessage().contains("401"))
    }
}
