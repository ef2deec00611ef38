/*
 * Shows offers from a Gson JsonArray as cards with a title, the merchant's store name, a date
 * range and an image loaded by Picasso. onBindViewHolder reads each position as a JsonObject and
 * fills the card. A tap opens MerchantDetailActivity only when the offer has a merchant_id and a
 * network is available.
 */
package com.obrinia.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.squareup.picasso.Picasso
import com.obrinia.R
import com.obrinia.activities.MerchantDetailActivity
import com.obrinia.utils.UtilClasses

import kotlinx.android.synthetic.main.offer_adapter.view.*

class OfferAdapter(val context: Context, private val offersData: JsonArray) : RecyclerView.Adapter<OfferAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.offer_adapter, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return offersData.size()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val offer = offersData[position].asJsonObject
        val title = offer["title"].asString
        val image = offer["image"].asString
        val merchant = offer["merchant"].asJsonObject["store_name"].asString
        val toDate = UtilClasses.convertDateToFormat(offer["to_date"].asString)
        val fromDate = UtilClasses.convertDateToFormat(offer["from_date"].asString)
        // The start date comes first, so converted dates A and B give "A - B".
        val finalDate = "$fromDate - $toDate"

        holder.itemView.tv_offerTitle.text = title
        holder.itemView.tv_offerMName.text = merchant
        holder.itemView.tv_offerDate.text = finalDate

        // fit() scales the image to the ImageView's measured size, and centerCrop() fills that
        // area by cropping any overflow.
        Picasso.get()
            .load(image)
            .fit()
            .centerCrop()
            .into(holder.itemView.iv_offer)

        // merchant_id is optional; without it the row has no click listener.
        val merchantId = offer["merchant_id"]?.asInt
        // Recycled views keep their old listener, so it is cleared first. Without this, an offer
        // with no merchant_id could open the merchant of an offer bound earlier.
        holder.itemView.setOnClickListener(null)
        if (merchantId != null) {
            holder.itemView.setOnClickListener {
                // When no network is available, the tap does nothing.
                if (UtilClasses.isNetworkAvailable(context))
                    // The detail screen gets the offer title under "name" and the merchant id as
                    // an Int extra under "MerchantId".
                    context.startActivity(Intent(context, MerchantDetailActivity::class.java)
                            .putExtra("name", title)
                            .putExtra("MerchantId", merchantId)
                    )
            }
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
