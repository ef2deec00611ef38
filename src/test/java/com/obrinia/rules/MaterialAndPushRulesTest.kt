/*
 * Drives marketing-material screens and push handling against the fake backend, using the helpers
 * inherited from AppTest (loginAs, waitUntil, prefs and backend). MarketingMaterialActivity is
 * started with a material type extra. The test then waits for its MultiStateView to reach the
 * empty or error state, checks how a row formats its title and date, and follows a row click into
 * the PPTNPDFActivity viewer. The last test feeds a push message to MessagingService and counts
 * posted notifications against stored Realm notifications.
 */
package com.obrinia.rules

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.kennyc.view.MultiStateView
import com.obrinia.AppTest
import com.obrinia.R
import com.obrinia.activities.MarketingMaterialActivity
import com.obrinia.activities.PPTNPDFActivity
import com.obrinia.application.ObriNiaApplication
import com.obrinia.backend.FakeBackend
import com.obrinia.backend.Material
import com.obrinia.models.RealmController
import com.obrinia.services.MessagingService
import com.obrinia.utils.MarketingMaterialOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MaterialAndPushRulesTest : AppTest() {

    /**
     * The activity reads the material type from the "marketingMaterialTypeKey" extra.
     */
    private fun material(type: MarketingMaterialOptions): MarketingMaterialActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MarketingMaterialActivity::class.java)
            .putExtra("marketingMaterialTypeKey", type.type)
        return Robolectric.buildActivity(MarketingMaterialActivity::class.java, intent).setup().get()
    }

    @Test
    fun materialTypeWithNoneIsEmptyAndFailureIsError() {
        loginAs("10000003")
        // With every PPT item removed, the backend returns none of that type, so the screen should
        // settle on the empty state.
        backend.materials.removeIf { it.type == MarketingMaterialOptions.PPT.type }
        val ppt = material(MarketingMaterialOptions.PPT).findViewById<MultiStateView>(R.id.multiStateView)
        waitUntil { ppt.viewState == MultiStateView.VIEW_STATE_EMPTY }

        // Points the API at loopback port 1, where the request cannot connect. The PDF screen
        // should then show its error state and a dialog.
        System.setProperty(FakeBackend.API_URL, "http://127.0.0.1:1/api/")
        val pdf = material(MarketingMaterialOptions.PDF).findViewById<MultiStateView>(R.id.multiStateView)
        waitUntil { pdf.viewState == MultiStateView.VIEW_STATE_ERROR }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Restores the backend address for later tests.
        backend.setSystemProperties()
    }

    @Test
    fun materialRowShowsShortDateAndViewerEscapesSpaces() {
        loginAs("10000003")
        // The lower-case title and the space in the file name are what the later checks depend on.
        backend.materials.add(Material(9, 3, "q3 deck", backend.baseUrl + "files/q3 deck.ppt", "2024-03-09 10:00:00"))
        val list = material(MarketingMaterialOptions.PPT)
        val rv = list.findViewById<RecyclerView>(R.id.rv_home)
        waitUntil { rv.adapter != null }
        rv.measure(0, 0)
        rv.layout(0, 0, 1080, 1920)
        // The row at index 1 is the material added above.
        val row = rv.getChildAt(1)
        assertEquals("Q3 deck", row.findViewById<AppCompatTextView>(R.id.tvItemTitle).text.toString())
        // The title gets its first letter capitalised, and "2024-03-09 10:00:00" is shortened to
        // "Mar 09".
        assertEquals("Mar 09", row.findViewById<AppCompatTextView>(R.id.tvCreatedAt).text.toString())
        row.performClick()
        // Starts the viewer from the intent that the row click launched.
        val viewer = Robolectric.buildActivity(PPTNPDFActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        val url = shadowOf(viewer.findViewById<WebView>(R.id.webview_microsoft)).lastLoadedUrl
        // The space in the file name must reach the WebView encoded as %20.
        assertTrue(url, url.endsWith("files/q3%20deck.ppt"))
    }

    @Test
    fun pushWithoutTitleIsShownButNotStored() {
        // Clears Realm so the stored-notification count starts at zero.
        RealmController(ObriNiaApplication()).with().clearRealmDB()
        // Marks a logged-in session in the preferences before the service receives a message.
        prefs().edit().putBoolean("login", true).commit()
        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        // The message carries a body but no title.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString(RemoteMessage.KEY_BODY, "no title") }))
        val manager = shadowOf(service.getSystemService(android.app.NotificationManager::class.java))
        // Exactly one notification is posted, yet nothing is stored, because the message has no
        // title.
        assertEquals(1, manager.allNotifications.size)
        assertEquals(0, RealmController(ObriNiaApplication()).getNotifications().size)
    }
}
