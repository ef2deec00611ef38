/*
 * Runs the app end to end on the host JVM and prints what appears. start makes Retrofit behave as
 * on a device, starts the backend replacement and builds the launcher. It idles the main looper
 * until the launcher finishes, then builds the activity it started from the same Intent and prints
 * that screen's visible texts after a pause. show and texts walk the view tree depth-first.
 */
package com.obrinia

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obrinia.activities.LaunchScreen
import com.obrinia.backend.FakeBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start on these machines (README): the backend replacement on loopback, then the launcher in
 * Robolectric, the host. Prints each screen that shows and its texts. Not a test.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        hostAsDevice()
        val backend = FakeBackend.startForApp()
        println("backend replacement at ${backend.baseUrl}")
        var activity: Activity = Robolectric.buildActivity(LaunchScreen::class.java).setup().get()
        show(activity)
        // Loops with no timeout until the launcher calls finish. Each pass runs posted main-thread
        // work, then sleeps 50 ms so background answers can arrive.
        while (!activity.isFinishing) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val next = shadowOf(activity).nextStartedActivity
        // The launcher's Intent must name a component. It is replayed so the next screen sees the
        // same extras.
        activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        // A fixed wait for requests started during setup, then one idle to deliver their answers
        // to the main thread.
        Thread.sleep(2500)
        shadowOf(Looper.getMainLooper()).idle()
        show(activity)
        backend.stop()
    }

    private fun show(activity: Activity) {
        println("screen: ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).forEach { println("  $it") }
    }

    private fun texts(view: View): List<String> = when {
        // Hidden subtrees are skipped entirely. Buttons and edit fields count as TextViews, so
        // their texts are printed too.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
