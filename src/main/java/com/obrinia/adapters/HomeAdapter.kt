/*
 * Shows merchant rows in a RecyclerView, each with a capitalised store name and city, a thumbnail,
 * a creation date shortened to month and day, and a status icon chosen from status and is_active.
 * The adapter keeps the full list and, while filtering is true, a second filtered list;
 * getItemCount and onBindViewHolder read from whichever is active, so the flag and both lists must
 * change together. updateMerchants and filterMerchants work out a DiffUtil diff from the rows
 * shown now to the new rows and dispatch it before swapping lists. Tapping a row opens
 * MerchantDetailActivity only when a network is available, otherwise it shows a snackbar.
 */
package com.obrinia.adapters

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.obrinia.R
import com.obrinia.activities.MerchantDetailActivity
import com.obrinia.dataClasses.MerchantItem
import com.obrinia.utils.UtilClasses
import com.obrinia.utils.UtilVariables
import com.obrinia.utils.inflater

import java.text.SimpleDateFormat
import java.util.Locale

class HomeAdapter(
    val context: Context?,
    private var merchantList: ArrayList<MerchantItem>
) : RecyclerView.Adapter<HomeAdapter.ViewHolder>() {

    /**
     * When true, filteredMerchants is the shown list instead of merchantList; filterMerchants sets
     * it and clearFilter resets it.
     */
    private var filtering = false
    private var filteredMerchants = ArrayList<MerchantItem>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflater(context, R.layout.fragment_home_item))
    }

    override fun getItemCount(): Int {
        return if (filtering)
            filteredMerchants.size
        else
            merchantList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions index into the list picked by the filtering flag, the same list getItemCount
        // sizes, so the two must always agree.
        val merchantDetails = if (filtering) filteredMerchants[position] else merchantList[position]
        // A blank store name becomes an empty string, otherwise surrounding whitespace is trimmed
        // before capitalising; this same title is later sent to the detail screen.
        val merchantTitle = if (merchantDetails.store_name.isBlank()) "" else merchantDetails.store_name.trim()
        holder.itemView.findViewById<AppCompatTextView>(R.id.tv_card_home_title)
            .text = UtilClasses.setCharAtCapital(merchantTitle)

        val imageView: ImageView = holder.itemView.findViewById(R.id.iv_card_home)
        showPicassoImage(merchantDetails, imageView)
        val merchantDate = convertDate(merchantDetails)
        holder.itemView.findViewById<TextView>(R.id.tv_card_home_date).text = merchantDate
        val status = merchantDetails.status
        val activeState = merchantDetails.is_active

        getMerchantStatus(status, holder.itemView, activeState)
        val cityName = if (merchantDetails.city.isBlank())
            ""
        else
            merchantDetails.city.trim()
        holder.itemView.findViewById<AppCompatTextView>(R.id.tv_card_home_city)
            .text = UtilClasses.setCharAtCapital(cityName)

        // The network is checked at tap time, not at bind time; with a null context the tap does
        // nothing.
        holder.itemView.setOnClickListener {
            context?.let {
                if (UtilClasses.isNetworkAvailable(context)) {
                    val intent = Intent(context, MerchantDetailActivity::class.java)
                    intent.putExtra("name", merchantTitle)
                    // The detail screen receives the shown title under "name" and the merchant id
                    // under "MerchantId".
                    intent.putExtra("MerchantId", merchantDetails.id)
                    context.startActivity(intent)
                } else {
                    UtilClasses.showSnackbar(
                        context,
                        holder.itemView,
                        context.getString(R.string.noNetworkErrorMsg),
                        context.getString(R.string.retryMsg)
                    ) {}
                }

            }
        }
    }

    /**
     * Reads created_at in the form yyyy-MM-dd HH:mm:ss and rewrites it as a three-letter English
     * month followed by a two-digit day; both formatters are built again on every bind.
     */
    private fun convertDate(merchantDetails: MerchantItem): String {
        val date = merchantDetails.created_at
        val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        val outputFormatDate = SimpleDateFormat("MMM dd", Locale.ENGLISH)
        return outputFormatDate.format(inputFormat.parse(date))
    }

    private fun getMerchantStatus(
        status: Int,
        itemView: View,
        activeState: Int
    ) {
        // Without a context no icon is set for this row.
        context ?: return

        // Approved rows are split further by is_active: 0 gives the approved icon, 1 active, 2
        // inactive; any other is_active, or any status outside pending, approved and rejected,
        // falls back to the pending icon.
        val imageRes = when (status) {
            UtilVariables.statusPending -> //pending
                R.drawable.ic_status_pending
            UtilVariables.statusApproved   //approved
            -> when (activeState) {
                0 -> R.drawable.ic_status_approved
                1 -> R.drawable.ic_status_active
                2 -> R.drawable.ic_status_inactive
                else -> R.drawable.ic_status_pending
            }
            UtilVariables.statusRejected -> //rejected
                R.drawable.ic_status_rejected
            else -> R.drawable.ic_status_pending
        }
        itemView.findViewById<ImageView>(R.id.iv_card_home_status).setImageResource(imageRes)
    }

    /**
     * Prefers thumb_path; when it is null or empty, main_path is loaded instead, and in both cases
     * the placeholder shows while loading and on error.
     */
    private fun showPicassoImage(merchantDetails: MerchantItem, imageView: ImageView) {
        try {
            val thumbPath = merchantDetails.thumb_path
            if (!thumbPath.isNullOrEmpty()) {
                Picasso.get().load(thumbPath)
                    .placeholder(R.drawable.category_placeholder)
                    .error(R.drawable.category_placeholder)
                    .into(imageView)
            } else {
                val imagePath = merchantDetails.main_path
                Picasso.get().load(imagePath)
                    .error(R.drawable.category_placeholder)
                    .placeholder(R.drawable.category_placeholder)
                    .into(imageView)
            }
        } catch (ex: Exception) {
            // Exceptions thrown while starting the load are only printed, and the image view is
            // left as it was.
            ex.printStackTrace()
        }
    }

    /**
     * Returns to showing the full list but does not notify the view, so callers must dispatch a
     * diff or notify themselves.
     */
    private fun clearFilter() {
        filtering = false
        filteredMerchants.clear()
    }

    /**
     * The constructor takes the new rows first and the old rows second, and both callers pass them
     * in that order.
     */
    class MerchantRowDiffCallBack(
        private val newRows: List<MerchantItem>,
        private val oldRows: List<MerchantItem>
    ) : DiffUtil.Callback() {

        override fun getOldListSize(): Int {
            return oldRows.size
        }

        override fun getNewListSize(): Int {
            return newRows.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return true
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Content equality uses MerchantItem's equals, so a row that compares equal is not
            // rebound.
            return oldRows[oldItemPosition] == newRows[newItemPosition]
        }
    }

    fun updateMerchants(merchants: ArrayList<MerchantItem>) {
        // Moves are not detected (false). Replacing the list also drops any active filter, so the
        // diff starts from the rows shown now.
        val shownRows = if (filtering) filteredMerchants else merchantList
        // The diff runs from the rows shown now, possibly the filtered ones, to the full new list,
        // which is what stays visible once clearFilter runs.
        val calculateDiff = DiffUtil.calculateDiff(MerchantRowDiffCallBack(merchants, shownRows), false)
        calculateDiff.dispatchUpdatesTo(this)
        merchantList = merchants
        clearFilter()
    }

    /**
     * status is matched against localized labels; every subset is taken from merchantList, not
     * from the current filtered rows, so a new filter replaces the old one rather than narrowing
     * it. With a null context no label matches and the else branch applies.
     */
    fun filterMerchants(status: String) {
        // The old rows must be captured before filtering flips, because the diff has to start from
        // what the view shows now.
        val shownRows = if (filtering) filteredMerchants else merchantList
        filtering = true
        var list = ArrayList<MerchantItem>()
        when (status) {
            this.context?.getString(R.string.pending) -> list.addAll(merchantList.filter {
                it.status == UtilVariables.statusPending
            })
            this.context?.getString(R.string.rejected) -> list.addAll(merchantList.filter {
                it.status == UtilVariables.statusRejected
            })
            this.context?.getString(R.string.approved) -> list.addAll(merchantList.filter {
                it.status == UtilVariables.statusApproved && it.is_active == 0
            })
            this.context?.getString(R.string.active) -> list.addAll(merchantList.filter {
                it.status == UtilVariables.statusApproved && it.is_active == 1
            })
            this.context?.getString(R.string.inactive) -> list.addAll(merchantList.filter {
                it.status == UtilVariables.statusApproved && it.is_active == 2
            })
            // The all label drops the filter and redraws every row instead of diffing.
            this.context?.getString(R.string.all) -> {
                clearFilter()
                notifyDataSetChanged()
                return
            }
            else -> list = merchantList
        }

        val calculateDiff = DiffUtil.calculateDiff(MerchantRowDiffCallBack(list, shownRows), false)
        calculateDiff.dispatchUpdatesTo(this)
        // filteredMerchants is replaced only after the diff has been dispatched.
        filteredMerchants = list
    }
}
