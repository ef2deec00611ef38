/*
 * Lists filter options from a JSON array in a BaseAdapter. A checkbox is ticked for each option
 * whose "id" is in the caller's selectedIds set.
 */
package com.obrinia.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.obrinia.R
import kotlinx.android.synthetic.main.adapter_filter.view.*
import java.util.HashSet

class FilterAdapter(val context: Context?, private val listData: JsonArray, val selectedIds: HashSet<Int>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new row is inflated on every call, so each checkbox starts in its layout default. It
        // is only ever set to checked here, never cleared.
        val rowView = LayoutInflater.from(parent?.context).inflate(R.layout.adapter_filter, parent, false)
        val jsonObject: JsonObject = listData[position].asJsonObject
        val name = jsonObject["name"].asString
        rowView.tvFAdapterTitle.text = name

        val id = jsonObject["id"].asInt
        if (selectedIds.contains(id)) {
            rowView.checkBoxFilterAdapter.isChecked = true
        }
        return rowView
    }

    /**
     * The position itself is returned as both item and id, so callers must index listData
     * themselves.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return listData.size()
    }

}
