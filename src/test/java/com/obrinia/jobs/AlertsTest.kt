/*
 * Drives the screens reached from the drawer, and push messaging, against the backend replacement.
 * setUp registers Picasso's provider and empties the local Realm store, so each test starts with
 * no stored notifications. drawer opens the listing screen, triggers a menu item and waits for the
 * Intent it starts. open asserts that Intent's target before building the activity from it. The
 * tests cover the material lists and viewers, alerts empty and filled, how pushes are shown and
 * stored, token registration, and the read-only about and terms pages.
 */
package com.obrinia.jobs

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.kennyc.view.MultiStateView
import com.obrinia.AppTest
import com.obrinia.R
import com.obrinia.activities.AlertsActivity
import com.obrinia.activities.ConsultantTnCActivity
import com.obrinia.activities.LaunchScreen
import com.obrinia.activities.MarketingMaterialActivity
import com.obrinia.activities.MerchantListingActivity
import com.obrinia.activities.PPTNPDFActivity
import com.obrinia.activities.YoutubeNVideoActivity
import com.obrinia.application.ObriNiaApplication
import com.obrinia.models.RealmController
import com.obrinia.models.RegisterFCMToken
import com.obrinia.services.MessagingService
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AlertsTest : AppTest() {

    @Before
    fun setUp() {
        // Picasso.get() takes its context from this provider, which Robolectric does not register
        // by itself.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Cleared so the exact counts of 0 and 1 asserted below hold.
        RealmController(ObriNiaApplication()).with().clearRealmDB()
    }

    /** Picks a drawer item on the listing screen and gives the screen it starts. */
    private fun drawer(itemId: Int): Intent {
        val listing = Robolectric.buildActivity(MerchantListingActivity::class.java).setup().get()
        // performIdentifierAction runs the same selection path as tapping the menu item.
        listing.findViewById<NavigationView>(R.id.navigation_drawer).menu.performIdentifierAction(itemId, 0)
        var next: Intent? = null
        // Polls until startActivity has recorded an Intent with a component. Each poll consumes
        // what it reads.
        waitUntil { next = nextStarted(listing); next?.component != null }
        return next!!
    }

    private fun <T : Activity> open(intent: Intent, clazz: Class<T>): T {
        // Fails at once if the drawer or a click started a different screen than expected.
        assertEquals(clazz.name, intent.component!!.className)
        return Robolectric.buildActivity(clazz, intent).setup().get()
    }

    private fun clickFirst(rv: RecyclerView) {
        // Robolectric does not lay out views by itself. Measuring and laying out at 1080x1920
        // creates the row views, so getChildAt(0) exists.
        rv.measure(0, 0)
        rv.layout(0, 0, 1080, 1920)
        rv.getChildAt(0).performClick()
    }

    @Test
    fun marketingMaterialListsAndOpens() {
        loginAs("10000003")
        val pdfs = open(drawer(R.id.actionPdf), MarketingMaterialActivity::class.java)
        val rv = pdfs.findViewById<RecyclerView>(R.id.rv_home)
        waitUntil { rv.adapter != null }
        // This user is expected to see two PDFs. The toolbar shows the section title, not the name
        // of an item.
        assertEquals(2, rv.adapter!!.itemCount)
        assertEquals("PDFs", pdfs.supportActionBar!!.title)
        clickFirst(rv)
        val viewer = open(nextStarted(pdfs)!!, PPTNPDFActivity::class.java)
        assertEquals("Merchant onboarding guide", viewer.supportActionBar!!.title)
        val url = shadowOf(viewer.findViewById<WebView>(R.id.webview_microsoft)).lastLoadedUrl
        // The viewer loads a wrapper page, and its url parameter ends with the file's full address
        // on the backend replacement.
        assertTrue(url, url.endsWith("?url=" + backend.baseUrl + "files/guide.pdf"))

        val videos = open(drawer(R.id.actionVideo), MarketingMaterialActivity::class.java)
        val vrv = videos.findViewById<RecyclerView>(R.id.rv_home)
        waitUntil { vrv.adapter != null }
        clickFirst(vrv)
        val player = open(nextStarted(videos)!!, YoutubeNVideoActivity::class.java)
        assertEquals("Welcome to the programme", player.supportActionBar!!.title)
        val page = shadowOf(player.findViewById<WebView>(R.id.webVVideo)).lastLoadData.data
        // Videos load as inline HTML data rather than a URL, so the test searches the loaded page
        // for the player address.
        assertTrue(page, page.contains("https://player.vimeo.com/video/123456789"))
    }

    /**
     * Builds the viewer straight from an Intent carrying MMSelectedData JSON, skipping both the
     * drawer and login.
     */
    private fun viewer(link: String) = Robolectric.buildActivity(PPTNPDFActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PPTNPDFActivity::class.java)
            .putExtra("MMSelectedData", """{"name":"price list","file_path":"$link"}""")).setup().get()

    @Test
    fun documentLinkWithItsOwnQueryOpensWhole() {
        // The link carries its own query with an ampersand. The assertion requires the url
        // parameter to decode back to the whole link, v=2&lang=en included.
        val link = backend.baseUrl + "files/guide.pdf?v=2&lang=en"
        val web = viewer(link).findViewById<WebView>(R.id.webview_microsoft)
        assertEquals(link, Uri.parse(shadowOf(web).lastLoadedUrl).getQueryParameter("url"))
    }

    @Test
    fun documentRedirectLeavesNoProgressDialog() {
        val web = viewer(backend.baseUrl + "files/guide.pdf").findViewById<WebView>(R.id.webview_microsoft)
        val client = shadowOf(web).webViewClient
        // A redirect starts a second page before the first one finishes.
        client.onPageStarted(web, "http://drive.google.com/viewerng/viewer", null)
        client.onPageStarted(web, "https://drive.google.com/viewerng/viewer", null)
        client.onPageFinished(web, "https://drive.google.com/viewerng/viewer")
        // No dialog may remain showing after the last page finishes, even though two page starts
        // were seen.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun alertsListStoredNotificationsOrEmpty() {
        loginAs("10000001")
        val empty = open(drawer(R.id.actionAlert), AlertsActivity::class.java)
        // With the store cleared, the list shows its empty state.
        assertEquals(MultiStateView.VIEW_STATE_EMPTY, empty.findViewById<MultiStateView>(R.id.multiStateView).viewState)

        // Stored directly, without push delivery. The lowercase title "points added" is expected
        // to show as "Points added" in the row.
        RealmController(ObriNiaApplication()).addNotification(com.obrinia.dataClasses.Notification(7, "points added", "you earned 40 points", "Feb 02, 2024"))
        // A fresh screen built without an Intent, reading the store after the insert.
        val alerts = Robolectric.buildActivity(AlertsActivity::class.java).setup().get()
        val rv = alerts.findViewById<RecyclerView>(R.id.rv_alert)
        assertEquals(1, rv.adapter!!.itemCount)
        rv.measure(0, 0)
        rv.layout(0, 0, 1080, 1920)
        assertEquals("Points added", rv.getChildAt(0).findViewById<TextView>(R.id.tvNotiTitle).text.toString())
    }

    @Test
    fun pushMessageShownAndStoredOnlyWhenLoggedIn() {
        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val message = RemoteMessage(Bundle().apply {
            putString(RemoteMessage.KEY_TITLE, "new offer")
            putString(RemoteMessage.KEY_BODY, "double points today")
        })
        // Without the login flag, the message is neither posted nor stored.
        service.onMessageReceived(message)
        assertEquals(0, shadowOf(manager).allNotifications.size)
        assertEquals(0, RealmController(ObriNiaApplication()).getNotifications().size)

        // Setting the "login" preference to true is what turns on both display and storage.
        prefs().edit().putBoolean("login", true).commit()
        service.onMessageReceived(message)
        assertEquals(1, shadowOf(manager).allNotifications.size)
        val alerts = Robolectric.buildActivity(AlertsActivity::class.java).setup().get()
        val rv = alerts.findViewById<RecyclerView>(R.id.rv_alert)
        assertEquals(1, rv.adapter!!.itemCount)
        // The message body becomes the stored description.
        assertEquals("double points today", RealmController(ObriNiaApplication()).getNotifications()[0].description)
    }

    @Test
    fun everyPushNotificationOpensTheApp() {
        prefs().edit().putBoolean("login", true).commit()
        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Two messages with different titles; each must get its own notification, which the count
        // of 2 checks.
        for (title in listOf("new offer", "double points")) service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString(RemoteMessage.KEY_TITLE, title)
            putString(RemoteMessage.KEY_BODY, "today only")
        }))
        // contentIntent is the PendingIntent fired when a notification is tapped.
        val taps = shadowOf(manager).allNotifications.map { it.contentIntent }
        assertEquals(2, taps.size)
        for (tap in taps) {
            // Each tap must start LaunchScreen, whichever notification it came from.
            tap.send()
            assertEquals(LaunchScreen::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun pushTokenSentForUser() {
        loginAs("10000003")
        // Registration completes in the background, so the test polls the backend for the token
        // instead of checking at once.
        RegisterFCMToken(RuntimeEnvironment.getApplication()).getFCMToken()
        val token = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM")
        // Read under the backend's lock because the request is recorded on another thread. The
        // token must appear under key 3.
        waitUntil { synchronized(backend) { backend.deviceTokens[3]?.contains(token) == true } }
    }

    @Test
    fun aboutAndTermsShowReadOnly() {
        loginAs("10000001")
        // About and terms share ConsultantTnCActivity. The title, the text and the hidden agree
        // button tell these read-only modes apart from the agreement flow.
        val about = open(drawer(R.id.actionAbout), ConsultantTnCActivity::class.java)
        assertEquals("About Us", about.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(about.getString(R.string.about_us_detail), about.findViewById<TextView>(R.id.tvContent).text.toString())
        assertEquals(View.GONE, about.findViewById<Button>(R.id.btn_agree).visibility)

        val terms = open(drawer(R.id.actionTC), ConsultantTnCActivity::class.java)
        assertEquals("Terms & Conditions", terms.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(terms.getString(R.string.terms_conditions_detail_text), terms.findViewById<TextView>(R.id.tvContent).text.toString())
        assertEquals(View.GONE, terms.findViewById<Button>(R.id.btn_agree).visibility)
        // The up arrow must be enabled, and pressing it must finish the screen.
        assertTrue(terms.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        terms.onSupportNavigateUp()
        assertTrue(terms.isFinishing)
    }
}
