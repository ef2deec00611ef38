package com.obrinia.rules

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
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
import org.robolectric.annotation.GraphicsMode
import java.text.ParseException
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class UtilDateAndUserTest {

    @Test
    fun datesShowDayAndEnglishMonth() {
        val saved = Locale.getDefault()
        Locale.setDefault(Locale.FRANCE)
        try {
            assertEquals("05 Mar", UtilClasses.convertDateToFormat("2024-03-05"))
            // Transactions carry a time after the date; it is ignored.
            assertEquals("01 Jun", UtilClasses.convertDateToFormat("2024-06-01 10:00:00"))
        } finally {
            Locale.setDefault(saved)
        }
        assertThrows(ParseException::class.java) { UtilClasses.convertDateToFormat("05/03/2024") }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun roundedButtonBackgroundOutlinesTheButton() {
        val context = RuntimeEnvironment.getApplication()
        val button = AppCompatButton(ContextThemeWrapper(context, R.style.AppTheme))
        UtilClasses().getButtonRoundedGradient(context, button)
        val bitmap = Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888)
        button.background.setBounds(0, 0, 200, 80)
        button.background.draw(Canvas(bitmap))
        // The green outline runs along the edges; the corners are rounded off.
        assertEquals(Color.GREEN, bitmap.getPixel(100, 0))
        assertEquals(Color.GREEN, bitmap.getPixel(0, 40))
        assertEquals(0, bitmap.getPixel(0, 0))
    }

    @Test
    fun storedUserIdIsTheInternalId() {
        val context = RuntimeEnvironment.getApplication()
        assertNull(UtilClasses.getUserIdFromSharedPreference(context))
        assertEquals(0, UtilClasses.getUserId(context))
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("UserDetails", "{\"id\":3,\"uid\":\"10000003\",\"first_name\":\"Priya\"}").commit()
        assertEquals(3, UtilClasses.getUserIdFromSharedPreference(context))
        assertEquals(3, UtilClasses.getUserId(context))
    }
}
