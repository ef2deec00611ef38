/*
 * Shows merchants from a Gson JsonArray as cards with store name, image, city, average rating and
 * distance in miles. A tap opens MerchantDetailActivity. onBindViewHolder reads each JSON object
 * by key: name and city fall back to empty text when missing or JSON null, while average and id
 * are read without such guards. The click handler checks the network first and otherwise shows a
 * snackbar. Both branches of onCreateViewHolder inflate category_merchants_adapter, whatever
 * isOnboardedMerchants holds.
 */
package com.obrinia.adapters

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.obrinia.R
import com.obrinia.activities.MerchantDetailActivity
import com.obrinia.utils.UtilClasses
import com.obrinia.utils.inflater

class CategoryMerchantsAdapter(val context: Context,
                               val merchantData: JsonArray,
                               private val isOnboardedMerchants: Boolean) : RecyclerView.Adapter<CategoryMerchantsAdapter.ViewHolder>() {

    // Factor converting the distance value to miles
    val  kmToMiles= 0.621371

    override fun onBindViewHolder(holder: ViewHolder, p1: Int) {

        val merchantModel = merchantData[p1].asJsonObject
        // An absent key gives Kotlin null. takeUnless turns JSON null into Kotlin null too,
        // because asString on JsonNull throws. Both cases end as "".
        val name = merchantModel["store_name"]?.takeUnless { it.isJsonNull }?.asString ?: ""

        holder.itemView.findViewById<AppCompatTextView>(R.id.tv_card_home_title).text = UtilClasses.setCharAtCapital(name)

        UtilClasses.showPicassoImage(context, merchantModel, holder.itemView.findViewById<ImageView>(R.id.iv_card_home))

        val cityName = merchantModel["city"]?.takeUnless { it.isJsonNull }?.asString ?: ""

        holder.itemView.findViewById<AppCompatTextView>(R.id.tv_card_home_city).text = UtilClasses.setCharAtCapital(cityName)
        // The average is parsed from its string form to Float and printed back, so "4" shows as
        // "4.0". A missing, JSON null or non-numeric average throws here, outside the try below,
        // and stops the bind.
        holder.itemView.findViewById<TextView>(R.id.tv_rating).text = merchantModel["average"].asString.toFloat().toString()

        // id must be present and numeric, since asInt is called with no guard. It becomes the
        // MerchantId extra on tap.
        val merchantId = merchantModel["id"].asInt

        // Every bind replaces the row's listener, so a recycled card always opens the merchant now
        // bound to it.
        callDetailScreenClick(holder.itemView, name, merchantId)

        // A missing or non-numeric distance throws here. The exception is only logged, so the rest
        // of the row still binds, with no distance text.
        holder.itemView.findViewById<TextView>(R.id.tv_distance).text = ""
        try {
            val distance=merchantModel["distance"].asString.toDouble()
            // A zero distance leaves the distance text empty. Otherwise the value is scaled to
            // miles, so 5.0 gives " 3.11 mi" (5 × 0.621371 = 3.106855).
            if( distance!= 0.0){
                // String.format uses the default locale, so the decimal separator may be a comma.
                holder.itemView.findViewById<TextView>(R.id.tv_distance).text = String.format(" %.2f mi", distance * kmToMiles);
            }
        }catch(ex:Exception){
            ex.printStackTrace()
        }
    }

    /**
     * The listener reads connectivity at tap time, not at bind time. It passes the store name and
     * id as extras under the keys "name" and "MerchantId".
     */
    private fun callDetailScreenClick(itemview: View, title: String, merchantId: Int) {
        itemview.setOnClickListener {
            if (UtilClasses.isNetworkAvailable(context)) {
                context.startActivity(Intent(context, MerchantDetailActivity::class.java)
                        .putExtra("name", title)
                        .putExtra("MerchantId", merchantId))
            } else {
                // The action lambda is empty, so the retry label runs no code in this adapter.
                UtilClasses.showSnackbar(context, itemview, context.getString(R.string.noNetworkErrorMsg),
                        context.getString(R.string.retryMsg), {})
            }
        }
    }


    /**
     * Holds no view references, so every bind looks its views up by id.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int {
        /**
         * count() is the number of elements in the array, one card each.
         */
        return merchantData.count()
    }

    override fun onCreateViewHolder(parent: ViewGroup, p1: Int): CategoryMerchantsAdapter.ViewHolder {
        // Both branches build an identical ViewHolder from the same layout.
        return when (isOnboardedMerchants) {
            true -> (
                    CategoryMerchantsAdapter.ViewHolder(parent.inflater(context, R.layout.category_merchants_adapter))
                    )
            else -> {
                CategoryMerchantsAdapter.ViewHolder(parent.inflater(context, R.layout.category_merchants_adapter))
            }
        }
    }
}
