/*
 * Backs a fixed four-entry profile menu with two parallel arrays, one of label strings and one of
 * drawable icons. getView pairs them by position, so both arrays must keep the same length and
 * order. getCount takes its size from itemName.
 */
package com.obrinia.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.obrinia.R

import kotlinx.android.synthetic.main.profile_items.view.*

class ProfileAdapter(val context: Context) : BaseAdapter() {

    // Labels are resolved once, at construction, from the Context passed in.
    private val itemName = arrayOf(
        context.getString(R.string.qrCode),
        context.getString(R.string.myTransaction),
        context.getString(R.string.changePassword),
        context.getString(R.string.logout)
    )

    private val itemImage = arrayOf(
        R.drawable.ic_qr_code,
        R.drawable.ic_transaction_black_18dp,
        R.drawable.ic_lock_black_18dp,
        R.drawable.icon_logout
    )

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val inflater = LayoutInflater.from(parent?.context)
        // A new row is inflated on every call, and convertView is never reused.
        val rowView = inflater.inflate(R.layout.profile_items, parent, false)
        rowView.tv_profileItems.text = itemName[position]
        rowView.ivProfileIcons.setBackgroundResource(itemImage[position])
        return rowView
    }

    // Returns the position itself rather than a data object.
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return itemName.size
    }
}
