/*
 * Shows the start layout of the login screen and records in default preferences that this screen
 * was reached. After one second it animates the layout into the positions of end_login. The timer
 * thread only posts showComponents to the UI thread, because views may be changed only there. The
 * login button opens ValidateUIDActivity.
 */
package com.obrinia.activities

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.obrinia.R
import com.obrinia.utils.UtilVariables
import java.util.Timer
import java.util.TimerTask

class LoginActivity : AppCompatActivity() {

    /**
     * Wait in milliseconds before the layout starts moving.
     */
    private val delayDuration: Long = 1000
    /**
     * Length in milliseconds of the bounds animation.
     */
    private val animationDuration: Long = 1200
    private val timerName = "SettingUp"

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.start_login)
        setTimer()
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Set to true on every creation, including recreation after a configuration change.
        sharedPreferences.edit().putBoolean(UtilVariables.isFromLogin, true).apply()
        initializeViewAndClicks()
    }

    private fun initializeViewAndClicks() {
        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            startActivity(Intent(this, ValidateUIDActivity::class.java))
        }
    }

    private fun setTimer() {
        // A non-daemon timer, so its thread lives until it is cancelled.
        val timer = Timer(timerName, false)
        timer.schedule(object : TimerTask() {
            override fun run() {
                this@LoginActivity.runOnUiThread { showComponents() }
                // The task runs once, so the timer is cancelled to end its thread.
                timer.cancel()
            }
        }, delayDuration)
    }

    internal fun showComponents() {
        val newConstraintSet = ConstraintSet().apply {
            clone(this@LoginActivity, R.layout.end_login)
        }
        val changeBoundsTransition = ChangeBounds().apply {
            interpolator = AnticipateOvershootInterpolator(1.0f)
            duration = animationDuration
        }
        // This must come before applyTo so the transition records the old bounds and animates
        // toward the new ones.
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.loginStart), changeBoundsTransition)
        newConstraintSet.applyTo(findViewById<ConstraintLayout>(R.id.loginStart))
    }
}
