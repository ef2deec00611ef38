/*
 * Checks text typed into form fields (names, email, digit strings, codes, passwords, zip, phone,
 * address, points, reviews) and shows any failure on the field's layout or on the field itself.
 * Each check reads the field text, usually trimmed, and runs an ordered chain of tests: emptiness
 * first, then pattern or length rules. The first test that fails sets an error message and returns
 * false. Most failures after the emptiness test also hide the soft keyboard through one shared
 * helper. On success the error is cleared and true is returned; the checks share only the pattern
 * strings held in fields, so callers may run them in any order.
 */
package com.obrinia.validation

import android.content.Context
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.obrinia.R
import com.obrinia.customViews.PrefixEditText
import java.util.regex.Pattern

/**
 * The constructor context serves string resources and the input method service. Several methods
 * take their own context parameter, which shadows this one inside those methods.
 */
class InputValidations(val context: Context) {
    /**
     * The pattern has no anchors, but it is only used with matches(), which requires the whole
     * string to match, so it accepts the same strings as an anchored version.
     */
    private val PASSWORD_PATTERN =
        "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$%^&*_+/'\"?:,(>){<}~.-]).{6,20})"
    private val regexPassword =
        "^((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$%^&*_+/'\"?:,(>){<}~.-]).{6,20})\$"
    private val regexEmail = "^\\w+([\\.-]?\\w+)*@[A-Za-z]+([\\.-]?[A-Za-z]+)*(\\.[A-Za-z]{2,3})+$"

    /**
     * Accepts 6 to 20 digits and nothing else. The possessive + after the count does not change
     * which strings match.
     */
    private val regexOnlyNumber = "^\\d{6,20}+$"
    private val regexAccessCode = "^{8}+$"

    private val regexCharachters = "^[A-Za-z]+$"
    /**
     * Accepts words of ASCII letters joined by exactly one space each, so "Ann Lee" passes and
     * "Ann  Lee" or "Ann-Lee" fails.
     */
    private val regexCharWithSpace = "^[a-zA-Z]+( [a-zA-Z]+)*$"

    /**
     * Accepts four or more digits with no upper limit: "123" fails, "12345678" passes.
     */
    private val regexZip = "^\\d{4,}$"
    /**
     * Accepts 8 to 15 digits with no spaces, dashes or plus sign.
     */
    private val regexPhone = "^\\d{8,15}$"
    private val regexSContact = "^\\d{8,20}$"
    /**
     * Accepts runs of non-whitespace joined by single plain spaces. Leading or trailing
     * whitespace, doubled spaces and tabs between words all fail.
     */
    private val regexSpace = "^\\S+(?: \\S+)*\$"
    /**
     * The possessive quantifier still means exactly two digits, so only "00" through "99" match.
     */
    private val regexNumbers = "^\\d{2}+$"
    private val regexCharDigit = "^[a-zA-Z0-9]+$"
    fun inputEditNameTextField(
        inputEditText: TextInputEditText,
        textInputLayout: TextInputLayout,
        errorMessage: String
    ): Boolean {
        // Trimming first means stray outer spaces never reach the single-space regex. Only spacing
        // inside the name is judged.
        val editText = inputEditText.text?.toString()?.trim()
        val regex = Pattern.compile(regexCharWithSpace, Pattern.CASE_INSENSITIVE)
        val matcher = regex.matcher(editText)
        if (editText?.isEmpty() == true) {
            textInputLayout.error = errorMessage
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else if (!matcher.matches()) {
            // Both resource strings are joined because a regex miss can come from a non-letter or
            // from doubled inner spaces, and the check cannot tell which.
            textInputLayout.error = context.getString(R.string.characterError) + " or " + context.getString(R.string.removeSpaceError)
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else if (editText?.length !in 3..30) {
            textInputLayout.error = context.getString(R.string.characterLengthError)
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else {
            textInputLayout.isErrorEnabled = false
        }
        return true
    }

    fun inputEditMerchantNameTextField(
        inputEditText: TextInputEditText,
        textInputLayout: TextInputLayout,
        errorMessage: String
    ): Boolean {
        val editText = inputEditText.text?.toString()?.trim()
        val regex = Pattern.compile(regexCharWithSpace, Pattern.CASE_INSENSITIVE)
        val matcher = regex.matcher(editText)
        if (editText?.isEmpty() == true) {
            textInputLayout.error = errorMessage
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else if (!matcher.matches()) {
            textInputLayout.error = context.getString(R.string.characterError) + " or " + context.getString(R.string.removeSpaceError)
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else if (editText?.length !in 3..20) {
            textInputLayout.error = context.getString(R.string.merchantCharacterLengthError)
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else {
            textInputLayout.isErrorEnabled = false
        }
        return true
    }

    fun inoutEditTextEmail(
        inputEditText: TextInputEditText,
        textInputLayout: TextInputLayout,
        errorMessage: String
    ): Boolean {
        // Unlike the name checks, the empty case uses a fixed literal message. The caller's
        // errorMessage is shown only when the format test fails.
        val editTextEmail = inputEditText.text?.toString()?.trim()
        // Uses the Android platform's built-in email pattern, not the regexEmail field.
        val regex = Patterns.EMAIL_ADDRESS
        if (editTextEmail?.isEmpty() == true) {
            textInputLayout.error = "Enter email address"
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else if (!regex.matcher(editTextEmail).matches()) {
            textInputLayout.error = errorMessage
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else {
            textInputLayout.isErrorEnabled = false
        }
        return true
    }

    fun inputEditTextNumber(
        context: Context,
        inputEditText: TextInputEditText,
        textInputLayout: TextInputLayout,
        fieldName: String
    ): Boolean {
        // The context parameter, not the class property, supplies the error string below. An empty
        // field reports "Enter " plus fieldName and leaves the keyboard open.
        val editTextNumber = inputEditText.text.toString().trim()
        val regex = Pattern.compile(regexOnlyNumber, Pattern.CASE_INSENSITIVE)
        val matcher = regex.matcher(editTextNumber)
        if (editTextNumber.isEmpty()) {
            textInputLayout.error = "Enter $fieldName"
            textInputLayout.isHintEnabled = true
            return false
        } else if (!matcher.matches()) {
            textInputLayout.error = context.getString(R.string.editTextNumberErrorMsg)
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else {
            textInputLayout.isErrorEnabled = false
        }
        return true
    }

    fun inputEditAccessCodeTextNumber(
        context: Context,
        inputEditText: TextInputEditText,
        textInputLayout: TextInputLayout,
        fieldName: String
    ): Boolean {
        val editTextNumber = inputEditText.text.toString().trim()
        if (editTextNumber.isEmpty()) {
            textInputLayout.error = "Enter $fieldName"
            textInputLayout.isHintEnabled = true
            return false
        } else if (editTextNumber.length < 8) {
            textInputLayout.error = context.getString(R.string.editTextCodeNumberErrorMsg)
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else {
            // This clears with an empty string rather than by disabling the error, so the layout's
            // error setting stays on.
            textInputLayout.error = ""
        }
        return true
    }

    fun inputEditTextPassword(
        inputEditText: TextInputEditText,
        textInputLayout: TextInputLayout,
        message: String
    ): Boolean {
        val editTextPassword = inputEditText.text.toString().trim()
        /*
        * include 1 small character, 1 upper character, 1 number, 1 special character
        * and be 6 to 20 characters long
        * */
        val regex = Pattern.compile(PASSWORD_PATTERN)
        // Besides the length of 6 to 20, the lookaheads require at least one digit, one lowercase
        // letter, one uppercase letter and one character from the listed symbol set. "Abc12!"
        // passes and "abc12!" fails.
        val matcher = regex.matcher(editTextPassword)
        Log.d("testPass", matcher.matches().toString())

        // The empty test comes after matching, but an empty string fails the pattern anyway, so
        // the order only decides which message appears.
        if (editTextPassword.isEmpty()) {
            textInputLayout.error = "Enter password"
            textInputLayout.isHintEnabled = true
            return false
        } else if (!matcher.matches()) {
            textInputLayout.error = message
            textInputLayout.isHintEnabled = true
            return false
        } else {
            textInputLayout.error = ""
        }
        return true
    }

    fun inputEditTextConfirmPassword(
        context: Context,
        password: String, cPassword: String, textInputLayout: TextInputLayout
    ): Boolean {
        // The two strings are compared as given, with no trimming and case-sensitive. Callers must
        // pass the raw or trimmed values consistently.
        if (password != cPassword) {
            textInputLayout.error = context.getString(R.string.confirmPasswordErrorMsg)
            return false
        } else {
            // Clears in both ways: disables the error and sets it to an empty string.
            textInputLayout.isErrorEnabled = false
            textInputLayout.error = ""
        }
        return true
    }

    fun inputEditTextEmptyField(
        inputEditText: TextInputEditText, textInputLayout: TextInputLayout, filedName: String
    ): Boolean {
        val editTextEmptyField = inputEditText.text.toString()

        // Whitespace-only input counts as empty. On success the untrimmed text stays in the field.
        if (editTextEmptyField.trim().isEmpty()) {
            textInputLayout.error = "Enter $filedName"
            textInputLayout.isHintEnabled = true
            return false
        } else {
            textInputLayout.error = ""
        }
        return true
    }

    fun inputEditZipEmptyField(
        inputEditText: TextInputEditText, textInputLayout: TextInputLayout, filedName: String
    ): Boolean {
        val editTextEmptyField = inputEditText.text.toString().trim()

        val regex = Pattern.compile(regexZip, Pattern.CASE_INSENSITIVE)
        val matcher = regex.matcher(editTextEmptyField)

        if (editTextEmptyField.isEmpty()) {
            textInputLayout.error = "Enter $filedName"
            textInputLayout.isHintEnabled = true
            return false
        } else if (!matcher.matches()) {
            textInputLayout.error = context.getString(R.string.editTextZipValidationError)
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else {
            // A zip made only of digits, with at least four of them, reaches this branch.
            textInputLayout.isErrorEnabled = false
        }
        return true
    }

    fun inputEditTextRegNumber(
        inputEditText: TextInputEditText, textInputLayout: TextInputLayout, fieldName: String
    ): Boolean {
        val editTextRegField = inputEditText.text.toString().trim()

        // Letters and digits only, so any space or symbol fails here with "Enter valid" plus
        // fieldName.
        val regex = Pattern.compile(regexCharDigit, Pattern.CASE_INSENSITIVE)
        val matcher = regex.matcher(editTextRegField)

        val regexSpace = Pattern.compile(regexSpace)
        val matchSpace = regexSpace.matcher(editTextRegField)

        if (editTextRegField.isEmpty()) {
            textInputLayout.error = "Enter $fieldName"
            textInputLayout.isHintEnabled = true
            return false
        } else if (!matcher.matches()) {
            textInputLayout.error = "Enter valid $fieldName"
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else if (!matchSpace.matches()) {
            textInputLayout.error = context.getString(R.string.remove_space)
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else {
            textInputLayout.isErrorEnabled = false
        }
        return true
    }

    fun inputEditTextPhone(
        inputEditText: TextInputEditText, textInputLayout: TextInputLayout, fieldName: String
    ): Boolean {
        // Spacing is tested before the digit rule. "1234  5678" fails with the space message,
        // while "1234 5678" passes the space test and then fails the phone pattern.
        val editTextPhoneField = inputEditText.text.toString().trim()

        val regex = Pattern.compile(regexSpace)
        val matcher = regex.matcher(editTextPhoneField)

        val regexPhone = Pattern.compile(regexPhone, Pattern.CASE_INSENSITIVE)
        val matchPhone = regexPhone.matcher(editTextPhoneField)

        if (editTextPhoneField.isEmpty()) {
            // Here fieldName is shown as the whole error message, not put into an "Enter ..."
            // template.
            textInputLayout.error = fieldName
            textInputLayout.isHintEnabled = true
            return false
        } else if (!matcher.matches()) {
            textInputLayout.error = context.getString(R.string.remove_space)
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else if (!matchPhone.matches()) {
            textInputLayout.error = context.getString(R.string.editTextPhoneValidationError)
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else {
            textInputLayout.isErrorEnabled = false
        }
        return true
    }

    fun inputEditTextStoreContact(
        inputEditText: TextInputEditText, textInputLayout: TextInputLayout
    ): Boolean {
        // Same order as the phone check, but accepts 8 to 20 digits and uses fixed resource
        // messages for every case.
        val editTextContactField = inputEditText.text.toString().trim()

        val regex = Pattern.compile(regexSpace)
        val matcher = regex.matcher(editTextContactField)

        val regexContact = Pattern.compile(regexSContact, Pattern.CASE_INSENSITIVE)
        val matchContact = regexContact.matcher(editTextContactField)
        if (editTextContactField.isEmpty()) {
            textInputLayout.error = context.getString(R.string.emptyPhoneNumber)
            textInputLayout.isHintEnabled = true
            return false
        } else if (!matcher.matches()) {
            textInputLayout.error = context.getString(R.string.remove_space)
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else if (!matchContact.matches()) {
            textInputLayout.error = context.getString(R.string.editTextContactValidationError)
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else {
            textInputLayout.isErrorEnabled = false
        }
        return true
    }

    fun inputEditTextAddress(
        inputEditText: TextInputEditText, textInputLayout: TextInputLayout
    ): Boolean {
        val editTextAddressField = inputEditText.text.toString().trim()

        val regex = Pattern.compile(regexSpace)
        val matcher = regex.matcher(editTextAddressField)

        if (editTextAddressField.isEmpty()) {
            textInputLayout.error = context.getString(R.string.emptyAddress)
            textInputLayout.isHintEnabled = true
            return false
        } else if (editTextAddressField.length < 3) {
            textInputLayout.error = context.getString(R.string.editTextAddressError)
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else if (!matcher.matches()) {
            textInputLayout.error = context.getString(R.string.remove_space)
            textInputLayout.isHintEnabled = true
            hideKeyboardFrom(inputEditText)
            return false
        } else {
            textInputLayout.isErrorEnabled = false
        }
        return true
    }

    /**
     * Errors go directly on the field because no layout is passed, and null clears them on
     * success.
     */
    fun editTextPointValidation(context: Context, inputEditText: PrefixEditText): Boolean {
        val editTextPoint = inputEditText.text.toString().trim()

        if (editTextPoint.isEmpty()) {
            inputEditText.error = context.getString(R.string.pointsErrorMessage)
            return false
        } else if (!Pattern.compile(regexNumbers, Pattern.CASE_INSENSITIVE).matcher(editTextPoint)
                .matches()
        ) {
            inputEditText.error = context.getString(R.string.editTextOnlyNumberErrorMsg)
            hideKeyboardFrom(inputEditText)
            return false
        } else if (editTextPoint.toInt() < 15) {
            inputEditText.error = context.getString(R.string.pointsLimitError)
            hideKeyboardFrom(inputEditText)
            return false
        }
        inputEditText.setError(null)
        return true
    }

    fun editTextEmptyValidation(
        context: Context, inputEditText: TextInputEditText, textInputLayout: TextInputLayout
    ): Boolean {
        val editTextEmptyField = inputEditText.text.toString()

        // Whitespace-only text fails with a single fixed resource message, and the keyboard is not
        // hidden.
        if (editTextEmptyField.trim().isEmpty()) {
            textInputLayout.error = context.getString(R.string.workErrorMessage)
            return false
        } else {
            textInputLayout.isErrorEnabled = false
        }
        return true
    }

    fun editTextReviewValidation(
        inputEditText: TextInputEditText, textInputLayout: TextInputLayout
    ): Boolean {
        val editTextEmptyField = inputEditText.text.toString()

        // An empty review is valid, and the error is cleared. A review of spaces alone is not.
        if (editTextEmptyField.isEmpty()) {
            // The keyboard is hidden even on this valid path.
            hideKeyboardFrom(inputEditText)
            textInputLayout.error = null
            return true
        } else {
            // matches() with "\s+" flags only text made entirely of whitespace. Text with words
            // plus extra spaces passes unchanged.
            if (Pattern.compile("\\s+", Pattern.CASE_INSENSITIVE).matcher(editTextEmptyField)
                    .matches()
            ) {
                textInputLayout.error = context.getString(R.string.remove_space)
                hideKeyboardFrom(inputEditText)
                return false
            } else {
                textInputLayout.error = null
            }
        }
        return true
    }

    private fun hideKeyboardFrom(view: View) {
        // Uses the class context, so the helper works even where a method's own context parameter
        // differs. Flags of 0 ask for an unconditional hide of the keyboard attached to the view's
        // window.
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(
            view.windowToken,
            0
        )
    }
}
