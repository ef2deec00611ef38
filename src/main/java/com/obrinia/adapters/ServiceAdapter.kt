/*
 * Lists Service entries in a RecyclerView, inflating service_adapter for each row and showing only
 * the service name.
 */
package com.obrinia.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obrinia.R
import com.obrinia.dataClasses.Service

import java.util.ArrayList

class ServiceAdapter(private val serviceData: ArrayList<Service>) : RecyclerView.Adapter<ServiceAdapter.ViewHolder>(){

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(com.obrinia.R.layout.service_adapter,parent,false)
        return ViewHolder(view)

    }

    override fun getItemCount(): Int {
        return serviceData.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val service = serviceData[position]
        // A null service_name shows an empty string; any other name is trimmed and its first
        // letter upper-cased, so "  plumbing " becomes "Plumbing".
        holder.itemView.findViewById<TextView>(R.id.tv_service_name).text = service.service_name
            ?.trim()?.capitalize() ?: ""
    }

}
