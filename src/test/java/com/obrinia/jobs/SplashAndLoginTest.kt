/*
 * Checks where the launch screen leads: to login when the login flag is absent, and to merchant
 * listing once it is stored as true. It also checks that nothing starts while the splash is
 * stopped and that the start happens after the splash returns to the foreground.
 */
package com.obrinia.jobs

import com.obrinia.AppTest
import com.obrinia.activities.LaunchScreen
import com.obrinia.activities.LoginActivity
import com.obrinia.activities.MerchantListingActivity
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashAndLoginTest : AppTest() {

    @Test
    fun splashOpensLoginOrListing() {
        val splash = Robolectric.buildActivity(LaunchScreen::class.java).setup().get()
        waitUntil { splash.isFinishing }
        assertEquals(LoginActivity::class.java.name, nextStarted(splash)!!.component!!.className)

        prefs().edit().putBoolean("login", true).commit()
        val again = Robolectric.buildActivity(LaunchScreen::class.java).setup().get()
        waitUntil { again.isFinishing }
        assertEquals(MerchantListingActivity::class.java.name, nextStarted(again)!!.component!!.className)
    }

    @Test
    fun leavingSplashOpensNothingUntilReturn() {
        val controller = Robolectric.buildActivity(LaunchScreen::class.java).setup()
        val splash = controller.get()
        controller.pause().stop()
        // Real time passes while the splash is stopped, then queued main-looper work runs, and no
        // activity may have been started.
        Thread.sleep(3500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(nextStarted(splash))

        // Back in the foreground, the splash must still finish and open login.
        controller.restart().start().resume()
        waitUntil { splash.isFinishing }
        assertEquals(LoginActivity::class.java.name, nextStarted(splash)!!.component!!.className)
    }
}
