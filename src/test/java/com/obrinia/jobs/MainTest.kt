/*
 * Tests the main listing and its tabs under Robolectric: the drawer header and back prompt, the
 * home list with its status chips, the wallet, the profile with photo upload and menu, the QR
 * screen, logout and profile editing. listing logs a seeded user in and builds
 * MerchantListingActivity, tab switches the bottom navigation, and checks read the fake backend's
 * lists to prove what the app sent or changed. Images arrive through Picasso, whose results need
 * the main looper's clock moved, which hasBitmap does on every poll.
 */
package com.obrinia.jobs

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.provider.MediaStore
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.kennyc.view.MultiStateView
import com.obrinia.AppTest
import com.obrinia.R
import com.obrinia.activities.ChangePasswordActivity
import com.obrinia.activities.LoginActivity
import com.obrinia.activities.MerchantListingActivity
import com.obrinia.activities.ProfileEditActivity
import com.obrinia.activities.QRGeneratorActivity
import com.obrinia.activities.WalletTransactionActivity
import com.obrinia.dataClasses.Notification
import com.obrinia.models.RealmController
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainTest : AppTest() {

    @Before
    fun picassoAndPermissions() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // No one answers a permission request here, and the listing asks again while one is open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Logs in first, so the listing starts with that user's stored details.
     */
    private fun listing(): MerchantListingActivity {
        loginAs("10000003")
        return Robolectric.buildActivity(MerchantListingActivity::class.java).setup().get()
    }

    private fun tab(activity: Activity, id: Int) {
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = id
        // The condition already holds, so this is a single waitUntil step after the switch.
        waitUntil { true }
    }

    /** Picasso batches its results after a delay, so the clock must move. */
    private fun hasBitmap(view: ImageView): Boolean {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return view.drawable is BitmapDrawable
    }

    /**
     * Class name of the next started activity, or null when none was started.
     */
    private fun started(activity: Activity) = nextStarted(activity)?.component?.className

    @Test
    fun mainScreenShowsUserAndRoleTabs() {
        val activity = listing()
        val header = activity.findViewById<NavigationView>(R.id.navigation_drawer).getHeaderView(0)
        // The drawer header shows the logged-in user's name and uid, and the version line must
        // start with "Version v".
        assertEquals("Priya Shah", header.findViewById<TextView>(R.id.txtUserName).text.toString())
        assertEquals("10000003", header.findViewById<TextView>(R.id.txtUserMobile).text.toString())
        waitUntil { hasBitmap(header.findViewById(R.id.ivProfileImage)) }
        assertTrue(activity.findViewById<TextView>(R.id.tvVersionCode).text.startsWith("Version v"))
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
        assertEquals(R.id.navigation_home, navigation.menu.getItem(0).itemId)
        assertEquals(R.id.navigation_home, navigation.selectedItemId)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.float_btn_plus).visibility)

        // Back on the home tab asks for confirmation; the positive button finishes the activity.
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.close_app_msg), dialog.findViewById<TextView>(R.id.failAlertMsg).text.toString())
        dialog.findViewById<View>(R.id.positiveAlertFailBtn).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun mainScreenOpensWithoutStoredUserDetails() {
        loginAs("10000003")
        // With UserDetails removed after login there is no stored user, yet the screen must still
        // open on home.
        prefs().edit().remove("UserDetails").commit()
        val activity = Robolectric.buildActivity(MerchantListingActivity::class.java).setup().get()
        assertEquals(R.id.navigation_home, activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
    }

    @Test
    fun homeListsFiltersAndReloadsMerchants() {
        val activity = listing()
        val list = activity.findViewById<RecyclerView>(R.id.rv_home)
        waitUntil { list.adapter?.itemCount == 8 }
        // The status counts 4 + 1 + 1 + 1 + 1 add up to the 8 under All, so each merchant has one
        // status.
        val counts = mapOf(R.id.chipActive to 4, R.id.chipPending to 1, R.id.chipApproved to 1,
            R.id.chipRejected to 1, R.id.chipInactive to 1, R.id.chipAll to 8)
        for ((chip, count) in counts) {
            activity.findViewById<Chip>(chip).performClick()
            assertEquals(count, list.adapter!!.itemCount)
        }
        // Merchant 4 is removed from the backend; refresh must reload and leave 7.
        backend.merchants.removeIf { it.id == 4 }
        activity.findViewById<View>(R.id.actionbar_refresh_icon).performClick()
        waitUntil { list.adapter?.itemCount == 7 }

        // One chip after another shows only the second chip's merchants.
        backend.merchants.removeIf { it.id !in listOf(6, 10) }
        // Only merchants 6 and 10 remain; after Rejected and then Active only one row may show, so
        // the second chip filters the full list and not the first chip's result.
        activity.findViewById<View>(R.id.actionbar_refresh_icon).performClick()
        waitUntil { list.adapter?.itemCount == 2 }
        for (chip in listOf(R.id.chipRejected, R.id.chipActive)) {
            activity.findViewById<Chip>(chip).performClick()
            // Lays the list out between taps, and the one-second idle lets any delayed update from
            // a chip land before the next.
            rows(list)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        assertEquals(listOf("Fit Hub"), rows(list).map { it.text(R.id.tv_card_home_title) })
    }

    @Test
    fun walletShowsPointsAndTransactions() {
        val activity = listing()
        tab(activity, R.id.navigation_wallet)
        // This user has 100 points and three debit entries; the debit list may be null until the
        // wallet view exists.
        waitUntil { activity.findViewById<TextView>(R.id.tvWUserPoints).text.toString() == "100 points" }
        waitUntil { activity.findViewById<RecyclerView>(R.id.recyclerView_debit)?.adapter?.itemCount == 3 }

        // A second user with no transactions gets the empty state and 0 points.
        loginAs("10000002")
        val wallet = Robolectric.buildActivity(WalletTransactionActivity::class.java).setup().get()
        val state = wallet.findViewById<MultiStateView>(R.id.multiStateView)
        waitUntil { state.viewState == MultiStateView.VIEW_STATE_EMPTY }
        assertEquals("0 points", wallet.findViewById<TextView>(R.id.tvWUserPoints).text.toString())
    }

    @Test
    fun walletLeftBeforeItsAnswerKeepsOffItsViews() {
        val activity = listing()
        // The backend holds its answers while the wallet opens and is left.
        val debit = synchronized(backend) {
            tab(activity, R.id.navigation_wallet)
            waitUntil { activity.findViewById<RecyclerView>(R.id.recyclerView_debit) != null }
            activity.findViewById<RecyclerView>(R.id.recyclerView_debit).also { tab(activity, R.id.navigation_home) }
        }
        // One second of wall time, not looper time, lets the released answers reach the app.
        val end = System.currentTimeMillis() + 1000
        waitUntil { System.currentTimeMillis() > end }
        // A null adapter shows the late answer was not put into the list that was left.
        assertNull(debit.adapter)
    }

    @Test
    fun profileShowsUserUploadsImageAndOpensMenu() {
        val activity = listing()
        tab(activity, R.id.navigation_profile)
        // The profile tab shows name, email and uid from the stored details.
        assertEquals("Priya Shah", activity.findViewById<TextView>(R.id.tv_userProfileName).text.toString())
        assertEquals("priya.shah@example.com", activity.findViewById<TextView>(R.id.tv_userProfileEmail).text.toString())
        assertEquals("10000003", activity.findViewById<TextView>(R.id.tv_userProfileID).text.toString())
        val photo = activity.findViewById<ImageView>(R.id.user_profile_photo)
        waitUntil { hasBitmap(photo) }

        photo.performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // The picker dialog's first item asks for a gallery pick.
        picker.listView.performItemClick(null, 0, 0)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The picked uri gets both an input stream and a cursor with a DATA column, so the app can
        // read the image and its path.
        val uri = Uri.parse("content://com.obrinia.picked/7")
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        resolver.registerInputStream(uri, ByteArrayInputStream(ByteArray(16)))
        resolver.setCursor(uri, RoboCursor().apply {
            setColumnNames(listOf(MediaStore.Images.ImageColumns.DATA)); setResults(arrayOf(arrayOf<Any>("/sdcard/me.jpg")))
        })
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The upload must reach the backend, where user 3's profile image name then contains
        // "profile-".
        waitUntil { backend.users.first { it.id == 3 }.profileImage!!.contains("profile-") }
        waitUntil { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.successAlertMsg) != null }

        val menu = activity.findViewById<ListView>(R.id.listView_profileItems)
        // Profile menu rows 0 to 2 open these screens in this order.
        val opens = listOf(QRGeneratorActivity::class.java, WalletTransactionActivity::class.java, ChangePasswordActivity::class.java)
        opens.forEachIndexed { i, screen ->
            menu.performItemClick(null, i, i.toLong())
            assertEquals(screen.name, started(activity))
        }
    }

    @Test
    fun qrCodeEncodesUserId() {
        loginAs("10000003")
        val activity = Robolectric.buildActivity(QRGeneratorActivity::class.java).setup().get()
        assertEquals("Priya Shah", activity.findViewById<TextView>(R.id.tvFullName).text.toString())
        assertEquals("10000003", activity.findViewById<TextView>(R.id.tvMavieId).text.toString())
        // The QR image is read back pixel by pixel and decoded with ZXing; it holds the backend id
        // 3, not the eight-digit uid shown beside it.
        val bitmap = (activity.findViewById<ImageView>(R.id.iv_qr_code).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        assertEquals("3", QRCodeReader().decode(image).text)
    }

    @Test
    fun qrScreenOpensWithoutStoredUser() {
        val activity = Robolectric.buildActivity(QRGeneratorActivity::class.java).setup().get()
        // With nobody logged in the id line is empty, and the screen still opens.
        assertEquals("", activity.findViewById<TextView>(R.id.tvMavieId).text.toString())
    }

    @Test
    fun logoutFromDrawerAndProfile() {
        val app = RuntimeEnvironment.getApplication()
        // A notification stored in Realm lets the test prove that logout also clears that store.
        RealmController(app).addNotification(Notification(1, "Hello", "Stored alert", "2024-06-01"))
        val activity = listing()
        activity.findViewById<NavigationView>(R.id.navigation_drawer).menu.performIdentifierAction(R.id.actionLogout, 0)
        waitUntil { true }
        // The logout dialog's own button confirms; afterwards preferences are empty and the
        // notification is gone.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_logout).performClick()
        assertEquals(LoginActivity::class.java.name, started(activity))
        assertTrue(prefs().all.isEmpty())
        assertEquals(0, RealmController(app).getNotifications().size)

        val again = listing()
        tab(again, R.id.navigation_profile)
        // Profile menu row 3 asks for logout through an AlertDialog whose negative button confirms
        // it.
        again.findViewById<ListView>(R.id.listView_profileItems).performItemClick(null, 3, 3)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { true }
        assertEquals(LoginActivity::class.java.name, started(again))
        assertTrue(prefs().all.isEmpty())
    }

    @Test
    fun editProfileValidatesAndUpdatesUser() {
        val listing = listing()
        tab(listing, R.id.navigation_profile)
        listing.findViewById<View>(R.id.tv_editProfile).performClick()
        val intent = nextStarted(listing)!!
        assertEquals(ProfileEditActivity::class.java.name, intent.component!!.className)
        // The edit screen is built from the listing's own intent, so its extras carry the user's
        // details.
        val activity = Robolectric.buildActivity(ProfileEditActivity::class.java, intent).setup().get()
        val last = activity.findViewById<TextInputEditText>(R.id.et_lname)
        assertEquals("Priya", activity.findViewById<TextInputEditText>(R.id.et_fname).text.toString())
        assertEquals("Shah", last.text.toString())
        assertEquals("0712345633", activity.findViewById<TextInputEditText>(R.id.et_phone).text.toString())

        // An empty last name fails on the screen itself with an error on its field.
        last.setText("")
        activity.findViewById<View>(R.id.btnEditProfile).performClick()
        assertEquals("Enter last name", activity.findViewById<TextInputLayout>(R.id.input_lname).error.toString())

        last.setText("Shah-Rao")
        activity.findViewById<View>(R.id.btnEditProfile).performClick()
        // The new name must reach the backend's user 3; the success message then shows in the
        // dialog's failAlertMsg view.
        waitUntil { backend.users.first { it.id == 3 }.lastName == "Shah-Rao" }
        waitUntil { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.failAlertMsg)?.text == "Profile updated successfully" }
    }
}
