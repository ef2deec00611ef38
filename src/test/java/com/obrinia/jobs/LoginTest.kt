/*
 * Walks the sign-in flow under Robolectric: the intro button, the UID check that leads to password
 * login or password setup, password login with its stored tokens, forgot password, and setting a
 * password from an access code. Most tests run against AppTest's fake backend and read its maps of
 * users, tokens and codes to prove what the app sent. Two tests point the app at a local server
 * that answers 503 with no body, to check that the screens fall back to the generic internal error
 * message. Screens pass the uid along through shared preferences and UtilVariables.userId.
 */
package com.obrinia.jobs

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.sun.net.httpserver.HttpServer
import com.obrinia.AppTest
import com.obrinia.R
import com.obrinia.activities.LoginActivity
import com.obrinia.activities.LoginWithPasswordActivity
import com.obrinia.activities.RouteActivity
import com.obrinia.activities.SetPasswordActivity
import com.obrinia.activities.ValidateUIDActivity
import com.obrinia.utils.UtilVariables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {

    /** Points the app at a server that answers every request 503 with an empty body, as a gateway may. */
    private fun emptyErrorServer(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        start()
        System.setProperty("obrinia.apiUrl", "http://127.0.0.1:${address.port}/api/")
    }

    @Test
    fun introShowsLoginButtonThatOpensUidScreen() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val button = login.findViewById<Button>(R.id.btnLogin)
        waitUntil { button.visibility == View.VISIBLE }
        val params = button.layoutParams as ConstraintLayout.LayoutParams
        // The login button is pinned to the bottom of its parent ConstraintLayout.
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, params.bottomToBottom)
        button.performClick()
        assertEquals(ValidateUIDActivity::class.java.name, nextStarted(login)!!.component!!.className)
    }

    @Test
    fun knownUidLeadsToPasswordLoginOrPasswordSetup() {
        // The first uid already has a password and goes to password login; the second goes to
        // password setup.
        for ((uid, next) in listOf("10000001" to LoginWithPasswordActivity::class.java, "10000004" to SetPasswordActivity::class.java)) {
            val screen = Robolectric.buildActivity(ValidateUIDActivity::class.java).setup().get()
            val field = screen.findViewById<TextInputEditText>(R.id.et_email)
            field.setText(uid)
            // The keyboard's DONE action starts the check, and the login button shows only once
            // the check succeeds.
            field.onEditorAction(EditorInfo.IME_ACTION_DONE)
            val button = screen.findViewById<Button>(R.id.btn_login)
            waitUntil { button.visibility == View.VISIBLE }
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.iv_right).visibility)
            // The checked uid is saved as UserId in preferences.
            assertEquals(uid, prefs().getString("UserId", null))
            button.performClick()
            assertEquals(next.name, nextStarted(screen)!!.component!!.className)
        }
    }

    @Test
    fun uidCheckShowsGenericErrorWhenErrorBodyIsEmpty() {
        // The empty 503 reply leaves no error body to read, so the screen must show
        // internalErrorMsg and the cross icon.
        val server = emptyErrorServer()
        val screen = Robolectric.buildActivity(ValidateUIDActivity::class.java).setup().get()
        val field = screen.findViewById<TextInputEditText>(R.id.et_email)
        field.setText("10000001")
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        val layout = screen.findViewById<TextInputLayout>(R.id.input_email)
        waitUntil { layout.error != null }
        // Stopped only after the error shows, so the request had already been answered.
        server.stop(0)
        assertEquals(screen.getString(R.string.internalErrorMsg), layout.error)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.iv_cross).visibility)
    }

    @Test
    fun passwordLoginStoresTokensOrShowsError() {
        // The password screen fills its code field from UtilVariables.userId.
        UtilVariables.userId = "10000001"
        val screen = Robolectric.buildActivity(LoginWithPasswordActivity::class.java).setup().get()
        assertEquals("10000001", screen.findViewById<TextView>(R.id.et_code).text.toString())
        val password = screen.findViewById<TextInputEditText>(R.id.et_password)
        val layout = screen.findViewById<TextInputLayout>(R.id.input_password)
        password.setText("Wrong@123")
        screen.findViewById<Button>(R.id.btn_login).performClick()
        waitUntil { layout.error != null }
        assertEquals(screen.getString(R.string.invalid_password), layout.error)
        // A failed login must store no token.
        assertNull(prefs().getString("TokenKey", null))

        password.setText("Secret@123")
        screen.findViewById<Button>(R.id.btn_login).performClick()
        waitUntil { screen.isFinishing }
        assertEquals(RouteActivity::class.java.name, nextStarted(screen)!!.component!!.className)
        // Both stored tokens must be keys the backend issued, so made-up values would fail these
        // checks.
        assertNotNull(backend.bearerTokens[prefs().getString("TokenKey", null)])
        assertNotNull(backend.accessTokens[prefs().getString("AccessToken", null)])
        // The default of true means this passes only if false was actually stored.
        assertFalse(prefs().getBoolean("UserIsConsultant", true))
    }

    @Test
    fun forgotPasswordIssuesCodeAndOpensSetPassword() {
        // A fresh screen per call; the code request is answered later, so the next started intent
        // is polled until one appears, and the backend must then hold an access code for uid.
        fun forgot(uid: String) {
            val screen = Robolectric.buildActivity(LoginWithPasswordActivity::class.java).setup().get()
            screen.findViewById<View>(R.id.tv_forgot_password).performClick()
            var next: android.content.Intent? = null
            waitUntil { next = nextStarted(screen); next != null }
            assertEquals(SetPasswordActivity::class.java.name, next!!.component!!.className)
            assertNotNull(backend.accessCodes[uid])
        }
        // With no stored UserId, the uid the screen logs in with is used.
        UtilVariables.userId = "10000004"
        forgot("10000004")
        // Once UserId is stored it wins over UtilVariables.userId, which still holds the other
        // uid.
        prefs().edit().putString("UserId", "10000003").commit()
        forgot("10000003")
    }

    @Test
    fun setPasswordChecksAccessCode() {
        // The access code is planted in the backend directly; a wrong code puts invalidAccessCode
        // on the confirm field, and the right one saves the new password.
        backend.accessCodes["10000004"] = "24681357"
        val screen = Robolectric.buildActivity(SetPasswordActivity::class.java).setup().get()
        val code = screen.findViewById<TextInputEditText>(R.id.et_code)
        val confirm = screen.findViewById<TextInputLayout>(R.id.input_cpassword)
        code.setText("11112222")
        screen.findViewById<TextInputEditText>(R.id.et_password).setText("New@pass1")
        screen.findViewById<TextInputEditText>(R.id.et_cpassword).setText("New@pass1")
        screen.findViewById<Button>(R.id.btn_submit).performClick()
        waitUntil { confirm.error != null }
        assertEquals(screen.getString(R.string.invalidAccessCode), confirm.error)

        code.setText("24681357")
        screen.findViewById<Button>(R.id.btn_submit).performClick()
        waitUntil { screen.isFinishing }
        assertEquals(LoginWithPasswordActivity::class.java.name, nextStarted(screen)!!.component!!.className)
        assertEquals("Password saved, please log in", ShadowToast.getTextOfLatestToast())
        assertEquals("New@pass1", backend.users.first { it.uid == "10000004" }.password)
    }

    @Test
    fun setPasswordShowsGenericErrorWhenErrorBodyIsEmpty() {
        // The same empty 503 reply must make the submit error fall back to internalErrorMsg.
        val server = emptyErrorServer()
        val screen = Robolectric.buildActivity(SetPasswordActivity::class.java).setup().get()
        val confirm = screen.findViewById<TextInputLayout>(R.id.input_cpassword)
        screen.findViewById<TextInputEditText>(R.id.et_code).setText("24681357")
        screen.findViewById<TextInputEditText>(R.id.et_password).setText("New@pass1")
        screen.findViewById<TextInputEditText>(R.id.et_cpassword).setText("New@pass1")
        screen.findViewById<Button>(R.id.btn_submit).performClick()
        waitUntil { confirm.error != null }
        server.stop(0)
        assertEquals(screen.getString(R.string.internalErrorMsg), confirm.error)
    }
}
