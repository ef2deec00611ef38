/*
 * Shows the user's wallet balance above a tabbed pager of transaction lists. onCreateView inflates
 * the layout, requests the balance, builds the pager through the nested WalletAdapter and hides
 * the host activity's refresh icon. getWalletBalance checks connectivity and starts the request.
 * When there is no network or the request fails, it shows a snackbar whose retry action calls
 * getWalletBalance again. A successful response goes to walletBalanceResponseSuccess, which writes
 * the points text, and the request is held in composite so onDestroyView can clear it.
 */
package com.obrinia.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.google.gson.JsonObject
import com.obrinia.R
import com.obrinia.apiCall.WalletAPICalls
import com.obrinia.utils.UtilClasses
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_wallet.*
import kotlinx.android.synthetic.main.fragment_wallet.view.*
import java.util.ArrayList

class WalletFragment : Fragment() {

    /**
     * Set in onCreateView before setUpViewData runs, because getWalletBalance uses it as the
     * snackbar anchor.
     */
    private lateinit var viewFragment:View
    private val composite = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        viewFragment = inflater.inflate(R.layout.fragment_wallet, container, false)
        setUpViewData()
        setupViewPager(viewFragment)
        // If the fragment has no activity or the activity has no such view, the call chain stops
        // and nothing happens.
        activity?.findViewById<ImageView>(R.id.actionbar_refresh_icon)?.visibility = View.INVISIBLE
        return viewFragment
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // onCreateView asks for the balance again when the view is made again.
        composite.clear()
    }

    private fun setupViewPager(viewFragment: View) {
        // Pages go through childFragmentManager, so they belong to this fragment rather than to
        // the activity.
        val adapter = childFragmentManager.let { WalletAdapter(it) }
        // Only one page is added, and setupWithViewPager builds its tab from the title given here.
        adapter.addFragment(TransactionDebitFragment(), getString(R.string.debit))
        viewFragment.viewPagerTransaction.adapter = adapter
        viewFragment.tabLayout.setupWithViewPager(viewFragment.viewPagerTransaction)
    }

    private fun setUpViewData() {
        getWalletBalance()
    }

    fun getWalletBalance(){
        val context = context
        if (context!=null) {
            if (!UtilClasses.isNetworkAvailable(context)) {
                val errorMsg = getString(R.string.noNetworkErrorMsg)
                val action = getString(R.string.retryMsg)
                // The retry action calls getWalletBalance again, which checks the network again.
                // Each tap can start a new request.
                UtilClasses.showSnackbar(context, viewFragment, errorMsg, action) { getWalletBalance() }
            } else {
                val userId = UtilClasses.getUserId(context)
                // Added to composite so onDestroyView can cancel it.
                composite.add(WalletAPICalls().getAPIService().getUserWBalance(userId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({ response ->
                        walletBalanceResponseSuccess(response)
                    }, {
                        // Context is read again when the error arrives. If the fragment has no
                        // context by then, the error is dropped without a message.
                        val context = context
                        if (context!=null) {
                            val errorMsg = it.localizedMessage
                            val action = getString(R.string.retryMsg)
                            UtilClasses.showSnackbar(context, viewFragment, errorMsg, action) {
                                getWalletBalance()
                            }
                        }
                    }))
            }
        }
    }

    fun walletBalanceResponseSuccess(response: JsonObject?) {
        if (response!=null){
            // When success is true, current_balance is trimmed and placed into the
            // format_vie_points string, so " 120 " is used as "120". Otherwise the
            // no_points_available text is shown. A null response leaves the text as it was.
            val success = response["success"].asBoolean
            if (success){
                val currentBalance = response["current_balance"].asString.trim()
                tvWUserPoints.text = String.format(getString(R.string.format_vie_points), currentBalance)
            }else{
                tvWUserPoints.text = getString(R.string.no_points_available)
            }
        }
    }

    /**
     * fragmentList and fragmentTitle are parallel lists: addFragment appends to both, so index i
     * in each refers to the same page. getCount uses fragmentList. Pages should be added before
     * the adapter is handed to the pager.
     */
    class WalletAdapter(fragManager:FragmentManager) : FragmentPagerAdapter(fragManager) {
        private val fragmentList = ArrayList<Fragment>()
        private val fragmentTitle = ArrayList<String>()


        override fun getItem(position: Int): Fragment = fragmentList[position]
        override fun getCount(): Int = fragmentList.size
        fun addFragment(fragment:Fragment, title:String){
            fragmentList.add(fragment)
            fragmentTitle.add(title)
        }
        override fun getPageTitle(position:Int): CharSequence? {
            super.getPageTitle(position)
            // The title is taken from fragmentTitle at the same index as the page.
            return fragmentTitle[position]
        }


    }
}
