/*
 * Drives the merchant-facing screens under Robolectric against the backend object that AppTest
 * provides: password change, the email check, the four-step add-merchant wizard with its signature
 * upload, and how the wizard behaves offline or when recreated. Small helpers find views, type
 * text, answer list, time and gallery dialogs, and cut or restore connectivity. Most tests log in
 * first, then build activities and wait on dialogs, stored preferences or backend records rather
 * than on fixed delays. Steps run in the order the wizard needs, because later steps read what
 * earlier ones stored in preferences.
 */
package com.obrinia.jobs

import android.Manifest
import android.app.Activity
import android.app.TimePickerDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.kyanogen.signatureview.SignatureView
import com.obrinia.AppTest
import com.obrinia.R
import com.obrinia.activities.AddMerchantActivity
import com.obrinia.activities.ChangePasswordActivity
import com.obrinia.activities.DigitalSignatureActivity
import com.obrinia.activities.ValidateEmailActivity
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.apiClasses.StateAPI
import com.obrinia.backend.Seed
import com.obrinia.fragments.AddNewMerchantWorkDetailFragment
import com.obrinia.fragments.BusinessDetailsFragment
import com.obrinia.fragments.TermsNconditionFragment
import com.obrinia.utils.UtilClasses
import com.obrinia.utils.UtilVariables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class MerchantTest : AppTest() {

    /**
     * The view type comes from the call site's explicit type argument or the expected parameter
     * type, so a mismatch only fails at the cast when the view is used.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)

    /**
     * The view is cast before typing, so passing a view that is not an EditText throws
     * ClassCastException rather than doing nothing.
     */
    private fun type(view: View, text: String) = (view as EditText).setText(text)

    /** Clicks a picker field, checks the item named [item] in the list dialog and submits it. */
    private fun pick(field: View, item: String) {
        field.performClick()
        // The newest dialog is taken as the list dialog the click opened, so any other dialog
        // shown in between would break this cast.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // Items are matched by their toString text; first throws NoSuchElementException when no
        // item matches, which fails the test at the missing name.
        val pos = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
        // Clicking the row through the shadow list checks that item, and the positive button then
        // submits the choice.
        shadowOf(list).performItemClick(pos)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A pick that loads the next list shows the progress dialog until the reply.
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
    }

    /**
     * Reads the standard message view of the newest dialog and gives null when there is no dialog
     * or no such view, so a wait on it just keeps polling.
     */
    private fun latestMessage() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Hour and minute are on a 24-hour scale, for example 18 and 30 for half past six in the
     * evening, and the positive button confirms them.
     */
    private fun pickTime(field: View, hour: Int, minute: Int) {
        field.performClick()
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(hour, minute)
        dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
    }

    /** Answers the gallery pick the activity started with a small PNG file. */
    private fun answerGallery(activity: Activity) {
        // Takes the pending start-for-result intent, which must be a pick action, or the test
        // fails before any result is sent.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, started.action)
        // The decoded seed bytes are written to the cache directory so that the returned file URI
        // points at a real, readable file.
        val file = File(activity.cacheDir, "shop.png").apply { writeBytes(Base64.getDecoder().decode(Seed.PNG_BASE64)) }
        // Delivers RESULT_OK with the file URI as the intent data, the way a gallery answers a
        // pick.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Gives the fragment currently attached to the wizard's step container, or null if none is
     * attached.
     */
    private fun step(activity: AddMerchantActivity): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.frame_add_new_merchant)

    /** Takes the network away; the returned function gives it back. */
    private fun offline(): () -> Unit {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // The current network info is kept before it is cleared, so the returned closure restores
        // exactly the earlier state; if it was already null, it stays null.
        val network = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        return { shadowOf(manager).setActiveNetworkInfo(network) }
    }

    /**
     * Camera, storage and location are granted at application level, so permission requests do not
     * halt the photo and signature steps.
     */
    private fun grantAll() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    )

    @Test
    fun changePassword() {
        // The first submit uses a wrong old password: the error message must appear and the stored
        // password must stay the seed one.
        loginAs("10000003")
        val activity = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        type(activity.v(R.id.et_oPassword), "Wrong@123")
        type(activity.v(R.id.et_password), "Newpass@1")
        type(activity.v(R.id.et_cpassword), "Newpass@1")
        activity.v<Button>(R.id.btn_submit).performClick()
        waitUntil { latestMessage() == "The old password is incorrect" }
        assertEquals(Seed.PASSWORD, backend.users.first { it.uid == "10000003" }.password)

        // Only the old-password field is retyped, since the new and confirm fields keep their
        // earlier values; the activity must then finish with the backend holding the new password.
        type(activity.v(R.id.et_oPassword), Seed.PASSWORD)
        activity.v<Button>(R.id.btn_submit).performClick()
        waitUntil { activity.isFinishing }
        assertEquals("Newpass@1", backend.users.first { it.uid == "10000003" }.password)
    }

    @Test
    fun wizardOpenedOfflineLoadsCountriesOnRetry() {
        loginAs("10000003")
        // Connectivity is off while the activity is set up, so its loads fail and show notices,
        // and it is restored before the retry is pressed.
        val online = offline()
        Robolectric.buildActivity(AddMerchantActivity::class.java).setup()
        online()
        // The countries' notice, shown after the categories' one, retries the countries.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positiveAlertFailBtn).performClick()
        // The retry counts as successful once the countries are stored in preferences under
        // CountryData.
        waitUntil { prefs().contains("CountryData") }
    }

    @Test
    fun businessStepOpensWithNoStoredCountries() {
        loginAs("10000003")
        // The network is never restored, so the whole test runs offline and no countries can be
        // stored before the Next click.
        offline()
        val wizard = Robolectric.buildActivity(AddMerchantActivity::class.java).setup().get()
        // The last child of the wizard layout is the activity's own Next button, not a step's.
        wizard.v<ViewGroup>(R.id.cl_add_merchant).let { it.getChildAt(it.childCount - 1) }.performClick()
        waitUntil { step(wizard) is BusinessDetailsFragment }
    }

    @Test
    fun stateListAnswersWithoutStoredToken() {
        // The progress dialog needs a themed context, so the application is wrapped with the app
        // theme.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val progress = UtilClasses.createCustomProgressDialog(context)
        var answered = false
        // No login happens, so no token is stored; the flag turns true only when the call reports
        // back, and the progress dialog must then be hidden.
        StateAPI(context, progress, 1) { answered = true }.getStateList()
        waitUntil { answered }
        assertFalse(progress.isShowing)
    }

    @Test
    fun addMerchant() {
        loginAs("10000003")
        grantAll()

        // A used email is refused, a new one passes and opens the wizard.
        val check = Robolectric.buildActivity(ValidateEmailActivity::class.java).setup().get()
        val email = check.v<EditText>(R.id.et_email)
        email.setText("chapteronebooks@example.com")
        email.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // A seeded, already used address must end with the cross icon shown and the duplicate-user
        // error on the layout.
        waitUntil { check.v<View>(R.id.iv_cross).visibility == View.VISIBLE }
        assertEquals(check.getString(R.string.error_duplicate_user), check.v<TextInputLayout>(R.id.input_email).error)
        email.setText("new.shop@example.com")
        email.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // The login button turning visible marks the new address as accepted.
        waitUntil { check.v<View>(R.id.btn_login).visibility == View.VISIBLE }
        check.v<Button>(R.id.btn_login).performClick()
        // The wizard is built from the intent the email screen started, so whatever that intent
        // carries reaches step 1.
        val wizard = Robolectric.buildActivity(AddMerchantActivity::class.java, nextStarted(check)).setup().get()

        // Step 1: merchant details, with the pickers fed by the backend and a photo.
        waitUntil { prefs().contains("CountryData") && prefs().contains("categories") }
        // Pressing the step's Next with every field empty must leave the store name error on its
        // layout.
        step(wizard)!!.requireView().findViewById<Button>(R.id.btn_next).performClick()
        assertEquals("Enter store name", wizard.v<TextInputLayout>(R.id.input_store_name).error)
        type(wizard.v(R.id.et_store_name), "Corner Books")
        type(wizard.v(R.id.et_mname), "Ann Lee")
        // Order matters here: category before subcategory, and country, state and city in turn,
        // because each later list is offered only once the earlier choice is made.
        pick(wizard.v(R.id.et_category), "Books")
        pick(wizard.v(R.id.et_subcategory), "Fiction")
        pick(wizard.v(R.id.et_country), "United Kingdom")
        pick(wizard.v(R.id.et_state), "England")
        pick(wizard.v(R.id.et_city), "London")
        type(wizard.v(R.id.et_mcontact), "02079460001")
        type(wizard.v(R.id.et_maddress), "5 Corner Street")
        type(wizard.v(R.id.et_zip), "10005")
        wizard.v<View>(R.id.ll_imageUpload).performClick()
        // The first item of the image source dialog leads to the gallery pick that answerGallery
        // checks and answers.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(0)
        answerGallery(wizard)
        step(wizard)!!.requireView().findViewById<Button>(R.id.btn_next).performClick()
        waitUntil { step(wizard) is BusinessDetailsFragment }
        // Step 1 stores its data in preferences as text that includes the store name.
        assertTrue(prefs().getString(UtilVariables.spMerchantDetailKey, "")!!.contains("Corner Books"))

        // Step 2: business details, same address as the store, a registration file.
        val business = step(wizard)!!.requireView()
        type(business.findViewById(R.id.et_lbname), "Corner Books Ltd")
        type(business.findViewById(R.id.et_regiNumber), "REG555")
        type(business.findViewById(R.id.et_pcName), "Ann Lee")
        type(business.findViewById(R.id.et_bTitle), "Owner")
        type(business.findViewById(R.id.et_bPhone), "02079460002")
        business.findViewById<CheckBox>(R.id.cbSameAddress).isChecked = true
        business.findViewById<View>(R.id.radioNo).performClick()
        business.findViewById<View>(R.id.ll_imageUpload).performClick()
        // Here the image source dialog is reached through ShadowAlertDialog and its first item is
        // clicked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        answerGallery(wizard)
        business.findViewById<Button>(R.id.btn_next).performClick()
        waitUntil { step(wizard) is AddNewMerchantWorkDetailFragment }

        // Step 3: points for every day and Monday's hours.
        val work = step(wizard)!!.requireView()
        // Every day gets 20 points, but only Monday gets hours, which the step accepts as enough.
        for (id in listOf(R.id.et_monday, R.id.et_tuesday, R.id.et_wednesday, R.id.et_thursday, R.id.et_friday, R.id.et_saturday, R.id.et_sunday))
            type(work.findViewById(id), "20")
        pickTime(work.findViewById(R.id.et_monOpen), 9, 0)
        pickTime(work.findViewById(R.id.et_monClose), 18, 30)
        work.findViewById<Button>(R.id.btn_next).performClick()
        waitUntil { step(wizard) is TermsNconditionFragment }
        // The 18:30 picked for Monday's close must be saved as end_time 6:30 PM in the work
        // details JSON.
        assertTrue(prefs().getString(UtilVariables.spMerchantWorkDetailsKey, "")!!.contains("\"end_time\":\"6:30 PM\""))

        // Step 4: I agree opens the signature; a drawn signature uploads and the merchant is added.
        wizard.v<Button>(R.id.btn_next).performClick()
        val sign = Robolectric.buildActivity(DigitalSignatureActivity::class.java, nextStarted(wizard)).setup().get()
        val pad = sign.v<SignatureView>(R.id.signature_view)
        drawStroke(pad)
        sign.v<Button>(R.id.btn_submit).performClick()
        // The merchant is looked up by store name once the uploads and the add call have finished.
        waitUntil { backend.merchants.any { it.storeName == "Corner Books" } }
        val added = backend.merchants.first { it.storeName == "Corner Books" }
        assertEquals("10000003", added.representativeId)
        // The picked subcategory and city reach the backend as ids, Fiction as 11 and London as 1.
        assertEquals(listOf(11), added.subCategoryIds)
        assertEquals(1, added.cityId)
        // The photo, signature and registration file are stored as backend URLs under files/, each
        // with its own name prefix.
        assertTrue(added.imagePath.startsWith(backend.baseUrl + "files/photo"))
        assertTrue(added.signature!!.startsWith(backend.baseUrl + "files/signature"))
        assertTrue(added.details["business_registration_file"].asString.startsWith(backend.baseUrl + "files/business_file"))
        waitUntil { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.successAlertTitle)?.text == sign.getString(R.string.registration_successful_title) }

        // Home lists the user's merchants through get-merchants.
        val list = OtherAPICalls().getAPIService().getMerchantList(prefs().getString("AccessToken", "")!!, 10000003).blockingFirst()
        // The list was fetched with the stored access token for id 10000003 and read with
        // blockingFirst; the new merchant must be its first entry.
        assertEquals("Corner Books", list.merchant_list.first().store_name)
    }

    /** The wizard's own Next button, below the step container. */
    private fun wizardNext(activity: AddMerchantActivity) =
        activity.v<ViewGroup>(R.id.cl_add_merchant).let { it.getChildAt(it.childCount - 1) }.performClick()

    @Test
    fun addMerchantKeepsItsStepWhenRecreated() {
        loginAs("10000003")
        grantAll()
        val controller = Robolectric.buildActivity(AddMerchantActivity::class.java).setup()
        // Two Next clicks advance from step 1 to the work-details step.
        repeat(2) { wizardNext(controller.get()); waitUntil { true } }
        // After recreation the same step must be showing, with three back stack entries, and one
        // more Next must reach the terms step.
        controller.recreate()
        waitUntil { true }
        val wizard = controller.get()
        assertTrue(step(wizard) is AddNewMerchantWorkDetailFragment)
        assertEquals(3, wizard.supportFragmentManager.backStackEntryCount)
        wizardNext(wizard)
        waitUntil { true }
        assertTrue(step(wizard) is TermsNconditionFragment)
    }
}
