/*
 * Lists marketing material entries held in a Gson JsonArray, showing each entry's capitalised name
 * and its created_at shortened to English month and day. A tap opens a screen picked by the
 * adapter-wide type: for the video option it starts YoutubeNVideoActivity with the title and
 * video_url, and for any other type it starts PPTNPDFActivity with the whole entry turned back
 * into a JSON string.
 */
package com.obrinia.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.obrinia.R
import com.obrinia.activities.PPTNPDFActivity
import com.obrinia.activities.YoutubeNVideoActivity
import com.obrinia.utils.MarketingMaterialOptions
import com.obrinia.utils.UtilClasses

import java.text.SimpleDateFormat
import java.util.Locale

class ListingAdapter(
    val context: Context?,
    val marketingData: JsonArray,
    val type: Int
) : RecyclerView.Adapter<ListingAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val adapterLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_marketing_material, parent, false)
        return ViewHolder(adapterLayout)
    }

    override fun getItemCount(): Int {
        return marketingData.count()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each element is read as a JSON object with string fields name and created_at; video_url
        // is read only when a video row is tapped.
        val material = marketingData[position].asJsonObject
        val materialTitle = material["name"].asString
        holder.itemView.findViewById<AppCompatTextView>(R.id.tvItemTitle).text =
            UtilClasses.setCharAtCapital(materialTitle)
        val createdDate = convertDate(material)
        holder.itemView.findViewById<AppCompatTextView>(R.id.tvCreatedAt).text = createdDate

        holder.itemView.setOnClickListener {
            if (type == MarketingMaterialOptions.VIDEO.type) {
                val intent = Intent(context, YoutubeNVideoActivity::class.java)
                val videoUrl = material["video_url"].asString
                intent.putExtra("videoTitle", materialTitle)
                intent.putExtra("videoUrl", videoUrl)
                // With a null context the intent is built but nothing is started.
                context?.startActivity(intent)
            } else  {
                val intent = Intent(context, PPTNPDFActivity::class.java)
                // The entry is passed as a JSON string under MMSelectedData so the receiving
                // screen can parse it back.
                val json = Gson().toJson(material)
                intent.putExtra("MMSelectedData", json)
                context?.startActivity(intent)
            }
        }
    }

    /**
     * Works the same way as the merchant list: text in the form yyyy-MM-dd HH:mm:ss goes in, and a
     * three-letter month with a two-digit day comes out.
     */
    private fun convertDate(material: JsonObject): String {
        val date = material["created_at"].asString
        val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        val outputFormatDate = SimpleDateFormat("MMM dd", Locale.ENGLISH)
        return outputFormatDate.format(inputFormat.parse(date))
    }
}
