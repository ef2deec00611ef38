/*
 * Exercises SearchFilterActivity's result list and its four sort orders. Merchant JSON is built
 * with optional average and distance values and passed to setResultAdapter. onSortClicked is then
 * called with an index, and the row titles are read back in order. The last test opens the sort
 * sheet to find which option is checked, and shows that loading new results resets the choice.
 */
package com.obrinia.rules

import android.os.Looper
import android.view.View
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.obrinia.R
import com.obrinia.activities.SearchFilterActivity
import com.obrinia.fragments.SortListDialogFragment
import com.obrinia.jobs.rows
import com.obrinia.jobs.text
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The sort orders of SearchFilterActivity.onSortClicked and the result list they act on. */
@RunWith(RobolectricTestRunner::class)
class SearchSortTest {

    /**
     * Recreated in setUp before every test, so no sort choice carries over.
     */
    private lateinit var search: SearchFilterActivity

    @Before
    fun setUp() {
        // Registers Picasso's provider so Picasso can start up when result rows bind.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        search = Robolectric.buildActivity(SearchFilterActivity::class.java).setup().get()
    }

    /**
     * Ids start at 1 in argument order. A null average or distance is added as a JSON null.
     */
    private fun merchants(vararg m: Triple<String, String?, String?>) = JsonArray().apply {
        m.forEachIndexed { i, (name, average, distance) ->
            add(JsonObject().apply {
                addProperty("id", i + 1); addProperty("store_name", name)
                addProperty("average", average); addProperty("distance", distance)
            })
        }
    }

    /**
     * Uses the rows and text helpers to read each visible row's title.
     */
    private fun shown() = rows(search.findViewById<RecyclerView>(R.id.rvSearchFilter)).map { it.text(R.id.tv_card_home_title) }

    @Test
    fun ratingOrdersKeepUnratedAtTheLowEnd() {
        search.setResultAdapter(merchants(Triple("A", "4.0", null), Triple("B", null, null), Triple("C", "2.5", null)),
            merchants(Triple("D", "4.5", null)))
        // Both arrays are counted and listed together, the first array before the second.
        assertEquals("4 results", search.window.decorView.text(R.id.tvSearchResult))
        assertEquals(listOf("A", "B", "C", "D"), shown())
        search.onSortClicked(0)
        // Option 0 sorts by rating from highest to lowest: D 4.5, A 4.0, C 2.5, then unrated B
        // last. Option 1 reverses this, so B comes first.
        assertEquals(listOf("D", "A", "C", "B"), shown())
        search.onSortClicked(1)
        assertEquals(listOf("B", "C", "A", "D"), shown())
    }

    @Test
    fun distanceOrdersCompareNumbersNotText() {
        search.setResultAdapter(merchants(Triple("A", null, "12.5"), Triple("B", null, null), Triple("C", null, "3")), null)
        // Option 2 sorts by distance from nearest, with no distance first: B, then C at 3, then A
        // at 12.5. Comparing as text would put "12.5" before "3". Option 3 reverses the order.
        search.onSortClicked(2)
        assertEquals(listOf("B", "C", "A"), shown())
        search.onSortClicked(3)
        assertEquals(listOf("A", "C", "B"), shown())
    }

    @Test
    fun sortNeedsResultsAndNewResultsClearTheChoice() {
        val sortButton = search.findViewById<View>(R.id.btnSort)
        // With no results, the sort button shows a toast and adds no sheet.
        search.setResultAdapter(JsonArray(), null)
        sortButton.performClick()
        assertEquals("No Results found to Sort!", ShadowToast.getTextOfLatestToast())
        assertNull(search.supportFragmentManager.findFragmentByTag("SearchFilterActivity"))

        // Opens the sheet, reads which row is checked and dismisses the sheet. It returns -1 when
        // no row is checked.
        val checked = {
            sortButton.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val sheet = search.supportFragmentManager.findFragmentByTag("SearchFilterActivity") as SortListDialogFragment
            val rows = rows(sheet.requireView().findViewById(R.id.rvSortList))
            sheet.dismiss()
            shadowOf(Looper.getMainLooper()).idle()
            rows.indexOfFirst { (it as CheckedTextView).isChecked }
        }
        search.setResultAdapter(merchants(Triple("A", "1", "1"), Triple("B", "2", "2")), null)
        search.onSortClicked(2)
        assertEquals(2, checked())
        // Loading new results clears the earlier choice of option 2.
        search.setResultAdapter(merchants(Triple("A", "1", "1")), null)
        assertEquals(-1, checked())
    }
}
