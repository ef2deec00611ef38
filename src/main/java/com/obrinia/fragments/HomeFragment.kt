/*
 * Shows a merchant list in a two-column grid, loaded over the network, with a chip group that
 * filters the list by status. onCreateView builds the views, starts the first load and installs
 * the chip listener, and onRefresh from the action bar reloads the same way. getMerchantList
 * checks the network, reads the token and user id from default shared preferences and sends the
 * request. The response then flows into merchantListResponseSuccess or merchantListResponseFail.
 * All these paths share multiStateView and the chip group, and composite holds pending requests
 * until onDestroyView clears them.
 */
package com.obrinia.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.crashlytics.android.Crashlytics
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.kennyc.view.MultiStateView
import com.obrinia.R
import com.obrinia.adapters.HomeAdapter
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.dataClasses.GetMerchantList
import com.obrinia.utils.UtilClasses

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlin.text.contains

@SuppressLint("LogNotTimber")
class HomeFragment : Fragment(), OnActionBarRefreshClick {

    lateinit var viewFragment: View
    /**
     * Stays null until a successful response with a non-empty list, and is replaced on each such
     * response; the chip listener calls it with ?. so taps before then do nothing.
     */
    private var adapter: HomeAdapter? = null
    var multiStateView: MultiStateView? = null
    var kChipGroup: ChipGroup? = null
    private lateinit var recyclerView: RecyclerView
    /**
     * Holds the disposable of each merchant request so onDestroyView can drop them together.
     */
    private val composite = CompositeDisposable()
    /**
     * Reached through OnActionBarRefreshClick; setupActionBar makes the refresh icon visible for
     * this screen.
     */
    override fun onRefresh() {
        getMerchantList()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment returns the view and the host attaches it.
        viewFragment = inflater.inflate(R.layout.fragment_home, container, false)

        multiStateView = viewFragment.findViewById(R.id.multiStateView)
        // multiStateView must be found first, because getMerchantList sets its state right away;
        // setupRecyclerView must run before any response, because the success path assigns
        // recyclerView.adapter to the lateinit field.
        setupActionBar()
        setupRecyclerView()

        kChipGroup = viewFragment.findViewById(R.id.chipGroup)
        // Runs before the listener below is set, so the clearCheck inside this call does not reach
        // it on the first load.
        getMerchantList()

        // Each chip id maps to one status string for filterMerchants; an id that matches no chip,
        // such as the one sent after clearCheck, filters nothing.
        viewFragment.findViewById<ChipGroup>(R.id.chipGroup)
            .setOnCheckedChangeListener { _, checkedId ->
                when (checkedId) {
                    viewFragment.findViewById<Chip>(R.id.chipActive).id -> {
                        adapter?.filterMerchants(getString(R.string.active))
                    }
                    viewFragment.findViewById<Chip>(R.id.chipRejected).id -> {
                        adapter?.filterMerchants(getString(R.string.rejected))
                    }
                    viewFragment.findViewById<Chip>(R.id.chipApproved).id -> {
                        adapter?.filterMerchants(getString(R.string.approved))
                    }

                    viewFragment.findViewById<Chip>(R.id.chipPending).id -> {
                        adapter?.filterMerchants(getString(R.string.pending))
                    }

                    viewFragment.findViewById<Chip>(R.id.chipInactive).id -> {
                        adapter?.filterMerchants(getString(R.string.inactive))
                    }
                    viewFragment.findViewById<Chip>(R.id.chipAll).id -> {
                        adapter?.filterMerchants(getString(R.string.all))
                    }


                }
                // The checked chip becomes non-clickable, all others clickable again
                try {
                    // A reload clears the check, so no chip is found for NO_ID and none is changed.
                    (viewFragment.findViewById<ChipGroup>(R.id.chipGroup).findViewById<View>(
                        checkedId
                    ) as? Chip)?.also {
                        for (i in 0 until viewFragment.findViewById<ChipGroup>(R.id.chipGroup).childCount) {
                            viewFragment.findViewById<ChipGroup>(R.id.chipGroup).getChildAt(i).isClickable =
                                true
                        }
                        // With the checked chip not clickable, tapping it again does nothing, so
                        // the group keeps one chip checked.
                        it.isClickable = false
                    }
                } catch (e: NullPointerException) {
                    Log.e("Home Fragment", e.toString())
                    Crashlytics.logException(e)
                }
            }
        return viewFragment
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view is made again, with a new request, when the tab returns.
        composite.clear()
    }

    private fun setupActionBar() {
        activity?.apply {
            // The ?. leaves the host activity alone when its layout has no such icon.
            findViewById<ImageView>(R.id.actionbar_refresh_icon)?.visibility = View.VISIBLE
        }
    }

    private fun setupRecyclerView() {
        recyclerView = viewFragment.findViewById(R.id.rv_home)
        // Two columns per row.
        recyclerView.layoutManager = GridLayoutManager(context, 2)
    }


    /**
     * Without a network it sets the error state and shows a snackbar whose retry action calls this
     * method again, and sends no request.
     */
    private fun getMerchantList() {
        context?.let {
            if (!UtilClasses.isNetworkAvailable(it)) {
                UtilClasses.showSnackbar(
                    it,
                    viewFragment,
                    getString(R.string.noNetworkErrorMsg),
                    getString(R.string.retryMsg),
                    this::getMerchantList
                )
                // The return skips the loading state and the request, so the error view stays
                // until retry or refresh.
                multiStateView?.viewState = MultiStateView.VIEW_STATE_ERROR
                return
            }
            multiStateView?.viewState = MultiStateView.VIEW_STATE_LOADING
            // Clearing the check first means the later check of chipAll on success is a real
            // change, so the listener fires and resets the filter.
            kChipGroup?.clearCheck()
            val access_token = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(
                    "AccessToken",
                    getString(R.string.empty)
                )
            val user_id = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("UserId", getString(R.string.empty))

            access_token?.let {
                try {
                    // The network call runs on the io scheduler and both callbacks run on the main
                    // thread, because they update views. A null user id is sent as 0. A
                    // non-numeric user id throws during toInt, inside this try, so it ends in the
                    // error state and retry snackbar. The request is added to composite so
                    // onDestroyView can cancel it.
                    composite.add(OtherAPICalls().getAPIService()
                        .getMerchantList(access_token, user_id?.toInt() ?: 0)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { result ->
                                kChipGroup?.check(R.id.chipAll)
                                // No progress dialog is used on this path, so null is passed.
                                merchantListResponseSuccess(result, null)
                            },
                            { error ->
                                multiStateView?.viewState = MultiStateView.VIEW_STATE_ERROR
                                merchantListResponseFail(error)
                            }
                        ))
                } catch (e: Exception) {
                    // Anchored on the grid view; context was non-null when this block began, which
                    // the !! relies on.
                    e.printStackTrace()
                    multiStateView?.viewState = MultiStateView.VIEW_STATE_ERROR
                    UtilClasses.showSnackbar(
                        context!!,
                        viewFragment.findViewById<RecyclerView>(R.id.rv_home),
                        "Something went wrong",
                        "Try again",
                        this::getMerchantList
                    )
                }

            }
        }

    }


    /**
     * A failed success flag sets the error state and shows an alert that includes the server's
     * error_msg. An empty list sets the empty state and leaves the adapter and recycler view
     * untouched. Only a non-empty list builds a new adapter and shows the content.
     */
    internal fun merchantListResponseSuccess(
        merchantResponse: GetMerchantList,
        progressDialog: AlertDialog?
    ) {
        if (merchantResponse.success) {
            if (merchantResponse.merchant_list.isNotEmpty()) {
                multiStateView?.viewState = MultiStateView.VIEW_STATE_CONTENT
                adapter = HomeAdapter(context, merchantResponse.merchant_list)
                recyclerView.adapter = adapter
            } else {
                multiStateView?.viewState = MultiStateView.VIEW_STATE_EMPTY
            }
        } else {
            context?.let {
                multiStateView?.viewState = MultiStateView.VIEW_STATE_ERROR
                val failureMsg = merchantResponse.error_msg
                if (failureMsg.contains(getString(R.string.invalidToken))) {
                }
                UtilClasses.showFailureAlertDialog(
                    it,
                    getString(R.string.error),
                    getString(R.string.invalideTokenMsg, failureMsg)
                )
            }
        }
    }


    /**
     * The caller has already set the error state; a null error or message shows an empty body, and
     * nothing is shown once the fragment has no context.
     */
    internal fun merchantListResponseFail(error: Throwable?) {
        context?.let {
            UtilClasses.showFailureAlertDialog(
                it,
                it.getString(R.string.error),
                error?.message ?: ""
            )
        }
    }
}
