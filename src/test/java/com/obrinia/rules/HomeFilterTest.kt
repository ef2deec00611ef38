/*
 * Checks that HomeAdapter's status filters choose the right merchant rows by binding seven
 * merchants to a RecyclerView inside a plain Activity and reading the title of every row that gets
 * laid out. An observer adds up the adapter's insert, remove and change notifications. Each read
 * first compares that running total with itemCount, so a filter that changes the rows without
 * announcing it fails. The adapter's list stays the same between steps, so the order of the filter
 * calls is part of what the test checks.
 */
package com.obrinia.rules

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrinia.R
import com.obrinia.adapters.HomeAdapter
import com.obrinia.dataClasses.MerchantItem
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeFilterTest {

    /**
     * Only id, status and the active flag vary between merchants. The title "Store $id" is the
     * text that shown() reads back for each row.
     */
    private fun merchant(id: Int, status: Int, active: Int) = MerchantItem(
        id, "10000003", "Owner", "Store $id", "0207946", "Books", null, null, null, status, active,
        "2024-03-05 10:00:00", null, null, null, null, "", null, 1, "", "", "", "", "", "London", "0"
    )

    // status 0 pending, 1 approved (is_active 0 approved, 1 active, 2 inactive), 2 rejected
    private val merchants = arrayListOf(
        merchant(1, 1, 1), merchant(2, 0, 0), merchant(3, 1, 0), merchant(4, 1, 1),
        merchant(5, 2, 0), merchant(6, 1, 2), merchant(7, 1, 3)
    )

    /** The row count the adapter's announced changes add up to. */
    private var announced = 0

    /**
     * Returns the row titles in display order, after checking that the notifications add up to
     * itemCount.
     */
    private fun shown(list: RecyclerView): List<String> {
        // This runs before the looper is idled, so the adapter must send its notifications inside
        // the filter call itself.
        assertEquals("announced rows", list.adapter!!.itemCount, announced)
        // Idling the main looper lets queued adapter updates reach the RecyclerView before
        // measuring.
        shadowOf(Looper.getMainLooper()).idle()
        list.measure(0, 0)
        // The 4000-pixel height is tall enough that every row becomes a child, so childCount
        // equals the number of rows shown.
        list.layout(0, 0, 480, 4000)
        return (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.tv_card_home_title).text.toString()
        }
    }

    @Test
    fun statusChipsFilterTheShownMerchants() {
        // Registers Picasso's provider so Picasso can start up when rows bind and load images.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = HomeAdapter(activity, merchants)
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        activity.setContentView(list)
        // The adapter starts out holding all merchants before the observer is attached, so the
        // tally starts at the full size.
        announced = merchants.size
        // onChanged resets the tally to itemCount, while range inserts and removes adjust it.
        // Range changes leave the count alone.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { announced = adapter.itemCount }
            override fun onItemRangeInserted(start: Int, count: Int) { announced += count }
            override fun onItemRangeRemoved(start: Int, count: Int) { announced -= count }
        })

        adapter.filterMerchants("All")
        assertEquals(7, shown(list).size)
        // Pending is status 0 (Store 2). Active is status 1 with active 1 (Stores 1 and 4).
        // Approved is status 1 with active 0 (Store 3). Rejected is status 2 (Store 5). Inactive
        // is status 1 with active 2 (Store 6). Store 7, with active 3, appears only under All.
        adapter.filterMerchants("Pending")
        assertEquals(listOf("Store 2"), shown(list))
        adapter.filterMerchants("Active")
        assertEquals(listOf("Store 1", "Store 4"), shown(list))
        adapter.filterMerchants("Approved")
        assertEquals(listOf("Store 3"), shown(list))
        adapter.filterMerchants("Rejected")
        assertEquals(listOf("Store 5"), shown(list))
        adapter.filterMerchants("Inactive")
        assertEquals(listOf("Store 6"), shown(list))
        adapter.filterMerchants("All")
        assertEquals(7, shown(list).size)
        // A label no chip has keeps the whole list.
        adapter.filterMerchants("Archived")
        assertEquals(7, shown(list).size)
        // New merchants arriving under a filter show in full.
        adapter.filterMerchants("Pending")
        assertEquals(listOf("Store 2"), shown(list))
        // A new copy of the list is passed, so the fixture stays unchanged. All 8 rows are
        // expected even though Pending was chosen, which means replacing the list drops the
        // current filter.
        adapter.updateMerchants(ArrayList(merchants + merchant(8, 0, 0)))
        assertEquals(8, shown(list).size)
    }
}
