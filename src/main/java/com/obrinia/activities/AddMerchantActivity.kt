/*
 * Runs a merchant sign-up wizard whose fragments for steps 0 to 3 share one container, with a step
 * indicator (stepView) and a Next button kept in step with the shared counter currentStep. Next
 * advances currentStep, moves the indicator and swaps in that step's fragment through
 * callFragment. On the last step it marks the indicator done and hands over to
 * DigitalSignatureActivity. Back lowers the counter and pops the fragment back stack, closing the
 * wizard when only the first step's entry is left. currentStep is saved and restored across
 * recreation, and a denied permission can trigger a second request.
 */
package com.obrinia.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.obrinia.R
import com.obrinia.fragments.AddNewMerchantDetailFragment
import com.obrinia.fragments.AddNewMerchantWorkDetailFragment
import com.obrinia.fragments.BusinessDetailsFragment
import com.obrinia.fragments.TermsNconditionFragment
import com.obrinia.utils.UtilClasses

import kotlinx.android.synthetic.main.activity_add_merchant.*

import kotlin.math.hypot

class AddMerchantActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * currentStep is in the companion object, so its value outlives any single instance of this
     * activity. A new wizard starts it at 0, where it loads step 1; a recreated one takes it back
     * from its saved state, beside the restored back stack.
     */
    companion object {
        var currentStep = 0
    }

    /**
     * Centre of the circular reveal, read from the launching intent by floatRevealInit and reused
     * by unRevealActivity so the closing circle shrinks toward the same point it grew from.
     */
    private var revealXValue = 0
    private var revealYValue = 0

    //region Final variables for circular reveal animation
    private val revealX = "RevealX"
    private val revealY = "RevealY"
    private val revealAnimation = 1000L
    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_merchant)
        setUpActionBar()

        UtilClasses.setupPermissions(this, this)
        // A fresh start resets the shared counter and loads step 1. On recreation the fragment
        // manager restores the shown fragment and back stack itself, so only the indicator is
        // moved back, without animation.
        if (savedInstanceState == null) {
            currentStep = 0
            loadFragment(AddNewMerchantDetailFragment())
        } else {
            currentStep = savedInstanceState.getInt("currentStep")
            stepView.go(currentStep, false)
        }
        btn_next.setOnClickListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so onCreate can restore the step after the activity is recreated.
        outState.putInt("currentStep", currentStep)
    }

    private fun floatRevealInit() {
        revealXValue = intent.getIntExtra(revealX, 0)
        revealYValue = intent.getIntExtra(revealY, 0)
        // The reveal needs the container's measured width and height, so it waits for a global
        // layout pass and then removes the listener so the animation runs only once.
        val viewTreeObserver = cl_add_merchant.viewTreeObserver
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    revealActivity(revealXValue, revealYValue)
                    cl_add_merchant.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }
    }

    /**
     * Used to set actionbar title,back icon
     */
    private fun setUpActionBar() {
        actionbar_title.text = getString(R.string.add_new_merchant_title)
        actionbar_back_icon.visibility = View.VISIBLE
        actionbar_back_icon.setOnClickListener(this)
    }

    /**
     * Used to open this activity in reveal animation
     * @param revealX
     * @param revealY
     */
    private fun revealActivity(revealX: Int, revealY: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            finish()
        } else {
            // The final radius is the container's diagonal, so a circle centred anywhere inside it
            // reaches every corner; e.g. a 1080x1920 view gives about 2203.
            val finalRadius = hypot(cl_add_merchant.width.toDouble(), cl_add_merchant.height.toDouble()).toFloat()
            val circularReveal = ViewAnimationUtils.createCircularReveal(cl_add_merchant, revealX, revealY, 0f, finalRadius)
            circularReveal.duration = revealAnimation
            circularReveal.interpolator = AccelerateInterpolator()
            circularReveal.start()
        }
    }

    private fun unRevealActivity() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            finish()
        } else {
            val finalRadius = hypot(cl_add_merchant.width.toDouble(), cl_add_merchant.height.toDouble()).toFloat()
            // Plays the reveal in reverse, from the diagonal down to 0 around the same centre, and
            // finishes the activity only when the animation ends so the shrink stays visible.
            val circularReveal = ViewAnimationUtils.createCircularReveal(cl_add_merchant, revealXValue, revealYValue, finalRadius, 0f)
            circularReveal.duration = revealAnimation
            circularReveal.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    finish()
                }

            })
            circularReveal.start()
        }
    }

    /**
     * Based on currentStep fragments are inflating
     * @param value
     */
    @SuppressLint("SetTextI18n")
    private fun callFragment(value: Int) {
        // Each step index maps to one fragment, and only step 3 relabels the button with the agree
        // text. Any other value loads nothing and leaves the label as it is.
        when (value) {
            0 -> {  // Step 1
                loadFragment(AddNewMerchantDetailFragment())
                btn_next.text = getString(R.string.next_text)
            }
            1 -> {  // Step 2
                loadFragment(BusinessDetailsFragment())
                btn_next.text = getString(R.string.next_text)
            }
            2 -> {  // Step 3
                loadFragment(AddNewMerchantWorkDetailFragment())
                btn_next.text = getString(R.string.next_text)
            }
            3 -> {  // Step 4
                loadFragment(TermsNconditionFragment())
                btn_next.text = getString(R.string.terms_condition_iagree_button_text)
            }
        }
    }

    /**
     * Load fragment into fragment conatainer
     * @param fragment
     */
    private fun loadFragment(fragment: Fragment) {
        // Every step, including the first, is pushed on the back stack, so the entry count equals
        // the number of steps shown so far; onBackPressed relies on this to detect the first step.
        supportFragmentManager.beginTransaction()
            .replace(R.id.frame_add_new_merchant, fragment)
            .addToBackStack(null)
            .commit()
    }

    override fun onBackPressed() {
        val fragManager = supportFragmentManager
        val backStackCount = fragManager.backStackEntryCount
        // The guard keeps the counter from going below 0 when Back is pressed on the first step.
        if (currentStep > 0) {
            currentStep--
        }
        // Going back always clears the done state and restores the Next label, because only step 3
        // shows the agree text.
        stepView.done(false)
        btn_next.text = getString(R.string.next_text)
        stepView.go(currentStep, true)
        // With one entry left the first step is showing, so Back closes the wizard instead of
        // popping to an empty container. Otherwise the default handling pops to the previous
        // fragment; e.g. at step 2 the stack holds 3 entries, currentStep becomes 1 and
        // BusinessDetailsFragment comes back.
        if (fragManager != null && backStackCount == 1) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.actionbar_back_icon -> {
                onBackPressed()
            }
            R.id.btn_next -> {
                // Advances while a later step exists. At index stepCount - 1 the Next press
                // completes the wizard instead.
                if (currentStep < stepView.stepCount - 1) {
                    currentStep++
                    stepView.go(currentStep, true)
                    callFragment(currentStep)
                } else {
                    stepView.done(true)
                    startActivity(Intent(this, DigitalSignatureActivity::class.java))
                    // Finishing takes the wizard out of the task, so Back from the signature
                    // screen does not return to it.
                    finish()
                }
            }
        }
    }

    /**
     * Request code that onRequestPermissionsResult matches before it inspects the grant results.
     */
    private val PERMISSION_REQUEST_CODE = 101

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == PERMISSION_REQUEST_CODE) {

            // Stops at the first denied permission. The retry dialog appears only when the system
            // says a rationale should be shown; otherwise the check ends with no dialog.
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        AlertDialog.Builder(this)
                            .setMessage(getString(R.string.permissionErrorMsg))
                            .setPositiveButton(getString(R.string.allowMsg)) { dialog, id ->
                                UtilClasses.setupPermissions(this, this)
                            }
                            .setNegativeButton(getString(android.R.string.cancel)) { dialog, id ->
                                dialog.dismiss()
                            }
                            .create()
                            .show()
                    }
                    return
                }
            }

        }

    }
}
