/*
 * Shows all reviews of one merchant. onCreate sets up the action bar and progress dialog, then
 * requests the reviews using the merchant id from the intent and the stored access token. The call
 * runs on the IO scheduler and delivers to the main thread. There the success flag chooses between
 * filling the list, showing the empty-state text, or a toast with the server's error message, and
 * a failed call shows a generic toast. The subscription sits in a CompositeDisposable that is
 * disposed in onDestroy, which stops delivery once the activity is gone.
 */
package com.obrinia.activities

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obrinia.R
import com.obrinia.adapters.AllReviewAdapter
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.dataClasses.Review
import com.obrinia.utils.UtilClasses

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_all_review.*

class AllReviewActivity: AppCompatActivity() {

    private lateinit var progressDialog: AlertDialog
    private val composite = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_review)
        initializeActionBar()
        getAllReviewData()
    }

    /**
     * Used setup ActionBar
     */
    private fun initializeActionBar(){
        // The progress dialog is created here because both response handlers dismiss it, and the
        // lateinit field must be set before either one runs.
        progressDialog = UtilClasses.createCustomProgressDialog(this)
        actionbar_left_icon.setImageResource(R.drawable.icon_back_white)
        actionbar_left_icon.setOnClickListener { onBackPressed() }
        actionbar_obrinia_white_logo.visibility = View.GONE
        action_bar_search.visibility = View.INVISIBLE
        actionbar_gradient_title.visibility = View.VISIBLE
        actionbar_gradient_title.text = getString(R.string.all_review).toUpperCase()

    }

    /**
     * Used to get all reviews of the merchant
     */
    private fun getAllReviewData(){
        var id = 0
        // Without an id extra the request is made with id 0.
        if(intent.hasExtra("id")){id = intent.getIntExtra("id", 0)}
        var token = PreferenceManager.getDefaultSharedPreferences(this).getString("AccessToken", getString(R.string.empty))
        // The request is skipped altogether when no token string comes back from the preferences.
        token?.let {
            val reviewsObservable = OtherAPICalls().getAPIService().getAllReview(token, id)
            composite.add(reviewsObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({parseSuccessResponse(it)},{parseFailResponse(it)}))
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        composite.dispose()
    }

    /**
     * Used to parse responseFail
     * @param responseFail
     */
    private fun parseFailResponse(responseFail: Throwable) {
        // Every error signalled by the observable ends here, not only network failures.
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        Toast.makeText(this, getString(R.string.internalErrorMsg), Toast.LENGTH_SHORT).show()
    }

    /**
     * Used to parse SuccessResponse
     * @param responseSuccess
     */
    private fun parseSuccessResponse(responseSuccess: JsonObject?){
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        responseSuccess?.let {
            // A null body, a missing success field or success false all fall through to the error
            // toast below.
            it["success"]?.let { success ->
                if (success.asBoolean){
                    // Gson maps the reviews array straight onto Review objects, and the adapter is
                    // handed its own ArrayList built from them.
                    val result = it["reviews"].asJsonArray
                    val reviewArray = Gson().fromJson(result, Array<Review>::class.java)
                    val reviewList = reviewArray.toList()
                    if(reviewList.isNotEmpty()){
                        recyclerView_reviews.visibility = View.VISIBLE
                        tv_noreview.visibility = View.GONE
                        recyclerView_reviews.layoutManager = LinearLayoutManager(this)
                        recyclerView_reviews.adapter = AllReviewAdapter(this, ArrayList(reviewList))
                    }else{
                        recyclerView_reviews.visibility = View.GONE
                        tv_noreview.visibility = View.VISIBLE
                    }
                    // Returning here limits the error toast to responses that are not marked
                    // successful.
                    return
                }
            }
        }

        // The toast shows the string form of the error_msg element as it came back in the
        // response.
        Toast.makeText(this,"${responseSuccess?.get("error_msg")}", Toast.LENGTH_SHORT).show()
    }
}
