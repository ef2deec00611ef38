/*
 * Binds a list of merchants into RecyclerView card rows, each showing an image, the capitalised
 * store name and city, the average rating and a distance in miles. onBindViewHolder reads one
 * entry by position and fills its row, passing image loading to showImage and the tap handler to
 * callDetailScreenClick. A tap opens the merchant detail screen with the name and id when the
 * network is available, and otherwise shows a snackbar. The list is held by reference, and its
 * size drives getItemCount.
 */
package com.obrinia.adapters

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.obrinia.R
import com.obrinia.activities.MerchantDetailActivity
import com.obrinia.dataClasses.AllMerchantDetail
import com.obrinia.utils.inflater
import com.obrinia.utils.UtilClasses

import kotlinx.android.synthetic.main.category_all_merchants_adapter.view.*

class AllMerchantAdapter(val context: Context, private val merchantList: ArrayList<AllMerchantDetail>) : RecyclerView.Adapter<AllMerchantAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Every row uses the same layout; there is a single view type.
        return ViewHolder(parent.inflater(context, R.layout.category_all_merchants_adapter))
    }

    override fun getItemCount(): Int {
        return merchantList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val detail = merchantList[position]

        showImage(detail, holder)

        // The trimmed name is both shown and passed to the detail screen as its title.
        val name = detail.store_name?.trim() ?: ""
        holder.itemView.tv_card_home_title.text = UtilClasses.setCharAtCapital(name)

        // A new listener is set on each bind, so a recycled row always opens the merchant now
        // bound to it.
        callDetailScreenClick(holder.itemView, name, detail.id)

        val cityName = detail.city ?: ""
        holder.itemView.tv_card_home_city.text = UtilClasses.setCharAtCapital(cityName)

        // A missing average reads as "0.0"; for example, " 4.5 " trims to "4.5" and shows as 4.5.
        // toFloat runs outside the try below.
        val average = detail.average?.trim() ?: "0.0"
        holder.itemView.tv_rating.text = average.toFloat().toString()
        // Cleared first, because a recycled row may still hold a previous merchant's distance.
        holder.itemView.tv_distance.text = ""
        try {
            // A missing, zero or unparsable distance leaves the distance text empty. For example,
            // 10 km gives " 6.21 mi".
            val distanceKm = detail.distance?.trim()?.toDouble() ?: 0.0

            // Distance is converted from kilometres to miles
            if (distanceKm != 0.0) {
                holder.itemView.tv_distance.text = String.format(" %.2f mi", distanceKm *  0.6213)
            }

        } catch (e: Exception) {
            // A parse failure is only logged, and the distance stays empty.
            e.printStackTrace()
        }


    }

    private fun showImage(merchantDetail: AllMerchantDetail, holder: ViewHolder) {
        try {
            val thumbPath = merchantDetail.thumb_path ?: context.getString(R.string.empty)

            // Falls back to the main image when there is no thumbnail
            if (!thumbPath.isNullOrEmpty()) {
                // The placeholder shows while the image loads, and the error drawable replaces it
                // if loading fails.
                Picasso.get().load(thumbPath).error(R.drawable.category_placeholder)
                        .placeholder(R.drawable.category_placeholder)
                        .into(holder.itemView.iv_card_home)
            } else {
                Picasso.get().load(merchantDetail.main_path ?: context.getString(R.string.empty)).error(R.drawable.category_placeholder)
                        .placeholder(R.drawable.category_placeholder)
                        .into(holder.itemView.iv_card_home)
            }
        } catch (e: Exception) {
            // Any exception is only logged, leaving the image view as it was.
            e.printStackTrace()
        }

    }

    private fun callDetailScreenClick(itemView: View, title: String, merchantId: Int) {
        // The network check happens when the row is tapped, not when it is bound.
        itemView.setOnClickListener {
            if (UtilClasses.isNetworkAvailable(context)) {
                context.startActivity(Intent(context, MerchantDetailActivity::class.java)
                        .putExtra("name", title)
                        .putExtra("MerchantId", merchantId)
                )
            } else {
                // The action lambda passed here is empty.
                UtilClasses.showSnackbar(context, itemView, context.getString(R.string.noNetworkErrorMsg), context.getString(R.string.retryMsg)) {

                }
            }
        }

    }

    // Holds no view references; rows reach their views through synthetic lookups on itemView.
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
