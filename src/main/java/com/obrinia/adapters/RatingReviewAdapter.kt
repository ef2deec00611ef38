/*
 * Inflates review_rating_adapter rows for a list that always has two items. It binds no data, so
 * both rows show only the layout's own contents.
 */
package com.obrinia.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.obrinia.R

class RatingReviewAdapter() : RecyclerView.Adapter<RatingReviewAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.review_rating_adapter, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The count is fixed and does not depend on any data.
        return 2
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
