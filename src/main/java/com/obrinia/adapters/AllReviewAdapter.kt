/*
 * Fills one row per Review from review_rating_adapter with the reviewer name, review text and
 * rating. onCreateViewHolder inflates the row, and onBindViewHolder looks up each TextView by id
 * on every bind, because the ViewHolder keeps no view references.
 */
package com.obrinia.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obrinia.R
import com.obrinia.dataClasses.Review
import com.obrinia.utils.UtilClasses

class AllReviewAdapter(val context: Context?, private val reviewList: ArrayList<Review>) : RecyclerView.Adapter<AllReviewAdapter.ViewHolder>() {


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {}

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val review = reviewList[position]
        // Both name parts are trimmed and joined with a single space before going to
        // UtilClasses.setCharAtCapital; a missing part is left out.
        val fullName = listOfNotNull(review.first_name?.trim(), review.last_name?.trim()).joinToString(" ")

        holder.itemView.findViewById<TextView>(R.id.tv_reviewName).text = UtilClasses.setCharAtCapital(fullName)

        // The text is trimmed and capitalized before the emptiness test. A null, empty or
        // whitespace-only review therefore shows the placeholder. Capitalizing changes only the
        // first character, so it never empties a non-empty string.
        if (review.review?.trim()?.capitalize().isNullOrEmpty()) {
            holder.itemView.findViewById<TextView>(R.id.tv_reviewDetails).text = "No Review Available"
        } else {
            // This branch runs only when the same expression is non-empty, so the fallback text
            // applies only to the null case.
            holder.itemView.findViewById<TextView>(R.id.tv_reviewDetails).text = review.review?.trim()?.capitalize()
                    ?: "No Review Available"
        }

        val rating = review.rating
        holder.itemView.findViewById<TextView>(R.id.tv_average).text = rating.toDouble().toString()
    }


    override fun getItemCount() = reviewList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.review_rating_adapter, parent, false)
        return ViewHolder(view)
    }
}
