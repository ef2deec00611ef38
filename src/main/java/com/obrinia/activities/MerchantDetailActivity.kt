/*
 * Shows one merchant's page and keeps it current. onCreate reads the merchant id, builds the
 * progress dialog and wires the lists and taps. onResume calls getMerchantDetails, which checks
 * the network and the stored token, fetches on an io thread and hands the answer to
 * parseSuccessResponse or parseFailResponse on the main thread. A good answer is parsed into
 * merchantDetails and drawn by showMerchant, helped by otherLocations and showMerchantImage. The
 * other-locations sheet and write-review taps both read merchantDetails, so they do nothing until
 * a load has succeeded.
 */
package com.obrinia.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso
import com.obrinia.R
import com.obrinia.adapters.AllReviewAdapter
import com.obrinia.adapters.ServiceAdapter
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.dataClasses.MerchantDetails
import com.obrinia.fragments.AddressesFragment
import com.obrinia.utils.UtilClasses
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale

/**
 * One merchant, opened from the merchant cards with the extras "name" (store name, the title
 * until the details arrive) and "MerchantId" (Int). Loads get-merchant-details and leads to all
 * reviews and to writing a review.
 */
class MerchantDetailActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Created once in onCreate and shown before each request. It is dismissed by both answer
     * handlers and again in onPause.
     */
    private lateinit var progressDialog: AlertDialog
    /**
     * Stays 0 when the extra is missing, and is then sent as 0 to the request and to
     * AllReviewActivity.
     */
    private var merchantId = 0
    // Null until get-merchant-details has answered; writing a review needs it.
    private var merchantDetails: MerchantDetails? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merchant_detail)
        merchantId = intent.getIntExtra("MerchantId", 0)
        progressDialog = UtilClasses.createCustomProgressDialog(this)
        setUpActionBar()
        // Services scroll sideways in a single row, while reviews stack vertically.
        findViewById<RecyclerView>(R.id.rv_services).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rv_reviews).layoutManager = LinearLayoutManager(this)
        // All three taps go to onClick, which tells them apart by view id.
        findViewById<TextView>(R.id.tv_all_reviews).setOnClickListener(this)
        findViewById<Button>(R.id.btn_write_review).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_other_locations).setOnClickListener(this)
    }

    // Loaded on every resume, so a review written on WriteReviewActivity shows on return.
    override fun onResume() {
        super.onResume()
        getMerchantDetails()
    }

    override fun onPause() {
        super.onPause()
        // A request still running when the screen pauses would otherwise leave the dialog over the
        // screen.
        UtilClasses.dismissCustomProgressDialog(progressDialog)
    }

    private fun setUpActionBar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Only a first title: showMerchant replaces it with the loaded store name. A missing extra
        // gives an empty title until then.
        supportActionBar?.title = UtilClasses.setCharAtCapital(intent.getStringExtra("name") ?: "")
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onClick(v: View?) {
        // A null view matches no branch and does nothing.
        when (v?.id) {
            // AllReviewActivity gets the merchant id under the key "id", not "MerchantId".
            R.id.tv_all_reviews -> startActivity(Intent(this, AllReviewActivity::class.java)
                .putExtra("id", merchantId))
            // Before a successful load this tap is ignored. After it, the sheet lists the same
            // joined strings whose count showMerchant put on this link.
            R.id.tv_other_locations -> merchantDetails?.let {
                AddressesFragment.newInstance(otherLocations(it)).show(supportFragmentManager, "AddressesFragment")
            }
            R.id.btn_write_review -> merchantDetails?.let {
                // WriteReviewActivity reads the merchant as JSON from its "name" extra.
                val merchantJson = JsonObject()
                // A null name, city or country is sent as an empty string rather than being left
                // out of the JSON.
                merchantJson.addProperty("id", it.id)
                merchantJson.addProperty("store_name", it.store_name ?: "")
                merchantJson.addProperty("city", it.city ?: "")
                merchantJson.addProperty("country", it.country ?: "")
                startActivity(Intent(this, WriteReviewActivity::class.java)
                    .putExtra("name", merchantJson.toString()))
            }
        }
    }

    /**
     * The Disposable returned by subscribe is not kept, hence the suppression.
     */
    @SuppressLint("CheckResult")
    private fun getMerchantDetails() {
        // When offline no dialog is shown. The snackbar's retry calls this method again, which
        // checks the network afresh.
        if (!UtilClasses.isNetworkAvailable(this)) {
            UtilClasses.showSnackbar(this, findViewById(android.R.id.content), getString(R.string.noNetworkErrorMsg),
                getString(R.string.retryMsg)) { getMerchantDetails() }
            return
        }
        // Without a stored token no request is made.
        val token = PreferenceManager.getDefaultSharedPreferences(this).getString("AccessToken", null) ?: return
        progressDialog.show()
        // The stored AccessToken is passed as it is; no "Bearer " prefix is added here.
        OtherAPICalls().getAPIService().getMerchantDetails(token, merchantId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ parseSuccessResponse(it) }, { parseFailResponse(it) })
    }

    private fun parseFailResponse(responseFail: Throwable) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        // The whole throwable goes to the log. The dialog shows its localized message, or the
        // internal error text when that is null.
        Log.d("MerchantDetail", responseFail.toString())
        UtilClasses.showFailureAlertDialog(this, getString(R.string.error),
            responseFail.localizedMessage ?: getString(R.string.internalErrorMsg))
    }

    /**
     * A successful response carries the merchant under "merchant"; otherwise error_msg is shown.
     */
    private fun parseSuccessResponse(response: JsonObject?) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        val merchant = response?.get("merchant")
        // All three must hold: success is true, "merchant" is present, and it is an object. A
        // success of true with a null or array merchant goes to the error branch.
        if (response?.get("success")?.asBoolean == true && merchant != null && merchant.isJsonObject) {
            val details = Gson().fromJson(merchant, MerchantDetails::class.java)
            // Stored before drawing, so the review and locations taps use exactly the data on
            // screen.
            merchantDetails = details
            showMerchant(details)
        } else {
            // A missing or JSON-null error_msg falls back to the internal error text; for example,
            // {"success":false} shows internalErrorMsg.
            val errorMsg = response?.get("error_msg")
            UtilClasses.showFailureAlertDialog(this, getString(R.string.error),
                if (errorMsg != null && !errorMsg.isJsonNull) errorMsg.asString else getString(R.string.internalErrorMsg))
        }
    }

    private fun showMerchant(details: MerchantDetails) {
        // Trimmed before it reaches setCharAtCapital. The same text replaces the toolbar title
        // taken from the extra and fills the name field.
        val storeName = UtilClasses.setCharAtCapital(details.store_name?.trim() ?: "")
        supportActionBar?.title = storeName
        findViewById<TextView>(R.id.tv_merchant_name).text = storeName
        // Category, then its sub-categories, e.g. "Health - Pharmacy, Optician".
        val subCategories = details.sub_categories?.joinToString(", ") ?: ""
        // When both parts are blank the field is empty. When only one is present, no dash is
        // added.
        findViewById<TextView>(R.id.tv_merchant_category).text = listOf(details.parent_category ?: "", subCategories)
            .filter { it.isNotBlank() }.joinToString(" - ")
        // Null and blank parts are dropped: address "12 Main St", city null, state "", country
        // "India" and zip null give "12 Main St, India".
        findViewById<TextView>(R.id.tv_merchant_address).text = listOf(details.address, details.city, details.state, details.country, details.zip)
            .filter { !it.isNullOrBlank() }.joinToString(", ")
        // The store's own number wins. phone_number is used only when it is null, so an empty
        // store number is still shown as empty.
        findViewById<TextView>(R.id.tv_merchant_contact).text = details.store_contact_number ?: details.phone_number
        val otherLocations = otherLocations(details)
        // The link hides when there are no other locations, but its text is set either way. Three
        // locations fill the string's argument with 3.
        findViewById<TextView>(R.id.tv_other_locations).visibility = if (otherLocations.isEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.tv_other_locations).text = getString(R.string.merchant_other_locations, otherLocations.size)
        // The average arrives as text; it is shown with one decimal, 0.0 when there is none.
        val average = details.average?.toDoubleOrNull() ?: 0.0
        // Locale.ENGLISH keeps a dot as the decimal mark. "3.76" shows 3.8, and "n/a" fails to
        // parse and shows 0.0.
        findViewById<TextView>(R.id.tv_merchant_rating).text = getString(R.string.merchant_rating, String.format(Locale.ENGLISH, "%.1f", average))
        showMerchantImage(details)

        // Both adapters are replaced on every load, so a resume after writing a review rebuilds
        // the lists from the new answer.
        val services = details.services ?: ArrayList()
        val rvServices = findViewById<RecyclerView>(R.id.rv_services)
        // The services title and its row are hidden together when the list is empty.
        findViewById<TextView>(R.id.tv_services_title).visibility = if (services.isEmpty()) View.GONE else View.VISIBLE
        rvServices.visibility = if (services.isEmpty()) View.GONE else View.VISIBLE
        rvServices.adapter = ServiceAdapter(services)

        val reviews = details.reviews ?: ArrayList()
        val rvReviews = findViewById<RecyclerView>(R.id.rv_reviews)
        rvReviews.visibility = if (reviews.isEmpty()) View.GONE else View.VISIBLE
        // Exactly one of the review list and the no-review message is visible.
        findViewById<TextView>(R.id.tv_no_review).visibility = if (reviews.isEmpty()) View.VISIBLE else View.GONE
        rvReviews.adapter = AllReviewAdapter(this, reviews)
    }

    // Other business locations, each joined as the main address is, for the AddressesFragment sheet.
    private fun otherLocations(details: MerchantDetails) = ArrayList((details.business_locations ?: ArrayList()).map {
        // The zip is left out here, unlike the main address line.
        listOf(it.address, it.city, it.state, it.country).filter { part -> !part.isNullOrBlank() }.joinToString(", ")
    })

    // The first image file's thumbnail, else the merchant profile path; none keeps the placeholder.
    private fun showMerchantImage(details: MerchantDetails) {
        val path = details.image_files?.firstOrNull()?.thumb_path ?: details.merchant_profile
        if (path.isNullOrBlank()) return
        // When the image fails to load after queueing, error() puts the placeholder back. The
        // catch only covers exceptions thrown while building the request, which are printed and
        // then ignored.
        try {
            Picasso.get().load(path)
                .placeholder(R.drawable.category_placeholder)
                .error(R.drawable.category_placeholder)
                .into(findViewById<ImageView>(R.id.iv_merchant_image))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
