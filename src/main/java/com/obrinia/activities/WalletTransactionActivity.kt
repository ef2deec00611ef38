/*
 * Shows the user's wallet: a toolbar whose Up arrow acts as back, the current balance fetched from
 * the server into tvWUserPoints, and a tab bar over a pager with a single debit tab. onCreate must
 * call setContentView before the other setup steps, because they reach views through findViewById
 * and synthetic properties. The balance request is held in composite so onDestroy can cancel it.
 */
package com.obrinia.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.google.gson.JsonObject
import com.obrinia.R
import com.obrinia.apiCall.WalletAPICalls
import com.obrinia.fragments.TransactionDebitFragment
import com.obrinia.utils.UtilClasses
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_wallet_transaction.*

class WalletTransactionActivity : AppCompatActivity() {

    // Holds the balance subscription. Once disposed in onDestroy, RxJava also disposes anything
    // added to it later, so no callback can reach views of a finished activity.
    val composite = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_transaction)
        setUpActionBar()
        setUpViewData()
        setUpViewPager()
    }

    private fun setUpActionBar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    // Routes the toolbar's Up arrow through the normal back handling; returning true marks the
    // event as handled.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    // tabLayout reads each tab's label from the adapter's getPageTitle, so the debit tab shows the
    // R.string.debit text.
    private fun setUpViewPager() {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFragment(TransactionDebitFragment(), getString(R.string.debit))
        viewPagerTransaction.adapter = adapter
        tabLayout.setupWithViewPager(viewPagerTransaction)
    }

    // fragmentList and fragmentTitle are parallel lists that addFragment keeps the same length, so
    // one position indexes both a page and its title.
    inner class ViewPagerAdapter(fragManager: FragmentManager) : FragmentPagerAdapter(fragManager) {
        private val fragmentList = ArrayList<Fragment>()
        private val fragmentTitle = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        override fun getCount(): Int {
            return fragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragmentList.add(fragment)
            fragmentTitle.add(title)
        }

        /**
         * The base class result is discarded; the title always comes from fragmentTitle at the
         * same index as the page.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            super.getPageTitle(position)
            return fragmentTitle[position]
        }
    }

    private fun setUpViewData() {
        //get wallet balance
        getWalletBalance()
    }

    private fun getWalletBalance() {
        // When offline, the snackbar's retry calls this method again, which checks the network
        // once more before sending.
        if (!UtilClasses.isNetworkAvailable(this@WalletTransactionActivity)) {
            UtilClasses.showSnackbar(this@WalletTransactionActivity, view, getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg))
            {
                /*retry action*/
                getWalletBalance()
            }
        } else {
            val userId = UtilClasses.getUserId(this@WalletTransactionActivity)
            // The request runs on the io scheduler and results come back on the main thread, so
            // the callbacks can update views. It is added to composite so onDestroy can cancel it.
            composite.add(WalletAPICalls().getAPIService()
                    .getUserWBalance(userId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        walletBalanceResponseSuccess(it)
                    },
                            {
                                // Any request error is shown as the throwable's text in a failure
                                // dialog.
                                UtilClasses.showFailureAlertDialog(this@WalletTransactionActivity, it.toString(), "")
                            }))
        }

    }

    // A null response leaves the label unchanged. With success true, current_balance is trimmed
    // and formatted, so " 120 " becomes "120" inside the format_vie_points text.
    private fun walletBalanceResponseSuccess(response: JsonObject?) {
        response?.let {
            if (response.get("success").asBoolean) {
                //success
                val userBalance = response.get("current_balance").asString.trim()
                tvWUserPoints.text = String.format(getString(R.string.format_vie_points), userBalance)
            } else {
                //not success
                tvWUserPoints.text = getString(R.string.no_points_available)
            }
        }
    }

    // Disposing cancels a balance request that is still pending when the screen closes.
    override fun onDestroy() {
        super.onDestroy()
        composite.dispose()
    }

}
