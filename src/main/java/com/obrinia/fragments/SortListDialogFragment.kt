/*
 * Shows the four sort orders as a checkable list in a bottom sheet and returns the user's pick.
 * newInstance stores the current choice in the arguments, and onCreateView reads it back.
 * onViewCreated attaches SortAdapter, which checks the matching row and, on a tap, reports the
 * row's position to the listener found in onAttach and closes the sheet. That listener is the
 * parent fragment when there is one, otherwise the activity.
 */
package com.obrinia.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.obrinia.R

/**
 * Argument key for the preselected position, written by newInstance and read in onCreateView.
 */
const val ARG_SELECTED_SORT = "selected_sort"

/**
 * Bottom sheet listing the sort orders. The positions are the ones SearchFilterActivity sorts by:
 * 0 highest rating, 1 lowest rating, 2 nearest, 3 furthest. A tap is reported to the host through
 * Listener.onSortClicked and the sheet closes.
 */
class SortListDialogFragment : BottomSheetDialogFragment() {

    /**
     * Null when the host does not implement Listener; taps then only close the sheet.
     */
    private var listener: Listener? = null
    /**
     * -1 checks no row, since positions run from 0 to 3.
     */
    private var selectedSort = -1
    /**
     * This order fixes the positions reported to the host, so reordering it changes which sort the
     * host applies.
     */
    private val sortOptions = intArrayOf(
        R.string.sort_highest_rating, R.string.sort_lowest_rating,
        R.string.sort_nearest, R.string.sort_furthest
    )

    private inner class ViewHolder internal constructor(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.item_sort_option, parent, false)) {
        internal val tvSortOption: CheckedTextView = itemView.findViewById(R.id.tvSortOption)
    }

    private inner class SortAdapter : RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context), parent)
        }

        override fun getItemCount(): Int {
            return sortOptions.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvSortOption.setText(sortOptions[position])
            holder.tvSortOption.isChecked = position == selectedSort
            holder.itemView.setOnClickListener {
                // adapterPosition is read at tap time, not the position captured when the row was
                // bound.
                listener?.onSortClicked(holder.adapterPosition)
                dismiss()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment is tried first. If a parent exists but does not implement Listener,
        // the activity is never consulted and listener stays null.
        listener = (parentFragment ?: context) as? Listener
    }

    override fun onDetach() {
        // Cleared so the sheet keeps no reference to a host that is going away.
        listener = null
        super.onDetach()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without arguments, as for a sheet created through the bare constructor, no row is
        // checked.
        selectedSort = arguments?.getInt(ARG_SELECTED_SORT, -1) ?: -1
        return inflater.inflate(R.layout.fragment_sort_list_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rvSortList = view.findViewById<RecyclerView>(R.id.rvSortList)
        rvSortList.layoutManager = LinearLayoutManager(context)
        rvSortList.adapter = SortAdapter()
    }

    /** Implemented by the host; position is the tapped sort order. */
    interface Listener {
        fun onSortClicked(position: Int)
    }

    companion object {
        /** selected is the sort shown as chosen, -1 for none. */
        fun newInstance(selected: Int): SortListDialogFragment {
            val fragment = SortListDialogFragment()
            val args = Bundle()
            args.putInt(ARG_SELECTED_SORT, selected)
            fragment.arguments = args
            return fragment
        }
    }
}
