/*
 * Lets the user rate and review one merchant, whose details arrive as JSON text in the intent's
 * "name" extra. onCreate creates the progress dialog, fills the title and address from that JSON,
 * and then wires the send button, in that order, because the click handler and the callbacks use
 * both progressDialog and merchantDetails. Pressing send checks the network, shows the dialog and
 * posts the rating, the review text and stored user data. The reply dismisses the dialog, and then
 * either confirms with a toast and closes the screen or shows the server's error message.
 */
package com.obrinia.activities

import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obrinia.R
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.utils.UtilClasses
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.custom_alert_review_rating.*

class WriteReviewActivity : AppCompatActivity() {

    // Created in onCreate and shown just before sending. It is dismissed in onPause and in both
    // result callbacks.
    private lateinit var progressDialog: AlertDialog
    // Set in merchantInitalDetails; submitReviewAPI later reads its "id".
    private lateinit var merchantDetails: JsonObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.custom_alert_review_rating)
        setupActionBar()
        progressDialog = UtilClasses.createCustomProgressDialog(this)
        merchantInitalDetails()
        setRatingBar()

    }

    // For example, store_name "corner shop", city "X" and country "Y" give the title "Corner shop"
    // (only the first letter is raised) and the address "X, Y".
    private fun merchantInitalDetails() {
        val merchant = intent.getStringExtra("name")
        merchantDetails = Gson().fromJson(merchant, JsonObject::class.java)
        tv_rateTitle.text = merchantDetails.get("store_name").asString.capitalize()
        tvAddress.text = "${merchantDetails.get("city").asString}, ${merchantDetails.get("country").asString}"

    }

    private fun setupActionBar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    // Dismissing here keeps the dialog from staying on screen over a paused activity.
    override fun onPause() {
        super.onPause()
        UtilClasses.dismissCustomProgressDialog(progressDialog)

    }

    fun setRatingBar() {

        // The retry action calls setRatingBar again, which only attaches these listeners again;
        // the user still has to press send.
        btn_send.setOnClickListener {
            if (UtilClasses.isNetworkAvailable(this)) {
                progressDialog.show()
                submitReviewAPI()

            } else {
                UtilClasses.showSnackbar(this@WriteReviewActivity, findViewById(android.R.id.content), getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg))
                {
                    /*retry action*/
                    setRatingBar()
                }
            }
        }

        ratingBar.setOnRatingBarChangeListener { ratingBar, rating, fromUser ->


        }

    }

    // Any exception while reading the merchant id, the preferences or the views is caught and
    // printed, and then no request is made. When no UserDetails are stored, userDetails is null,
    // userId stays null and "user_id" is sent as JSON null.
    private fun submitReviewAPI() {
        try {
            val merchantId: Int = merchantDetails.get("id").asInt
            val pref = PreferenceManager.getDefaultSharedPreferences(this)
            val accessToken = pref.getString("AccessToken", getString(R.string.empty))
            val data = pref.getString("UserDetails", getString(R.string.empty))
            val userDetails = Gson().fromJson<JsonObject>(data, JsonObject::class.java)
            val userId: Int? = userDetails?.let { it.get("id").asInt }
            // The rating is cut to a whole number, so 4.5 stars becomes 4.
            val ratingStars = ratingBar.rating.toInt()
            val reviewText = edit_reviewText.text?.trim().toString()

            val jsonObject = JsonObject()
            jsonObject.addProperty("access_token", accessToken)
            jsonObject.addProperty("user_id", userId)
            jsonObject.addProperty("merchant_id", merchantId)
            jsonObject.addProperty("rating", ratingStars)
            jsonObject.addProperty("review", reviewText)

            // The request runs on the io scheduler and its result comes back on the main thread,
            // so the callbacks can show toasts and close the screen.
            OtherAPICalls().getAPIService().addReview(jsonObject).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ parseSuccessResponse(it) }, { parseFailResponse(it) })

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // A failed request only dismisses the dialog; nothing else is shown.
    private fun parseFailResponse(responseFail: Throwable) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
    }

    private fun parseSuccessResponse(responseSuccess: JsonObject?) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        // Comparing with true treats a null response or a missing "success" the same as false.
        if (responseSuccess?.get("success")?.asBoolean == true) {
            Toast.makeText(this@WriteReviewActivity, getString(R.string.reviewSubmitSuccess), Toast.LENGTH_SHORT).show()
            onBackPressed()
        } else {
            // The error element is turned into text with its JSON toString, so a string value is
            // shown inside quotes, and a missing error_msg shows as "null".
            Toast.makeText(this@WriteReviewActivity, "${responseSuccess?.get("error_msg")}", Toast.LENGTH_SHORT).show()
        }

    }
}
