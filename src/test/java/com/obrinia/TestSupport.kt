/*
 * Shared scaffolding for the Robolectric tests. hostAsDevice runs first in each setup, before any
 * API client is built. AppTest gives each test a fresh backend replacement that is stopped
 * afterwards. It also offers helpers to poll the main looper, simulate a finger stroke, read the
 * next started Intent and log in over real HTTP.
 */
package com.obrinia

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.preference.PreferenceManager
import com.google.gson.JsonObject
import com.obrinia.apiCall.LoginAPICalls
import com.obrinia.backend.FakeBackend
import com.obrinia.backend.Seed
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Retrofit (and OkHttp) take the Android platform, answering on the main looper as on a device, only on Dalvik. */
fun hostAsDevice() {
    // Only the VM name is changed; everything else still runs on the host JVM.
    System.setProperty("java.vm.name", "Dalvik")
}

/** Starts a fresh backend replacement for each test and points the app at it. */
abstract class AppTest {

    lateinit var backend: FakeBackend

    @Before
    fun startBackend() {
        hostAsDevice()
        backend = FakeBackend().start().setSystemProperties()
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    fun prefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /** Idles the main looper until [done] holds; Rx and Retrofit answer on other threads first. */
    fun waitUntil(timeoutMs: Long = 8000, done: () -> Boolean) {
        // The deadline is fixed at entry. done is checked after each idle, so a condition that
        // already holds returns after one idle.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Throws so the test fails instead of hanging. The default 8000 ms at 20 ms steps is
            // roughly 400 polls.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            Thread.sleep(20)
        }
    }

    /** One finger stroke across [pad], as a user signs. */
    fun drawStroke(pad: View) {
        val t = SystemClock.uptimeMillis()
        // Down, move and up share the downTime t, which makes them one gesture from (10,10) to
        // (40,30).
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40f, 30f, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40f, 30f, 0))
    }

    /**
     * Returns the next Intent recorded by startActivity, or null. Each call consumes one Intent.
     */
    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** Logs in through the app's API class and stores what LoginWithPasswordActivity and RouteActivity store. */
    fun loginAs(uid: String, password: String = Seed.PASSWORD) {
        val body = JsonObject().apply { addProperty("uid", uid); addProperty("password", password) }
        // A synchronous call. A failed login leaves body() null, and !! then fails the test at
        // this point.
        val success = LoginAPICalls().getAPIService().userLogin(body).execute().body()!!.success
        val token = success["token"].asString
        // userDetails takes the token with a "Bearer " prefix, while AccessToken is stored without
        // one.
        val details = LoginAPICalls().getAPIService().userDetails("Bearer $token").blockingFirst()
        // commit, not apply, so the values are written before the next screen reads them.
        prefs().edit().putString("UserId", uid).putString("TokenKey", token)
            .putString("AccessToken", success["accessToken"].asString)
            .putBoolean("UserIsConsultant", success["vie_consultant"].asBoolean)
            .putString("UserDetails", details.user.toString()).commit()
    }
}
