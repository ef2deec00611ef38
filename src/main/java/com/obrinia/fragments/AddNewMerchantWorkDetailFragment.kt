/*
 * Collects a merchant's weekly opening hours and per-day points values, checks them, and saves
 * them as one JSON string in the default shared preferences. Tapping a time field opens a time
 * picker that writes a 12-hour text such as "3:05 PM" into that field. Toggling a day's checkbox
 * shows or hides that day's time row and updates the matching open flag. The next button validates
 * the fields, builds the JSON, saves it, sets the add-merchant step to 3 and swaps in the terms
 * fragment. The seven open flags are the state shared by the checkbox handler, the validation and
 * the JSON builder, and all three read them in the same Monday-to-Sunday order.
 */
package com.obrinia.fragments

import android.app.TimePickerDialog
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.shuhart.stepview.StepView
import com.obrinia.R
import com.obrinia.activities.AddMerchantActivity
import com.obrinia.utils.UtilClasses
import com.obrinia.utils.UtilVariables
import com.obrinia.validation.InputValidations
import kotlinx.android.synthetic.main.fragment_add_new_merchand_work_detail.view.*
import java.util.Calendar

/**
 * Acts as its own click and checked-change listener, so onClick and onCheckedChanged tell the
 * views apart by id instead of using one lambda per view.
 */
class AddNewMerchantWorkDetailFragment : Fragment(), View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {

    /**
     * Appended to every points value when the JSON is built, so a typed "10" is stored as "10%".
     */
    private val postFix: String = "%"
    /**
     * Each day starts as open; only onCheckedChanged sets these flags, and validation and JSON
     * building read them to treat a day as open or closed.
     */
    private var isMondayOpen = true
    private var isTuesdayOpen = true
    private var isWednesdayOpen = true
    private var isThursdayOpen = true
    private var isFridayOpen = true
    private var isSaturdayOpen = true
    private var isSundayOpen = true

    /**
     * Assigned in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException, so every other method relies on the view having been
     * created first.
     */
    private lateinit var inflateView: View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        inflateView = inflater.inflate(R.layout.fragment_add_new_merchand_work_detail, container, false)
        // Must run after inflateView is assigned, since the listener setup reads the inflated
        // child views through it.
        initTimeTextViews()
        return inflateView
    }

    /**
     * Routes all fourteen time fields and the next button to onClick, and all seven day checkboxes
     * to onCheckedChanged.
     */
    private fun initTimeTextViews() {
        inflateView.et_monOpen.setOnClickListener(this@AddNewMerchantWorkDetailFragment)
        inflateView.et_monClose.setOnClickListener(this@AddNewMerchantWorkDetailFragment)
        inflateView.et_tueOpen.setOnClickListener(this@AddNewMerchantWorkDetailFragment)
        inflateView.et_tueClose.setOnClickListener(this@AddNewMerchantWorkDetailFragment)
        inflateView.et_wedOpen.setOnClickListener(this@AddNewMerchantWorkDetailFragment)
        inflateView.et_wedClose.setOnClickListener(this@AddNewMerchantWorkDetailFragment)
        inflateView.et_thurOpen.setOnClickListener(this@AddNewMerchantWorkDetailFragment)
        inflateView.et_thurClose.setOnClickListener(this@AddNewMerchantWorkDetailFragment)
        inflateView.et_friOpen.setOnClickListener(this@AddNewMerchantWorkDetailFragment)
        inflateView.et_friClose.setOnClickListener(this@AddNewMerchantWorkDetailFragment)
        inflateView.et_satOpen.setOnClickListener(this@AddNewMerchantWorkDetailFragment)
        inflateView.et_satClose.setOnClickListener(this@AddNewMerchantWorkDetailFragment)
        inflateView.et_sunOpen.setOnClickListener(this@AddNewMerchantWorkDetailFragment)
        inflateView.et_sunClose.setOnClickListener(this@AddNewMerchantWorkDetailFragment)
        inflateView.btn_next.setOnClickListener(this@AddNewMerchantWorkDetailFragment)
        inflateView.cb_monday.setOnCheckedChangeListener(this@AddNewMerchantWorkDetailFragment)
        inflateView.cb_tuesday.setOnCheckedChangeListener(this@AddNewMerchantWorkDetailFragment)
        inflateView.cb_wednesday.setOnCheckedChangeListener(this@AddNewMerchantWorkDetailFragment)
        inflateView.cb_thursday.setOnCheckedChangeListener(this@AddNewMerchantWorkDetailFragment)
        inflateView.cb_friday.setOnCheckedChangeListener(this@AddNewMerchantWorkDetailFragment)
        inflateView.cb_saturday.setOnCheckedChangeListener(this@AddNewMerchantWorkDetailFragment)
        inflateView.cb_sunday.setOnCheckedChangeListener(this@AddNewMerchantWorkDetailFragment)
    }

    /**
     * Opens a time picker seeded with the current time and, when a time is chosen, writes it into
     * the given field as formatted text.
     */
    private fun initTimePicker(textView: TextInputEditText) {
        val calendar = Calendar.getInstance()
        // Converts the picker's 24-hour values to a 12-hour string; for example hour 15 and minute
        // 5 give "3:05 PM".
        val picker = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
            // Shown on a 12-hour clock with an AM/PM suffix
            var amPm = "AM"
            var hour12 = hour
            // Hours 13 to 23 lose 12 and become PM, so 23 becomes 11 PM.
            if (hour > 12) {
                hour12 -= 12
                amPm = "PM"
            } else if (hour == 0) {
                hour12 += 12
            } else if (hour == 12) {
                amPm = "PM"
            }
            // Pads single-digit minutes so that minute 7 shows as "07" and not "7".
            val min = if (minute < 10) "0$minute" else "$minute"
            textView.setText("$hour12:$min $amPm")
        }
        // The last argument false asks for the picker in 12-hour mode, which matches the text
        // written by the listener.
        TimePickerDialog(
            context,
            picker,
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            false
        ).show()
    }

    override fun onClick(v: View?) {
        // A null view or an unknown id matches no branch, so the click is ignored.
        when (v?.id) {
            R.id.et_monOpen -> initTimePicker(inflateView.et_monOpen)
            R.id.et_monClose -> initTimePicker(inflateView.et_monClose)
            R.id.et_tueOpen -> initTimePicker(inflateView.et_tueOpen)
            R.id.et_tueClose -> initTimePicker(inflateView.et_tueClose)
            R.id.et_wedOpen -> initTimePicker(inflateView.et_wedOpen)
            R.id.et_wedClose -> initTimePicker(inflateView.et_wedClose)
            R.id.et_thurOpen -> initTimePicker(inflateView.et_thurOpen)
            R.id.et_thurClose -> initTimePicker(inflateView.et_thurClose)
            R.id.et_friOpen -> initTimePicker(inflateView.et_friOpen)
            R.id.et_friClose -> initTimePicker(inflateView.et_friClose)
            R.id.et_satOpen -> initTimePicker(inflateView.et_satOpen)
            R.id.et_satClose -> initTimePicker(inflateView.et_satClose)
            R.id.et_sunOpen -> initTimePicker(inflateView.et_sunOpen)
            R.id.et_sunClose -> initTimePicker(inflateView.et_sunClose)
            R.id.btn_next -> saveMerchantWorkDetails()
        }
    }

    override fun onCheckedChanged(checkView: CompoundButton?, checkBool: Boolean) {
        when (checkView?.id) {
            R.id.cb_monday -> {
                // Unchecking hides the day's time row and marks the day closed; the closed flag
                // makes validation skip its times and makes the JSON carry blank times for it.
                inflateView.ll_cb_monday.visibility = if (checkBool) View.VISIBLE else View.GONE
                isMondayOpen = checkBool
            }
            R.id.cb_tuesday -> {
                inflateView.ll_cb_tuesday.visibility = if (checkBool) View.VISIBLE else View.GONE
                isTuesdayOpen = checkBool
            }
            R.id.cb_wednesday -> {
                inflateView.ll_cb_wednesday.visibility = if (checkBool) View.VISIBLE else View.GONE
                isWednesdayOpen = checkBool
            }
            R.id.cb_thursday -> {
                inflateView.ll_cb_thursday.visibility = if (checkBool) View.VISIBLE else View.GONE
                isThursdayOpen = checkBool
            }
            R.id.cb_friday -> {
                inflateView.ll_cb_friday.visibility = if (checkBool) View.VISIBLE else View.GONE
                isFridayOpen = checkBool
            }
            R.id.cb_saturday -> {
                inflateView.ll_cb_saturday.visibility = if (checkBool) View.VISIBLE else View.GONE
                isSaturdayOpen = checkBool
            }
            R.id.cb_sunday -> {
                inflateView.ll_cb_sunday.visibility = if (checkBool) View.VISIBLE else View.GONE
                isSundayOpen = checkBool
            }
        }
    }

    /**
     * Every check runs before any result is combined, because each result is stored in a value
     * first; this lets all the checks see their fields instead of stopping at the first failure.
     */
    private fun validateFields(): Boolean {
        // The !! calls throw a NullPointerException if the fragment has no context, so this must
        // only run while the fragment is attached.
        val inputValidation = InputValidations(context!!)

        // The seven points fields are each checked with editTextPointValidation, whether or not
        // their day is open.
        val mInputMonday =
            inputValidation.editTextPointValidation(context!!, inflateView.et_monday)
        val mInputTuesday =
            inputValidation.editTextPointValidation(context!!, inflateView.et_tuesday)
        val mInputWednesday =
            inputValidation.editTextPointValidation(context!!, inflateView.et_wednesday)
        val mInputThursday =
            inputValidation.editTextPointValidation(context!!, inflateView.et_thursday)
        val mInputFriday = inputValidation.editTextPointValidation(context!!, inflateView.et_friday)
        val mInputSaturday =
            inputValidation.editTextPointValidation(context!!, inflateView.et_saturday)
        val mInputSunday = inputValidation.editTextPointValidation(context!!, inflateView.et_sunday)

        // Each day's time check returns false for a closed day and also for an open day whose
        // check fails.
        val mInputWorkingMon = workingHrsValidation(
            inputValidation,
            isMondayOpen,
            inflateView.et_monOpen,
            inflateView.et_monClose,
            inflateView.input_monOpen,
            inflateView.input_monClose
        )

        val mInputWorkingTue = workingHrsValidation(
            inputValidation,
            isTuesdayOpen,
            inflateView.et_tueOpen,
            inflateView.et_tueClose,
            inflateView.input_tueOpen,
            inflateView.input_tueClose
        )

        val mInputWorkingWed = workingHrsValidation(
            inputValidation,
            isWednesdayOpen,
            inflateView.et_wedOpen,
            inflateView.et_wedClose,
            inflateView.input_wedOpen,
            inflateView.input_wedClose
        )

        val mInputWorkingThu = workingHrsValidation(
            inputValidation,
            isThursdayOpen,
            inflateView.et_thurOpen,
            inflateView.et_thurClose,
            inflateView.input_thurOpen,
            inflateView.input_thurClose
        )

        val mInputWorkingFri = workingHrsValidation(
            inputValidation,
            isFridayOpen,
            inflateView.et_friOpen,
            inflateView.et_friClose,
            inflateView.input_friOpen,
            inflateView.input_friClose
        )

        val mInputWorkingSat = workingHrsValidation(
            inputValidation,
            isSaturdayOpen,
            inflateView.et_satOpen,
            inflateView.et_satClose,
            inflateView.input_satOpen,
            inflateView.input_satClose
        )

        val mInputWorkingSun = workingHrsValidation(
            inputValidation,
            isSundayOpen,
            inflateView.et_sunOpen,
            inflateView.et_sunClose,
            inflateView.input_sunOpen,
            inflateView.input_sunClose
        )

        // Fails with a message only when no day at all returns true from its time check; if at
        // least one day passes, the result depends only on the points checks below.
        if (!mInputWorkingMon &&
            !mInputWorkingTue &&
            !mInputWorkingWed &&
            !mInputWorkingWed &&
            !mInputWorkingThu &&
            !mInputWorkingFri &&
            !mInputWorkingSat &&
            !mInputWorkingSun
        ) {
            showSnackBar("Enter working hours")
            return false
        }

        // All seven points checks must pass for the form to count as valid.
        return mInputMonday &&
                mInputTuesday &&
                mInputWednesday &&
                mInputThursday &&
                mInputFriday &&
                mInputSaturday &&
                mInputSunday
    }

    /**
     * Returns true only when the day is open and both editTextEmptyValidation calls, on the open
     * field and on the close field, return true.
     */
    private fun workingHrsValidation(
        inputValidation: InputValidations,
        isDay: Boolean,
        openEdit: TextInputEditText,
        closeEdit: TextInputEditText,
        openInputLayout: TextInputLayout,
        closeInputLayout: TextInputLayout
    ): Boolean {
        // Starts false, so a closed day yields false without running any field check.
        var mInput = false
        // Both calls are made before the results are combined, so the close field is checked even
        // when the open field fails.
        if (isDay) {
            val mInputOpen = inputValidation.editTextEmptyValidation(
                context!!,
                openEdit,
                openInputLayout
            )
            val mInputClose = inputValidation.editTextEmptyValidation(
                context!!,
                closeEdit,
                closeInputLayout
            )
            // Example: if the open time is set and the close time is blank, only one check passes
            // and the day yields false.
            if (mInputOpen && mInputClose) {
                mInput = true
            }
        }
        return mInput
    }

    /**
     * Runs from the next button; nothing is saved and no navigation happens unless validation
     * passes and every points field is non-empty.
     */
    private fun saveMerchantWorkDetails() {
        if (validateFields()) {
            val monday = getJsonTimeObject(
                inflateView.et_monOpen,
                inflateView.et_monClose,
                "Monday",
                isMondayOpen
            )
            val tuesday = getJsonTimeObject(
                inflateView.et_tueOpen,
                inflateView.et_tueClose,
                "Tuesday",
                isTuesdayOpen
            )
            val wednesday = getJsonTimeObject(
                inflateView.et_wedOpen,
                inflateView.et_wedClose,
                "Wednesday",
                isWednesdayOpen
            )
            val thursday = getJsonTimeObject(
                inflateView.et_thurOpen,
                inflateView.et_thurClose,
                "Thursday",
                isThursdayOpen
            )
            val friday = getJsonTimeObject(
                inflateView.et_friOpen,
                inflateView.et_friClose,
                "Friday",
                isFridayOpen
            )
            val saturday = getJsonTimeObject(
                inflateView.et_satOpen,
                inflateView.et_satClose,
                "Saturday",
                isSaturdayOpen
            )
            val sunday = getJsonTimeObject(
                inflateView.et_sunOpen,
                inflateView.et_sunClose,
                "Sunday",
                isSundayOpen
            )

            // Holds one entry per day; with times filled in, Monday becomes {"start_time":"9:00
            // AM","end_time":"5:00 PM"}.
            var workingHours = JsonObject()
            // The Boolean from getJsonTimeObject picks between adding the time object and adding
            // an empty string for the day.
            if (monday.second)
                workingHours.add("Monday", monday.first)
            else workingHours.addProperty("Monday", "")

            if (tuesday.second)
                workingHours.add("Tuesday", tuesday.first)
            else workingHours.addProperty("Tuesday", "")

            if (wednesday.second)
                workingHours.add("Wednesday", wednesday.first)
            else workingHours.addProperty("Wednesday", "")

            if (thursday.second)
                workingHours.add("Thursday", thursday.first)
            else workingHours.addProperty("Thursday", "")

            if (friday.second)
                workingHours.add("Friday", friday.first)
            else workingHours.addProperty("Friday", "")

            if (saturday.second)
                workingHours.add("Saturday", saturday.first)
            else workingHours.addProperty("Saturday", "")

            if (sunday.second)
                workingHours.add("Sunday", sunday.first)
            else workingHours.addProperty("Sunday", "")

            // The points text is read again here for the JSON, and the step is stopped with a
            // message if any of the seven values is empty.
            val mMonday = inflateView.et_monday.text.toString()
            val mTuesday = inflateView.et_tuesday.text.toString()
            val mWednesday = inflateView.et_wednesday.text.toString()
            val mThursday = inflateView.et_thursday.text.toString()
            val mFriday = inflateView.et_friday.text.toString()
            val mSaturday = inflateView.et_saturday.text.toString()
            val mSunday = inflateView.et_sunday.text.toString()
            if (mMonday.isNotEmpty() &&
                mTuesday.isNotEmpty() &&
                mWednesday.isNotEmpty() &&
                mThursday.isNotEmpty() &&
                mFriday.isNotEmpty() &&
                mSaturday.isNotEmpty() &&
                mSunday.isNotEmpty()
            ) {

                // Values keep the user's text plus the percent suffix, for example "Monday":"10%".
                val pointsAllocation = JsonObject()
                pointsAllocation.addProperty("Monday", mMonday + postFix)
                pointsAllocation.addProperty("Tuesday", mTuesday + postFix)
                pointsAllocation.addProperty("Wednesday", mWednesday + postFix)
                pointsAllocation.addProperty("Thursday", mThursday + postFix)
                pointsAllocation.addProperty("Friday", mFriday + postFix)
                pointsAllocation.addProperty("Saturday", mSaturday + postFix)
                pointsAllocation.addProperty("Sunday", mSunday + postFix)

                // The saved shape is {"points_allocation":{...},"working_hours":{...}}, with the
                // seven day names as keys in both.
                val step3Obj = JsonObject()
                step3Obj.add("points_allocation", pointsAllocation)
                step3Obj.add("working_hours", workingHours)
                // Saving runs before the step number changes and the fragment is replaced, so the
                // JSON is written to preferences before the next step starts.
                saveDataToSharedPreference(step3Obj)

                // The step number is kept in AddMerchantActivity.currentStep and then passed to
                // the activity's StepView, which goes to it with animation on.
                AddMerchantActivity.currentStep = 3
                activity?.findViewById<StepView>(R.id.stepView)?.go(AddMerchantActivity.currentStep, true)
                // addToBackStack lets the back button return from the terms fragment to this one.
                fragmentManager?.beginTransaction()
                    ?.replace(R.id.frame_add_new_merchant, TermsNconditionFragment())
                    ?.addToBackStack(null)?.commit()
            } else {
                // Reached when validation passed but at least one points field is empty.
                showSnackBar("Fill all above fields")
            }
        }
    }

    /**
     * Does nothing if the fragment has no context, and then no data is saved, though the caller
     * still moves on to the next step.
     */
    private fun saveDataToSharedPreference(jsonObject: JsonObject) {
        context?.let {
            val editor = PreferenceManager.getDefaultSharedPreferences(it).edit()
            // apply() writes the value in the background without reporting a result, and a later
            // save with the same key overwrites the earlier value.
            editor.putString(UtilVariables.spMerchantWorkDetailsKey, Gson().toJson(jsonObject)).apply()
        }
    }

    // Builds the start/end time object for a day; blank times when the day is unchecked
    private fun getJsonTimeObject(
        etOpen: TextInputEditText,
        etClose: TextInputEditText,
        day: String,
        isDay: Boolean
    ): Pair<JsonObject, Boolean> {
        // The day name parameter is not used in building the object; the caller adds the object
        // under the day's key itself.
        val timeObject = JsonObject()
        // For an open day the field texts are copied as they are, so an empty field gives an empty
        // start_time or end_time.
        if (isDay) {
            val open = etOpen.text.toString()
            val close = etClose.text.toString()
            timeObject.addProperty("start_time", open)
            timeObject.addProperty("end_time", close)

        } else {
            // A closed day gets empty start_time and end_time strings, not missing keys.
            timeObject.addProperty("start_time", "")
            timeObject.addProperty("end_time", "")
        }
        // The second value is true in both branches, so the caller adds the time object for every
        // day.
        return Pair(timeObject, true)
    }

    /**
     * Shows the message in a snackbar attached to the cl_mwork_detail layout, with an OK button
     * whose action is empty.
     */
    private fun showSnackBar(msg: String) {
        // Without a context no snackbar is shown, and the message is dropped.
        context?.let {
            UtilClasses.showSnackbar(
                it,
                inflateView.cl_mwork_detail,
                msg,
                getString(android.R.string.ok)
            ) {}
        }
    }
}
