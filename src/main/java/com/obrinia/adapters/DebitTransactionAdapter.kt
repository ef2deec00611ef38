/*
 * Shows a list of debit transactions as rows with store name, date and redeemed points, and opens
 * a detail dialog when a row is tapped. Rows are inflated in onCreateViewHolder and filled in
 * onBindViewHolder. Each ViewHolder registers itself as its row's click listener and passes its
 * adapter position to onClickDebitView. That method builds an AlertDialog, fills it through
 * setValuesToDialogView, shows it and wires its close icon.
 */
package com.obrinia.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.obrinia.R
import com.obrinia.dataClasses.Transactions
import com.obrinia.utils.UtilClasses
import com.obrinia.utils.inflater
import kotlinx.android.synthetic.main.adapter_debit.view.*

class DebitTransactionAdapter(val context: Context,
                              private val transactionDetails: List<Transactions>) :
        RecyclerView.Adapter<DebitTransactionAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DebitTransactionAdapter.ViewHolder {
        return ViewHolder(parent.inflater(context, R.layout.adapter_debit))
    }

    override fun getItemCount(): Int = transactionDetails.size


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val eachDebit = transactionDetails[position]
        // A missing merchant or store name becomes an empty string before capitalisation, so the
        // row never shows "null".
        val title = eachDebit.merchant?.store_name ?: ""
        holder.itemView.tvShopTitle.text = UtilClasses.setCharAtCapital(title)
        val date = eachDebit.created_at ?: ""
        holder.itemView.tvDate.text = UtilClasses.convertDateToFormat(date)
        // Missing points show as 0; the number is passed to the earned_points format string as
        // text.
        val point = eachDebit.point_redeemed ?: 0
        holder.itemView.tvPoints.text = context.getString(R.string.earned_points, point.toString())
    }

    // The ViewHolder is its own click listener, set once per holder in init rather than on every
    // bind.
    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        init {
            view.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            view?.let {
                // Only a click on a view whose id is clDebitView opens the dialog; any other id is
                // ignored.
                when (it.id) {
                    R.id.clDebitView -> onClickDebitView(adapterPosition)
                }
            }
        }

    }

    @SuppressLint("InflateParams")
    fun onClickDebitView(position: Int) {
        val selectedObj = transactionDetails[position]
        val mBuilder = AlertDialog.Builder(context)
        // Inflated with no parent because the dialog supplies its own container; the lint
        // suppression on this method covers that null root.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.debit_detail_view, null)
        setValuesToDialogView(dialogView, selectedObj)
        val mDialog = mBuilder.create()
        // A transparent window background lets the inflated layout's own background and shape show
        // instead of the dialog frame.
        mDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        mDialog.setView(dialogView)
        mDialog.setCanceledOnTouchOutside(true)
        mDialog.show()

        dialogView.findViewById<ImageView>(R.id.ivDebitClose)
                .setOnClickListener {
                    mDialog.dismiss()
                }
    }

    // Every lookup uses safe calls, so a null dialogView leaves all fields untouched. Each id must
    // exist in debit_detail_view.
    private fun setValuesToDialogView(dialogView: View?, selectedObj: Transactions) {
        //product_name
        val title = selectedObj.product_purchase
        dialogView?.findViewById<TextView>(R.id.tvProductName)?.text = UtilClasses.setCharAtCapital(title)

        //merchant_name
        val merchantName = selectedObj.merchant.store_name
        dialogView?.findViewById<TextView>(R.id.tvShopName)?.text = UtilClasses.setCharAtCapital(merchantName)

        //point_redeemed value
        val pointRedeemed = selectedObj.point_redeemed
        dialogView?.findViewById<TextView>(R.id.tvPointRedeemValue)?.text = pointRedeemed.toString()

        //amount_received value
        val amountReceived = selectedObj.amount_received
        // Amount and bill values are assigned to the text as they are, with no formatting or
        // capitalisation.
        dialogView?.findViewById<TextView>(R.id.tvPaidRsValue)?.text = amountReceived

        //bill_amount value
        val bill = selectedObj.bill_amount
        dialogView?.findViewById<TextView>(R.id.tvBillValue)?.text = bill
    }
}
