/*
 * Backs a Spinner with a list of strings. Both the closed view and each drop-down row are built
 * from the spinner_adapter layout, with the string put into tv_spinner_title.
 */
package com.obrinia.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.obrinia.R

import java.util.ArrayList

/**
 * context must not be null, because the !! throws NullPointerException before the adapter is
 * built.
 */
class SpinnerListAdapter(
    context: Context?, resource: Int, textViewId: Int,
    private val listData: ArrayList<String>) : ArrayAdapter<String>(
        context!!, resource, textViewId, listData) {

    override fun getItem(position: Int): String {
        super.getItem(position)

        // The item is read from listData by index, and the value from super is not used.
        return listData[position]
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // The view built by super is thrown away, and a fresh one from initialSpinnerView is
        // returned.
        super.getDropDownView(position, convertView, parent)
        return initialSpinnerView(position)
    }

    override fun getView(
        position: Int, convertView: View?, parent: ViewGroup?
    ): View {

        val inflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // convertView is never reused, so each call inflates a new view; with a null parent, the
        // layout parameters on the XML root are not applied.
        val view = inflater.inflate(com.obrinia.R.layout.spinner_adapter, null)

        Log.d("Position", "" + position.toString())

        val value = listData[position]

        view.findViewById<TextView>(R.id.tv_spinner_title).text = value

        return view
    }

    /**
     * Does the same work as getView, so a change to the row layout or binding must be made in both
     * to keep the closed and opened spinner alike.
     */
    private fun initialSpinnerView(position: Int): View {

        val inflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view = inflater.inflate(com.obrinia.R.layout.spinner_adapter, null)

        Log.d("Position", "" + position.toString())

        val value = listData[position]

        view.findViewById<TextView>(R.id.tv_spinner_title).text = value

        return view
    }
}
