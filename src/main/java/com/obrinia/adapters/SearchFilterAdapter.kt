/*
 * Shows a RecyclerView list that mixes header titles with merchant cards. Headers sit at position
 * 0 and at merchantList size plus one, and every other position of listItems holds a Gson
 * JsonObject for one merchant. getItemViewType picks the row type from that position rule, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder either sets the header text or
 * hands the JsonObject to showMerchantCell. Each merchant cell gets its name, image, city and
 * rating, a distance worked out from the device's last known location through a Mapbox location
 * engine, and a click listener that opens MerchantDetailActivity.
 */
package com.obrinia.adapters

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mapbox.android.core.location.LocationEngine
import com.mapbox.android.core.location.LocationEnginePriority
import com.mapbox.android.core.location.LocationEngineProvider
import com.obrinia.R
import com.obrinia.activities.MerchantDetailActivity
import com.obrinia.utils.UtilClasses
import com.obrinia.utils.inflater

import java.text.DecimalFormat
import java.util.ArrayList

/**
 * merchantList is read only for its size, which fixes where the second header falls; all rows are
 * drawn from listItems, so the two must be kept in step.
 */
class SearchFilterAdapter(
    val context: Context,
    private val listItems: ArrayList<Any>,
    val merchantList: JsonArray?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val typeHeader = 1

    /**
     * View type used for merchant rows; onCreateViewHolder treats any value other than typeHeader
     * as a merchant row.
     */
    private val typeHeaderItems = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == typeHeader)
            HeaderViewHolder(parent.inflater(context, com.obrinia.R.layout.search_header_item))
        else
            ItemViewHolder(
                parent.inflater(
                    context,
                    com.obrinia.R.layout.category_all_merchants_adapter
                )
            )
    }

    override fun getItemCount(): Int = listItems.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (holder) {

            is HeaderViewHolder -> {
                // Any header value is shown through toString, so it need not be a String.
                val headerTitle = listItems[position]
                holder.itemView.findViewById<TextView>(com.obrinia.R.id.tvHeaderName).text =
                    headerTitle.toString()
            }

            is ItemViewHolder -> {

                // The cast throws ClassCastException if a non-header position holds anything but a
                // JsonObject, so listItems must follow the header positions from
                // isPositionOfHeader.
                val merchantDetails: JsonObject = listItems[position] as JsonObject
                showMerchantCell(holder, merchantDetails)
            }
        }
    }


    private fun showMerchantCell(holder: ItemViewHolder, merchantDetails: JsonObject?) {

        merchantDetails?.let {
            // A missing or JSON-null store_name becomes an empty string, and that same value is
            // later sent to the detail screen.
            val storeName = it.get("store_name")?.takeUnless { it.isJsonNull }?.asString ?: ""
            holder.itemView.findViewById<AppCompatTextView>(R.id.tv_card_home_title).text =
                UtilClasses.setCharAtCapital(storeName)

            UtilClasses.showPicassoImage(context, it, holder.itemView.findViewById<ImageView>(R.id.iv_card_home))

            val city = it.get("city")?.takeUnless { it.isJsonNull }?.asString ?: ""

            holder.itemView.findViewById<AppCompatTextView>(R.id.tv_card_home_city).text =
                UtilClasses.setCharAtCapital(city)

            // average must be present; it is read as a string and parsed, so "4" is shown as
            // "4.0".
            holder.itemView.findViewById<TextView>(R.id.tv_rating).text = it.get("average").asString.toFloat().toString()

            // The returned boolean is not used; the call only sets the distance row's visibility
            // and text.
            checkIsLatLongAvailable(it, holder.itemView)

            val merchantId = it.get("id").asInt

            // The listener is set again on every bind, so a recycled view always opens the
            // merchant now bound to it.
            callDetailScreenClick(holder.itemView, storeName, merchantId)

        }

    }


    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private fun callDetailScreenClick(view: View, name: String, merchantId: Int) {

        view.setOnClickListener {

            // Connectivity is checked when the row is tapped, not when it is bound; offline, a
            // snackbar with a retry label appears and its action block is empty.
            if (UtilClasses.isNetworkAvailable(context)) {

                context.startActivity(
                    Intent(context, MerchantDetailActivity::class.java)
                        .putExtra("name", name)
                        .putExtra("MerchantId", merchantId)
                )

            } else
                UtilClasses.showSnackbar(
                    context,
                    view,
                    context.getString(com.obrinia.R.string.noNetworkErrorMsg),
                    context.getString(com.obrinia.R.string.retryMsg),
                ) {

                }
        }

    }

    override fun getItemViewType(position: Int): Int {
        super.getItemViewType(position)
        return if (isPositionOfHeader(position)) {
            typeHeader
        } else typeHeaderItems
    }

    // Headers sit at the top and right after the merchant entries.
    private fun isPositionOfHeader(position: Int): Boolean {
        // Example: with 3 merchants, positions 0 and 4 are headers and positions 1 to 3 and
        // anything past 4 are merchant rows; a null merchantList puts the second header at
        // position 1.
        return position == 0 || position == (merchantList?.size() ?: 0) + 1
    }


    private fun checkIsLatLongAvailable(
        merchantDetails: JsonObject,
        itemView: View
    ): Boolean {

        var isLaTLongAvailable = false

       // The distance row is hidden only when both coordinates are JSON null, and shown otherwise.
       if (merchantDetails.get("latitude").isJsonNull && merchantDetails.get("longitude").isJsonNull) {

            itemView.findViewById<TextView>(R.id.tv_distance).visibility = View.GONE

       }
        else {

            itemView.findViewById<TextView>(R.id.tv_distance).visibility = View.VISIBLE

            val merchantLocation: Location = Location("Merchant")

            // Coordinates are read as strings and then parsed, so either JSON numbers or numeric
            // strings work.
            merchantLocation.latitude = merchantDetails.get("latitude").asString.toDouble()

            merchantLocation.longitude = merchantDetails.get("longitude").asString.toDouble()

            getUserCurrentLocation(merchantLocation,itemView)

            isLaTLongAvailable = true
        }

        return isLaTLongAvailable

    }

    private fun getUserCurrentLocation(merchantLocation: Location, itemView: View) {

        // A new engine is obtained for each bound cell; it is activated here and deactivated at
        // the end of this method.
        val locationEngine: LocationEngine =
            LocationEngineProvider(context).obtainBestLocationEngineAvailable()

        locationEngine.priority = LocationEnginePriority.HIGH_ACCURACY

        locationEngine.activate()

        // Clearing the text first keeps a recycled view from showing the previous merchant's
        // distance when permission or a fix is missing.
        itemView.findViewById<TextView>(R.id.tv_distance).text = ""

        // Both the fine and the coarse permission must be granted, otherwise tv_distance stays
        // empty.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) ==

            PackageManager.PERMISSION_GRANTED  && ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) ==

            PackageManager.PERMISSION_GRANTED
        ) {

            val lastLocation = locationEngine.lastLocation

            val userLocation = Location("You")

            // When the engine has no last fix yet, no distance is shown.
            userLocation.latitude = lastLocation?.latitude ?: 0.0

            userLocation.longitude = lastLocation?.longitude ?: 0.0

            // distanceTo gives the great-circle distance in metres as a Float.
            val distanceInMeters = userLocation.distanceTo(merchantLocation)

            // The pattern keeps at most two decimals and drops trailing zeros, so 3.5 prints as
            // "3.5".
            val format = DecimalFormat("##.##")

            // kilometres to miles
            val distanceInMiles = distanceInMeters /1000 * 0.621371

            // Example: 5000 m gives 5 km times 0.621371, which is 3.106855 and prints as "3.11".
            val roundOff =  format.format(distanceInMiles)

            // R.string.miles takes the rounded number as its format argument.
            if (lastLocation != null) itemView.findViewById<TextView>(R.id.tv_distance).text = context.getString(
                R.string.miles,
                roundOff
           )
        }

        // The engine was only needed for the last fix, so it is released at once.
        locationEngine.deactivate()

    }

}
