/*
 * Shows one kind of marketing material (PDF, presentation or video), chosen by an int extra, as a
 * single-column list fetched from the server. onCreate reads the type and starts the fetch.
 * getMMaterialList checks the network and token, then runs the request on an IO thread and handles
 * the result on the main thread. onSuccessAPIResponse keeps all three arrays but binds only the
 * one for the chosen type. The MultiStateView moves between loading, content, empty and error
 * states. onMaterialItemClick reads the stored arrays, so a tap before the response arrives passes
 * an empty list.
 */
package com.obrinia.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.kennyc.view.MultiStateView
import com.obrinia.R
import com.obrinia.adapters.ListingAdapter
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.dataClasses.GetMarketingMaterial
import com.obrinia.utils.MarketingMaterialOptions
import com.obrinia.utils.UtilClasses
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MarketingMaterialActivity : AppCompatActivity(), OnMaterialItemClickListener {
    /**
     * Defaults to 0 when the extra is absent. A value matching none of the
     * MarketingMaterialOptions types gets the generic title and binds no list.
     */
    private var itemType: Int = 0
    /**
     * Starts empty and is replaced only by a successful response, so the click handler serializes
     * "[]" until then.
     */
    private var pdfList = JsonArray()
    private var videoList = JsonArray()
    private var pptList = JsonArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_marketing_material)
        itemType = intent.getIntExtra("marketingMaterialTypeKey", 0)
        // Starting the fetch before the layout manager is set is harmless: callbacks are delivered
        // on the main thread, which only happens after onCreate returns.
        getMMaterialList()
        setUpActionBar()
        val rv = findViewById<RecyclerView>(R.id.rv_home)
        // A span count of 1 makes the grid a single vertical column.
        rv.layoutManager = GridLayoutManager(this, 1)
    }

    private fun setUpActionBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setTitle(getMaterialTitle())
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Branches are checked in order, and the first matching type picks the toolbar title.
     */
    private fun getMaterialTitle() = when {
        itemType == MarketingMaterialOptions.PPT.type -> getString(R.string.obrinia_presentation)
        itemType == MarketingMaterialOptions.VIDEO.type -> getString(R.string.obrinia_videos_text)
        itemType == MarketingMaterialOptions.PDF.type -> getString(R.string.obrinia_pdf_text)
        else -> getString(R.string.learn)
    }

    private fun getMMaterialList() {
        if (!UtilClasses.isNetworkAvailable(this)) {
            // The retry action passes this method itself, so tapping it repeats the network check
            // and the whole fetch.
            UtilClasses.showSnackbar(this, findViewById<ConstraintLayout>(R.id.cl_marketing), getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg), this::getMMaterialList)
            findViewById<MultiStateView>(R.id.multiStateView).setViewState(MultiStateView.VIEW_STATE_ERROR)
            return
        } else {
            // With no stored token, no request is made and the view state is left unchanged.
            val token = PreferenceManager.getDefaultSharedPreferences(this).getString("AccessToken", null)
            if (token != null) {
                try {
                    val multiStateView = findViewById<MultiStateView>(R.id.multiStateView)
                    multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING)
                    // subscribeOn puts the request on the IO scheduler, and observeOn delivers
                    // both callbacks on the UI thread so they can touch views.
                    OtherAPICalls().getAPIService().getMarketingMaterial(token).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(

                            { response ->
                                if (response.success) {
                                    // A response with success false changes nothing, so the
                                    // loading state stays visible.
                                    onSuccessAPIResponse(response)
                                }

                            },
                            { error ->
                                findViewById<MultiStateView>(R.id.multiStateView).setViewState(MultiStateView.VIEW_STATE_ERROR)
                                UtilClasses.showFailureAlertDialog(this, "Error", error.localizedMessage)
                            }
                    )
                } catch (e: Exception) {
                    // Catches only exceptions raised while building or subscribing to the request.
                    // Failures of the request itself go to the error callback above.
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * All three lists are stored whatever the type, because onMaterialItemClick reads them by the
     * tapped item's type.
     */
    private fun onSuccessAPIResponse(response: GetMarketingMaterial) {
        pdfList = response.marketing_material.pdf
        pptList = response.marketing_material.ppt
        videoList = response.marketing_material.video
        if (itemType == MarketingMaterialOptions.PDF.type) {
            // A non-empty array shows content and binds the adapter, while an empty one shows the
            // empty state. For example, 3 PDFs bind a 3-row list.
            if (pdfList.count() > 0) {
                findViewById<MultiStateView>(R.id.multiStateView).setViewState(MultiStateView.VIEW_STATE_CONTENT)
                val rv = findViewById<RecyclerView>(R.id.rv_home)
                rv.adapter = ListingAdapter(this, pdfList, MarketingMaterialOptions.PDF.type)
            } else
                findViewById<MultiStateView>(R.id.multiStateView).setViewState(MultiStateView.VIEW_STATE_EMPTY)

        } else if (itemType == MarketingMaterialOptions.PPT.type) {
            if (pptList.count() > 0) {
                findViewById<MultiStateView>(R.id.multiStateView).setViewState(MultiStateView.VIEW_STATE_CONTENT)
                val rv = findViewById<RecyclerView>(R.id.rv_home)
                rv.adapter = ListingAdapter(this, pptList, MarketingMaterialOptions.PPT.type)
            } else
                findViewById<MultiStateView>(R.id.multiStateView).setViewState(MultiStateView.VIEW_STATE_EMPTY)

        } else if (itemType == MarketingMaterialOptions.VIDEO.type) {
            if (videoList.count() > 0) {
                findViewById<MultiStateView>(R.id.multiStateView).setViewState(MultiStateView.VIEW_STATE_CONTENT)
                val rv = findViewById<RecyclerView>(R.id.rv_home)
                rv.adapter = ListingAdapter(this, videoList, MarketingMaterialOptions.VIDEO.type)
            } else
                findViewById<MultiStateView>(R.id.multiStateView).setViewState(MultiStateView.VIEW_STATE_EMPTY)
        }
    }

    /**
     * The whole list for the given type is sent as JSON, not just the item at position. A type
     * matching none of the options starts PPTNPDFActivity with no extra.
     */
    override fun onMaterialItemClick(type: Int, position: Int, context: Context?) {
        Toast.makeText(context, "Click on $position", Toast.LENGTH_SHORT).show()
        val intent = Intent(context, PPTNPDFActivity::class.java)
        if (type == MarketingMaterialOptions.PDF.type)
            intent.putExtra("MMSelectedData", Gson().toJson(pdfList))
        else if (type == MarketingMaterialOptions.PPT.type)
            intent.putExtra("MMSelectedData", Gson().toJson(pptList))
        else if (type == MarketingMaterialOptions.VIDEO.type)
            intent.putExtra("MMSelectedData", Gson().toJson(videoList))

        context?.startActivity(intent)
    }
}
