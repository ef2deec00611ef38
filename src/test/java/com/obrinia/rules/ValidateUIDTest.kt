/*
 * Drives ValidateUIDActivity through its UID field: each submit types the text, fires the keyboard
 * Done action and returns the error then shown on the field's layout. Input refused on the device
 * must show an error while the spinner stays hidden and no UserId is stored. A ten-digit UID the
 * server does not know must show the server's message and the cross icon, keep the login button
 * hidden and store nothing.
 */
package com.obrinia.rules

import android.view.View
import android.view.inputmethod.EditorInfo
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.obrinia.AppTest
import com.obrinia.R
import com.obrinia.activities.ValidateUIDActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValidateUIDTest : AppTest() {

    @Test
    fun uidIsCheckedBeforeTheServerAndTheServerMessageShows() {
        val screen = Robolectric.buildActivity(ValidateUIDActivity::class.java).setup().get()
        val field = screen.findViewById<TextInputEditText>(R.id.et_email)
        val layout = screen.findViewById<TextInputLayout>(R.id.input_email)
        val spinner = screen.findViewById<View>(R.id.progressBLogin)
        fun submit(uid: String): CharSequence? {
            field.setText(uid)
            field.onEditorAction(EditorInfo.IME_ACTION_DONE)
            waitUntil { true }
            return layout.error
        }

        // Empty, too short and too long input stop here with the field error.
        for (bad in listOf("", "1234567", "12345678901")) {
            // The bad input is the assertion message, so a failure names it. Lengths 0, 7 and 11
            // are all refused, while ten digits pass further down.
            assertEquals(bad, screen.getString(R.string.emptyEmailErrorMsg), submit(bad))
            assertEquals(View.GONE, spinner.visibility)
        }
        // The literal text "[0-9]+" passes the first check and is then refused by inputEditTextNumber.
        assertEquals(screen.getString(R.string.editTextNumberErrorMsg), submit("[0-9]+"))
        assertNull(prefs().getString("UserId", null))

        // Ten digits pass and go to validate-uid, which does not know them.
        submit("1234567890")
        // Waits for the cross icon before reading the error, since the server's message only
        // appears once the validate-uid reply is handled.
        waitUntil { screen.findViewById<View>(R.id.iv_cross).visibility == View.VISIBLE }
        assertEquals("This UID is not registered", layout.error)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.btn_login).visibility)
        assertEquals(View.GONE, spinner.visibility)
        assertNull(prefs().getString("UserId", null))
    }
}
