/*
 * Checks three UtilClasses helpers under Robolectric: dates turned into a two-digit day and an
 * English short month whatever the default locale, the shape setButtonRoundedGradient gives a
 * button, and the user id read from the UserDetails JSON in the default shared preferences.
 */
package com.obrinia.rules

import android.graphics.drawable.GradientDrawable
import android.preference.PreferenceManager
import android.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatButton
import com.obrinia.R
import com.obrinia.utils.UtilClasses
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.ParseException
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class UtilDateAndUserTest {

    @Test
    fun datesShowDayAndEnglishMonth() {
        val saved = Locale.getDefault()
        // A French default locale would make any formatter that follows the default print a French
        // month name, so "Mar" here shows the month does not follow the default.
        Locale.setDefault(Locale.FRANCE)
        try {
            assertEquals("05 Mar", UtilClasses.convertDateToFormat("2024-03-05"))
            // Transactions carry a time after the date; it is ignored.
            assertEquals("01 Jun", UtilClasses.convertDateToFormat("2024-06-01 10:00:00"))
        } finally {
            // This is restored in finally so that a failed assertion cannot leave later tests in
            // the same JVM running in French.
            Locale.setDefault(saved)
        }
        assertThrows(ParseException::class.java) { UtilClasses.convertDateToFormat("05/03/2024") }
    }

    @Test
    fun roundedButtonBackgroundIsARoundedRectangle() {
        val context = RuntimeEnvironment.getApplication()
        val button = AppCompatButton(ContextThemeWrapper(context, R.style.AppTheme))
        UtilClasses().setButtonRoundedGradient(context, button)
        val shape = button.background as GradientDrawable
        assertEquals(GradientDrawable.RECTANGLE, shape.shape)
        assertEquals(20f, shape.cornerRadius)
    }

    @Test
    fun storedUserIdIsTheInternalId() {
        val context = RuntimeEnvironment.getApplication()
        // With nothing stored, the id is null and getUserId turns that into 0.
        assertNull(UtilClasses.getUserIdFromSharedPreference(context))
        assertEquals(0, UtilClasses.getUserId(context))
        // commit writes at once, so the reads below see the entry. The JSON holds both id 3 and
        // uid 10000003, and the asserts show that the internal id is returned.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("UserDetails", "{\"id\":3,\"uid\":\"10000003\",\"first_name\":\"Priya\"}").commit()
        assertEquals(3, UtilClasses.getUserIdFromSharedPreference(context))
        assertEquals(3, UtilClasses.getUserId(context))
    }
}
