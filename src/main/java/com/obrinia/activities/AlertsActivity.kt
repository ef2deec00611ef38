/*
 * Hosts the alerts list by laying out activity_alerts, giving the toolbar a back arrow and the
 * alerts title, and placing a NotificationFragment in alerts_container on first creation. Tapping
 * the arrow follows the same path as the system back key.
 */
package com.obrinia.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.obrinia.R

/**
 * Opened by the drawer's Alerts: shows the stored notifications through NotificationFragment.
 */
class AlertsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alerts)
        setUpActionBar()
        // Added once; after a re-creation the fragment manager restores it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.alerts_container, NotificationFragment())
                .commit()
        }
    }

    private fun setUpActionBar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle(R.string.alerts_title)
    }

    /**
     * Returning true reports the up press as handled. The fragment transaction was never added to
     * the back stack, so this back press closes the screen instead of popping the fragment.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
