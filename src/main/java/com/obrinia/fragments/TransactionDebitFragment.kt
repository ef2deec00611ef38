/*
 * Loads the user's transactions from the network and shows them in a list, using a multi-state
 * view to switch between loading, empty, error and content screens. onCreateView inflates the
 * layout, gives the list a linear layout manager and then calls getTransactionDetails. That method
 * checks connectivity, shows the loading state and subscribes to the request. On success,
 * userTResponseSuccess picks the final state and attaches a DebitTransactionAdapter. The
 * subscription is held in composite and cleared in onDestroyView, and the view references are kept
 * in fields so the asynchronous callbacks can reach them.
 */
package com.obrinia.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.kennyc.view.MultiStateView
import com.obrinia.R
import com.obrinia.adapters.DebitTransactionAdapter
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.dataClasses.TransactionsData
import com.obrinia.utils.UtilClasses
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_transaction_debit.view.*

class TransactionDebitFragment : Fragment() {

    // Kept after onCreateView returns so the success callback can still find recyclerView_debit
    // when the response arrives.
    private var inflateView:View? = null
    private var multiStateView:MultiStateView? = null
    private val composite = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val context = inflater.context
        inflateView = inflater.inflate(R.layout.fragment_transaction_debit, container, false)
        multiStateView = inflateView?.findViewById(R.id.multiStateView)
        // The layout manager is set here, before any request starts; the adapter is only assigned
        // later in userTResponseSuccess.
        inflateView?.recyclerView_debit?.layoutManager = LinearLayoutManager(context)
        getTransactionDetails(context)
        return inflateView
    }

    // With a null context nothing runs, and the multi-state view keeps whatever state the layout
    // starts in.
    private fun getTransactionDetails(context: Context?) {
        if (context!=null){
            if (!UtilClasses.isNetworkAvailable(context)){
                // Without a network the error state is shown and no request is made; there is no
                // dialog and no retry here.
                multiStateView?.viewState = MultiStateView.VIEW_STATE_ERROR
            }else{
                multiStateView?.viewState = MultiStateView.VIEW_STATE_LOADING
                val userId = UtilClasses.getUserId(context)
                // The network call runs on the io scheduler, and results are delivered on the main
                // thread so the callbacks can touch views. The request is added to composite so
                // onDestroyView can cancel it.
                composite.add(OtherAPICalls().getAPIService().getUserTDetails(userId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({response ->
                        userTResponseSuccess(context,response)
                    },{
                        // The throwable's toString text goes into the dialog, and an empty string
                        // is passed as the third argument.
                        multiStateView?.viewState = MultiStateView.VIEW_STATE_ERROR
                        UtilClasses.showFailureAlertDialog(context,it.toString(),"")
                    }))
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // onCreateView asks again when the view is made again.
        composite.clear()
    }

    // A null context or response changes nothing, so the loading state set earlier stays on
    // screen. With success true, an empty list gives the empty state and a non-empty one gives
    // content plus a new adapter. With success false, error_msg is shown in a dialog and then the
    // error state is set.
    fun userTResponseSuccess(context:Context?, response: TransactionsData?){
        if (context!=null && response!=null){
            if (response.success){
                if (response.transactions.isEmpty()){
                    multiStateView?.viewState = MultiStateView.VIEW_STATE_EMPTY
                }else{
                    multiStateView?.viewState = MultiStateView.VIEW_STATE_CONTENT
                    inflateView?.recyclerView_debit?.adapter = DebitTransactionAdapter(context,response.transactions)
                }
            }else{
                val errorMsg = response.error_msg
                UtilClasses.showFailureAlertDialog(context,errorMsg,"")
                multiStateView?.viewState = MultiStateView.VIEW_STATE_ERROR
            }
        }
    }


}
