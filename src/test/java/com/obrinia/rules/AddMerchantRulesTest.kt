/*
 * Checks input rules of the add-merchant flow in isolation: how the email field sorts text before
 * any request, the work-hours step's required hours and its twelve-hour clock format, and that the
 * wizard opens at step 1 each time. The work-hours test attaches the step fragment directly with
 * commitNow and idles the main looper after each action instead of waiting on a condition.
 */
package com.obrinia.rules

import android.app.TimePickerDialog
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonParser
import com.obrinia.AppTest
import com.obrinia.R
import com.obrinia.activities.AddMerchantActivity
import com.obrinia.activities.DigitalSignatureActivity
import com.obrinia.activities.ValidateEmailActivity
import com.obrinia.fragments.AddNewMerchantWorkDetailFragment
import com.obrinia.fragments.BusinessDetailsFragment
import com.obrinia.fragments.TermsNconditionFragment
import com.obrinia.utils.UtilVariables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AddMerchantRulesTest : AppTest() {

    @Test
    fun emailFieldSortsInputBeforeAnyRequest() {
        val activity = Robolectric.buildActivity(ValidateEmailActivity::class.java).setup().get()
        val field = activity.findViewById<EditText>(R.id.et_email)
        val layout = activity.findViewById<TextInputLayout>(R.id.input_email)
        // Submits the text with the Done action, runs queued work, and requires the progress bar
        // to stay hidden to show no request started, then returns the layout's error text or null.
        fun errorFor(text: String): String? {
            field.setText(text)
            field.onEditorAction(EditorInfo.IME_ACTION_DONE)
            shadowOf(activity.mainLooper).idle()
            assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBLogin).visibility)
            return layout.error?.toString()
        }
        // Letters and digits mixed, or letters alone, are checked as an email; digits alone as a number.
        assertEquals(activity.getString(R.string.emailError), errorFor("abc123"))
        assertEquals(activity.getString(R.string.emailError), errorFor("shop"))
        assertEquals(activity.getString(R.string.editTextNumberErrorMsg), errorFor("12345"))
    }

    @Test
    fun workHoursNeedOneDayAndReadAsTwelveHourClock() {
        val wizard = Robolectric.buildActivity(AddMerchantActivity::class.java).setup().get()
        // The commit is synchronous so the fragment view exists before it is read.
        wizard.supportFragmentManager.beginTransaction()
            .replace(R.id.frame_add_new_merchant, AddNewMerchantWorkDetailFragment()).commitNow()
        val work = wizard.supportFragmentManager.findFragmentById(R.id.frame_add_new_merchant)!!.requireView()
        fun <T : View> v(id: Int): T = work.findViewById(id)
        for (id in listOf(R.id.et_monday, R.id.et_tuesday, R.id.et_wednesday, R.id.et_thursday, R.id.et_friday, R.id.et_saturday, R.id.et_sunday))
            // Points are filled for every day, so the hours are the only missing input.
            v<EditText>(id).setText("15")

        // No day has its hours: nothing is saved and the step stays.
        v<View>(R.id.btn_next).performClick()
        shadowOf(wizard.mainLooper).idle()
        // The hours error is placed on Monday's open field.
        assertEquals(wizard.getString(R.string.workErrorMessage), v<TextInputLayout>(R.id.input_monOpen).error)
        assertFalse(prefs().contains(UtilVariables.spMerchantWorkDetailsKey))

        // Sets a 24-hour time and returns the field text, which shows the conversion: 0:30 gives
        // 12:30 AM, 12:00 gives 12:00 PM and 14:05 gives 2:05 PM; minutes keep two digits, hours
        // do not.
        fun pick(id: Int, hour: Int, minute: Int): String {
            v<View>(id).performClick()
            val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
            dialog.updateTime(hour, minute)
            dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
            return v<EditText>(id).text.toString()
        }
        assertEquals("12:30 AM", pick(R.id.et_monOpen, 0, 30))
        assertEquals("12:00 PM", pick(R.id.et_monClose, 12, 0))
        assertEquals("9:07 AM", pick(R.id.et_tueOpen, 9, 7))
        assertEquals("2:05 PM", pick(R.id.et_tueClose, 14, 5))
        // Unchecking Sunday hides its hours row.
        v<CheckBox>(R.id.cb_sunday).isChecked = false
        assertEquals(View.GONE, v<View>(R.id.ll_cb_sunday).visibility)

        // Monday and Tuesday now have hours, so Next moves to the terms step and saves the JSON.
        v<View>(R.id.btn_next).performClick()
        shadowOf(wizard.mainLooper).idle()
        assertTrue(wizard.supportFragmentManager.findFragmentById(R.id.frame_add_new_merchant) is TermsNconditionFragment)
        val saved = JsonParser.parseString(prefs().getString(UtilVariables.spMerchantWorkDetailsKey, "")).asJsonObject
        val hours = saved["working_hours"].asJsonObject
        assertEquals("12:30 AM", hours["Monday"].asJsonObject["start_time"].asString)
        // Sunday is still saved, with an empty end time, and its points carry a percent sign, so
        // 15 becomes 15%.
        assertEquals("", hours["Sunday"].asJsonObject["end_time"].asString)
        assertEquals("15%", saved["points_allocation"].asJsonObject["Sunday"].asString)
    }

    @Test
    fun addMerchantWizardStartsAtStepOneEachOpening() {
        loginAs("10000003")
        // The activity's own Next is the last view of its layout; the steps carry Next buttons of their own.
        fun step(wizard: AddMerchantActivity) = wizard.supportFragmentManager.findFragmentById(R.id.frame_add_new_merchant)
        val openWizard = { Robolectric.buildActivity(AddMerchantActivity::class.java).setup().get() }
        val next = { wizard: AddMerchantActivity -> wizard.findViewById<ViewGroup>(R.id.cl_add_merchant).let { it.getChildAt(it.childCount - 1) } }
        val first = openWizard()
        // Step 2 reads the countries that step 1 stores.
        waitUntil { prefs().contains("CountryData") }
        // Three clicks on the activity's Next pass steps 1 to 3 without filling any field, and one
        // more on the terms step starts the signature activity.
        repeat(3) { next(first).performClick() }
        waitUntil { step(first) is TermsNconditionFragment }
        next(first).performClick()
        assertEquals(DigitalSignatureActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)

        // A second opening must start again at step 1: one Next reaches the business step, and the
        // activity stays open.
        val again = openWizard()
        next(again).performClick()
        waitUntil { step(again) is BusinessDetailsFragment }
        assertFalse(again.isFinishing)
    }
}
