/*
 * Runs each InputValidations check against a real TextInputEditText and TextInputLayout and
 * asserts on the returned Boolean and on the error text the layout shows. Expected messages come
 * either from string resources through s(), or from the label passed in: for example, the label
 * "uid" produces "Enter uid" when the field is empty. One field and one layout are reused across
 * every call in a test. The helper asserts that a passing check leaves no error, so a pass that
 * follows a failure also proves the check clears the old message.
 */
package com.obrinia.rules

import android.view.ContextThemeWrapper
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.obrinia.R
import com.obrinia.customViews.PrefixEditText
import com.obrinia.validation.InputValidations
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InputValidationsTest {

    /**
     * Material text fields need an app theme, so the application is wrapped in AppTheme. It is
     * lazy, so the application is read only when a test first uses it.
     */
    private val context by lazy { ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme) }
    private val validations by lazy { InputValidations(context) }
    private val edit by lazy { TextInputEditText(context) }
    private val layout by lazy { TextInputLayout(context) }

    /**
     * Reads a string resource so expected messages follow the resources rather than fixed text.
     */
    private fun s(id: Int) = context.getString(id)

    /** Runs [check] on [text]: null when it passes (and leaves no error), else the error it shows. */
    private fun run(text: String, check: InputValidations.(TextInputEditText, TextInputLayout) -> Boolean): String? {
        edit.setText(text)
        // The check is an extension lambda, so it runs with validations as its receiver.
        if (validations.check(edit, layout)) {
            assertTrue(text, layout.error.isNullOrEmpty())
            return null
        }
        // On failure, returns the error the layout shows.
        return layout.error.toString()
    }

    @Test
    fun numberAcceptsSixToTwentyDigits() {
        // The label only feeds the empty message. Accepted inputs are 6 to 20 digits: 5 or 21
        // digits fail, and so does a letter among digits. " 10000001 " passes, so the text is
        // trimmed before checking.
        val check: InputValidations.(TextInputEditText, TextInputLayout) -> Boolean = { e, l -> inputEditTextNumber(context, e, l, "uid") }
        assertEquals("Enter uid", run("", check))
        for (bad in listOf("12345", "123456789012345678901", "123a56")) assertEquals(bad, s(R.string.editTextNumberErrorMsg), run(bad, check))
        for (good in listOf("123456", "12345678901234567890", " 10000001 ")) assertNull(good, run(good, check))
    }

    @Test
    fun emailUsesPlatformPattern() {
        // Spaces alone count as empty and get the fixed "Enter email address". The custom message
        // appears only for a malformed address such as "ann@".
        val check: InputValidations.(TextInputEditText, TextInputLayout) -> Boolean = { e, l -> inoutEditTextEmail(e, l, "bad email") }
        assertEquals("Enter email address", run("  ", check))
        assertEquals("bad email", run("ann@", check))
        assertNull(run("ann.lee@shop.co.uk", check))
    }

    @Test
    fun accessCodeNeedsEightCharacters() {
        // Length is the rule: 7 characters fail, while 8 letters and digits pass.
        val check: InputValidations.(TextInputEditText, TextInputLayout) -> Boolean = { e, l -> inputEditAccessCodeTextNumber(context, e, l, "code") }
        assertEquals("Enter code", run("", check))
        assertEquals(s(R.string.editTextCodeNumberErrorMsg), run("1234567", check))
        assertNull(run("abcd1234", check))
    }

    @Test
    fun passwordNeedsCasesDigitSymbolAndLength() {
        // Passwords need 6 to 20 characters after trimming, with at least one upper-case letter,
        // lower-case letter, digit and symbol. Each failing sample lacks exactly one of these or
        // has the wrong length (5 or 21 characters).
        val check: InputValidations.(TextInputEditText, TextInputLayout) -> Boolean = { e, l -> inputEditTextPassword(e, l, "weak") }
        assertEquals("Enter password", run(" ", check))
        for (bad in listOf("Ab1!x", "Abcdefgh1!Abcdefgh1!x", "abc1!xy", "ABC1!XY", "Abcd!xy", "Abcd1xy"))
            assertEquals(bad, "weak", run(bad, check))
        for (good in listOf("Ab1!xy", " Secret@123 ", "Abcdefgh1!Abcdefgh1!")) assertNull(good, run(good, check))
    }

    @Test
    fun confirmPasswordIsExact() {
        // The comparison is case-sensitive and does not trim, so a trailing space fails even
        // though the password check itself trims.
        assertEquals(false, validations.inputEditTextConfirmPassword(context, "Secret@123", "secret@123", layout))
        assertEquals(s(R.string.confirmPasswordErrorMsg), layout.error)
        assertEquals(false, validations.inputEditTextConfirmPassword(context, "Secret@123", "Secret@123 ", layout))
        assertTrue(validations.inputEditTextConfirmPassword(context, "Secret@123", "Secret@123", layout))
        // This pass follows two failures on the same layout, so the error must have been cleared.
        assertTrue(layout.error.isNullOrEmpty())
    }

    @Test
    fun emptyFieldsAndWorkHours() {
        // A space followed by a tab still counts as empty.
        assertEquals("Enter name", run(" \t", { e, l -> inputEditTextEmptyField(e, l, "name") }))
        assertNull(run("x", { e, l -> inputEditTextEmptyField(e, l, "name") }))
        // editTextEmptyValidation takes no label and always shows the workErrorMessage resource.
        assertEquals(s(R.string.workErrorMessage), run("  ", { e, l -> editTextEmptyValidation(context, e, l) }))
        assertNull(run("09:00", { e, l -> editTextEmptyValidation(context, e, l) }))
    }

    @Test
    fun storeContactAndPhone() {
        val contact: InputValidations.(TextInputEditText, TextInputLayout) -> Boolean = { e, l -> inputEditTextStoreContact(e, l) }
        // Spacing is judged before format: a double space gets the remove_space message, while a
        // single space fails as a bad contact. Lengths of 8 to 20 digits pass.
        assertEquals(s(R.string.emptyPhoneNumber), run("", contact))
        assertEquals(s(R.string.remove_space), run("1234  5678", contact))
        for (bad in listOf("1234 5678", "1234567", "123456789012345678901")) assertEquals(bad, s(R.string.editTextContactValidationError), run(bad, contact))
        for (good in listOf("12345678", "12345678901234567890")) assertNull(good, run(good, contact))

        val phone: InputValidations.(TextInputEditText, TextInputLayout) -> Boolean = { e, l -> inputEditTextPhone(e, l, "Enter phone") }
        assertEquals("Enter phone", run("", phone))
        // Unlike the contact check, a single tab is already reported as a spacing error. 15 digits
        // pass and 16 fail.
        assertEquals(s(R.string.remove_space), run("1234\t5678", phone))
        assertEquals(s(R.string.editTextPhoneValidationError), run("1234567890123456", phone))
        assertNull(run("123456789012345", phone))
    }

    @Test
    fun addressZipAndRegistrationNumber() {
        val address: InputValidations.(TextInputEditText, TextInputLayout) -> Boolean = { e, l -> inputEditTextAddress(e, l) }
        // Empty, too short ("ab") and double-spaced addresses each get their own message, and a
        // single-spaced address passes.
        assertEquals(s(R.string.emptyAddress), run("", address))
        assertEquals(s(R.string.editTextAddressError), run("ab", address))
        assertEquals(s(R.string.remove_space), run("1  High St", address))
        assertNull(run("1 High St", address))

        val zip: InputValidations.(TextInputEditText, TextInputLayout) -> Boolean = { e, l -> inputEditZipEmptyField(e, l, "zip") }
        assertEquals("Enter zip", run("", zip))
        // A 3-digit zip fails and a 6-digit zip passes.
        assertEquals(s(R.string.editTextZipValidationError), run("123", zip))
        assertNull(run("123456", zip))

        val reg: InputValidations.(TextInputEditText, TextInputLayout) -> Boolean = { e, l -> inputEditTextRegNumber(e, l, "number") }
        assertEquals("Enter number", run("", reg))
        // The invalid message is "Enter valid " followed by the label. The inner space makes "AB
        // 12" invalid.
        assertEquals("Enter valid number", run("AB 12", reg))
        assertNull(run("AB12", reg))
    }

    @Test
    fun namesAreWordsOfLettersWithinLength() {
        val name: InputValidations.(TextInputEditText, TextInputLayout) -> Boolean = { e, l -> inputEditNameTextField(e, l, "Enter name") }
        // The letters error is two resources joined by " or ".
        val letters = s(R.string.characterError) + " or " + s(R.string.removeSpaceError)
        assertEquals("Enter name", run(" ", name))
        // A double space or a digit gives the letters error. 2 or 31 letters give the length
        // error, so names run from 3 to 30 characters. Surrounding spaces are trimmed, and one
        // inner space is allowed.
        for (bad in listOf("Ann  Lee", "Ann1")) assertEquals(bad, letters, run(bad, name))
        for (bad in listOf("Al", "A".repeat(31))) assertEquals(bad, s(R.string.characterLengthError), run(bad, name))
        assertNull(run(" Ann Lee ", name))

        val merchant: InputValidations.(TextInputEditText, TextInputLayout) -> Boolean = { e, l -> inputEditMerchantNameTextField(e, l, "Enter name") }
        // Merchant names stop at 20 characters: 21 fail and 20 pass.
        assertEquals(s(R.string.merchantCharacterLengthError), run("A".repeat(21), merchant))
        assertNull(run("A".repeat(20), merchant))
    }

    @Test
    fun reviewMayBeEmptyButNotSpacesAlone() {
        val review: InputValidations.(TextInputEditText, TextInputLayout) -> Boolean = { e, l -> editTextReviewValidation(e, l) }
        // An empty review passes, but text made only of spaces is rejected with remove_space.
        assertNull(run("", review))
        assertNull(run("Great coffee, friendly staff", review))
        assertEquals(s(R.string.remove_space), run("   ", review))
    }

    @Test
    fun pointsAreTwoDigitsFromFifteen() {
        // PrefixEditText has no layout, so the error is read from the view's own error.
        val points = PrefixEditText(context)
        fun check(text: String): String? {
            points.setText(text)
            return if (validations.editTextPointValidation(context, points)) { assertNull(points.error); null } else points.error.toString()
        }
        // An empty field gets the points message. Anything other than exactly two digits gets the
        // only-number message. 14 is below the limit, and 15 through 99 pass.
        assertEquals(s(R.string.pointsErrorMessage), check(""))
        for (bad in listOf("5", "150", "1a")) assertEquals(bad, s(R.string.editTextOnlyNumberErrorMsg), check(bad))
        assertEquals(s(R.string.pointsLimitError), check("14"))
        assertNull(check("15"))
        assertNull(check("99"))
    }
}
