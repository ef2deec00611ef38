package com.obrinia.activities

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import com.obrinia.R
import java.util.Timer
import java.util.TimerTask

class LaunchScreen : AppCompatActivity() {
    /**
     * The splash screen shows for 3000 ms, which is 3 seconds.
     */
    private val delay : Long = 3000
    private var timer: Timer? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch_screen)
        callNextScreen()
    }

    /** Leaving the splash (Back, Home) cancels the pending start; coming back starts the delay again. */
    override fun onStop() {
        super.onStop()
        timer?.cancel()
    }

    override fun onRestart() {
        super.onRestart()
        callNextScreen()
    }

    private fun callNextScreen() {
        // A non-daemon Timer runs the task on its own thread, not the UI thread; onStop cancels it,
        // which also ends that thread.
        val timer = Timer("SettingUp", false)
        this.timer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                val isLogin = PreferenceManager.getDefaultSharedPreferences(this@LaunchScreen).getBoolean(
                    "login",
                    false
                )
                if (isLogin) {
                    startActivity(Intent(this@LaunchScreen, MerchantListingActivity::class.java))
                } else {
                    startActivity(Intent(this@LaunchScreen, LoginActivity::class.java))
                }
                // Finishing removes the splash from the back stack, so Back from the next screen
                // does not return here.
                finish()
            }
        }, delay)
    }
}
