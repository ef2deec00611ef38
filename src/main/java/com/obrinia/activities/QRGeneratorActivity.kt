/*
 * Shows a screen with a QR code for the user id returned by UtilClasses and, below it, the user's
 * name and id parsed from a JSON string in default shared preferences. onCreate inflates the
 * layout, configures the toolbar with a back arrow, draws the QR bitmap and then fills the two
 * text views. The up arrow behaves like the back button.
 */
package com.obrinia.activities

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidmads.library.qrgenearator.QRGEncoder

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obrinia.R
import com.obrinia.utils.UtilClasses

class QRGeneratorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrgenerator)
        setupActionBar()
        generateQRCode()
        setUserDetailFromSharedPreference()
    }

    private fun setupActionBar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.icon_back_white)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
        }
    }

    /**
     * Returning true reports the up navigation as handled after the back press.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun setUserDetailFromSharedPreference() {
        val user_details_pref = PreferenceManager.getDefaultSharedPreferences(this)
        val sharedPrefDetail = user_details_pref.getString("UserDetails", "")
        // Without saved details the method returns early, so the name and id views keep whatever
        // the layout defines.
        if (sharedPrefDetail == null || sharedPrefDetail.length == 0) {
            return
        }
        val gson = Gson()
        val jsonUData = gson.fromJson<JsonObject>(sharedPrefDetail, JsonObject::class.java)
        val fName: String = jsonUData.get("first_name").getAsString()

        val lName: String = jsonUData.get("last_name").getAsString()

        val userId: String = jsonUData.get("uid").getAsString()


        val tvFullName = findViewById<TextView>(R.id.tvFullName)
        // The first and last names are joined with one space before capitalisation, so "ana" and
        // "lee" become "ana lee" first.
        val fullName = "$fName $lName"
        tvFullName.text = UtilClasses.setCharAtCapital(fullName)


        val tvMavieId = findViewById<TextView>(R.id.tvMavieId)
        tvMavieId.text = userId
    }

    private fun generateQRCode()
    {
        val userId = UtilClasses.getUserIdFromSharedPreference(this)
        val windowManager =  this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val point = Point()
        display.getSize(point)
        val width = point.x
        val height = point.y
        // Takes the shorter screen side so the square code fits in either orientation. For
        // example, a 1080 by 1920 display gives 1080, and three quarters of that is 810 pixels.
        val dimension = if (width < height) width else height
        val smallerDimension = dimension * 3 / 4

        //qrgenerator class creates qr code specified height and width,
        //when we pass userId in constructor function it generate specific user qr code
        val qrgEncoder = QRGEncoder(
            userId.toString(), null,
            "TEXT_TYPE",
            smallerDimension)

        // Encoding failures are only printed, leaving the image view without a QR code.
        try {
            // Getting QR-Code as Bitmap
            val bitmap = qrgEncoder.encodeAsBitmap()
            // Setting Bitmap to ImageView
            val qrCodeImage = findViewById<ImageView>(R.id.iv_qr_code)
            qrCodeImage.setImageBitmap(bitmap)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
