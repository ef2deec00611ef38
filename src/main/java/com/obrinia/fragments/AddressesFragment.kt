/*
 * Shows a bottom sheet that lists address strings under a title giving their count. newInstance
 * stores the list in the arguments bundle, and onCreateView copies it into addressesList.
 * onViewCreated runs after that, attaches the adapter and sets the title from the same list. The
 * adapter reads addressesList on every call, so it shares that field with the fragment.
 */
package com.obrinia.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.obrinia.R
import java.util.ArrayList

const val ARG_ADDRESSES_LIST = "address_list"

class AddressesFragment : BottomSheetDialogFragment() {
    /**
     * Stays empty when no arguments are set, which gives zero rows and a count of 0.
     */
    var addressesList: ArrayList<String> = ArrayList()

    private inner class ViewHolder internal constructor(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.item_address, parent, false)) {
        internal val tvAddress: TextView = itemView.findViewById(R.id.tvAddress)
        internal val tvDistance: TextView = itemView.findViewById(R.id.tvDistance)

    }

    private inner class AddressesAdapter : RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context), parent)
        }

        override fun getItemCount(): Int {
            return addressesList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Row i shows the i-th string, in list order.
            holder.tvAddress.text = addressesList[position]
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        arguments?.let {
            // Reads back the list that newInstance stored under this key, and the unchecked cast
            // relies on that key holding a string list.
            addressesList = it.get(ARG_ADDRESSES_LIST) as ArrayList<String>
        }
        return inflater.inflate(R.layout.fragment_addresses_list_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.rvAddresses).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rvAddresses).adapter = AddressesAdapter()
        // For example, three addresses give "Other Locations (3)".
        val title = "Other Locations (" + addressesList.size + ")"
        requireView().findViewById<TextView>(R.id.tvAddressesTitle).text = title
    }

    companion object {
        fun newInstance(addressesList: ArrayList<String>): AddressesFragment {
            val fragment = AddressesFragment()
            val args = Bundle()
            args.putStringArrayList(ARG_ADDRESSES_LIST, addressesList)
            fragment.arguments = args
            return fragment
        }
    }
}
