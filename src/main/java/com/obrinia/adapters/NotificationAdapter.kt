/*
 * Shows Realm Notification records as rows in a RecyclerView. getItemCount reports the current
 * size of the result set, and onCreateViewHolder inflates item_notification through the inflater
 * extension using the stored context. onBindViewHolder looks up the record at the position and
 * writes its title, description and date into the row's three text views.
 */
package com.obrinia.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.obrinia.R
import com.obrinia.dataClasses.Notification
import com.obrinia.utils.UtilClasses
import com.obrinia.utils.inflater

import io.realm.RealmResults

import kotlinx.android.synthetic.main.item_notification.view.*

class NotificationAdapter(
    val context: Context?, private val notificationData: RealmResults<Notification>
) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflater(context, R.layout.item_notification))
    }

    override fun getItemCount(): Int {
        return notificationData.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A null record or null field becomes an empty string, so setCharAtCapital below always
        // receives a non-null String.
        val title: String = notificationData[position]?.title ?: ""
        val description: String = notificationData[position]?.description ?: ""
        val date: String = notificationData[position]?.date ?: ""
        holder.itemView.tvNotiTitle.text = UtilClasses.setCharAtCapital(title)
        holder.itemView.tvNotiDesc.text = UtilClasses.setCharAtCapital(description)
        holder.itemView.tvNotiDate.text = date
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
