/*
 * Drives the explore, category, merchant-detail, review, search and filter screens under
 * Robolectric against the seeded fake backend, and checks what each screen shows. Each test logs
 * in through AppTest, may plant a GPS position at the seed coordinates, builds an activity, clicks
 * a view and then reads the next started intent. follow turns that intent into the next live
 * activity, so screens are walked in the order a user would reach them. Network answers arrive
 * later, so every check on loaded data sits behind waitUntil, and setUp clears the static category
 * picks in UtilVariables before every test.
 */
package com.obrinia.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.kennyc.view.MultiStateView
import com.mapbox.mapboxsdk.plugins.places.autocomplete.PlaceAutocomplete
import com.obrinia.AppTest
import com.obrinia.R
import com.obrinia.activities.AllReviewActivity
import com.obrinia.adapters.AllMerchantAdapter
import com.obrinia.adapters.CategoryMerchantsAdapter
import com.obrinia.adapters.OfferAdapter
import com.obrinia.activities.ExploreDetailActivity
import com.obrinia.activities.ExploreViewAllActivity
import com.obrinia.activities.MerchantDetailActivity
import com.obrinia.activities.MerchantListingActivity
import com.obrinia.activities.SearchFilterActivity
import com.obrinia.activities.WriteReviewActivity
import com.obrinia.backend.FakeBackend
import com.obrinia.backend.Seed
import com.obrinia.dataClasses.AllMerchantDetail
import com.obrinia.fragments.AddressesFragment
import com.obrinia.fragments.FilterFragment
import com.obrinia.fragments.SortListDialogFragment
import com.obrinia.utils.UtilVariables
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Lays a list out at phone size and gives its rows in order. */
fun rows(rv: RecyclerView): List<View> {
    // Forcing measure and layout here binds rows now instead of waiting for a layout pass; the
    // exact 1080 by 5000 pixel size is tall enough that every row of the small seed lists is
    // created.
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1080, 5000)
    // Only rows the layout created are children, so a row below the 5000-pixel height would be
    // missing from the result.
    return (0 until rv.childCount).map { rv.getChildAt(it) }
}

/**
 * A missing id fails with a NullPointerException rather than giving an empty string.
 */
fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
class ExploreTest : AppTest() {

    // The Robolectric application, used by the helpers below for system services, shadows and
    // intents.
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Registers Picasso's content provider, so the image loads that adapters start have a
        // context under Robolectric.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Both fields are static and outlive any activity, so they are reset here to keep a
        // previous test's category and subcategory picks from narrowing this one.
        UtilVariables.categorySelectedId = 0
        UtilVariables.subCategoryIdArray = HashSet()
        // Location is granted up front so screens that read a GPS position go ahead instead of
        // stopping at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    // Asserts that the last click started cls, then builds that activity from the very same intent
    // so its extras reach it; no started intent fails the test at the !!.
    private fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val intent = nextStarted(from)!!
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    @Test
    fun exploreCategoryThenViewAll() {
        loginAs("10000003")
        // A last-known GPS position at the seed coordinates, with 5 m accuracy, puts the user near
        // the seeded merchants.
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = Seed.NEAR_LAT; longitude = Seed.NEAR_LON; accuracy = 5f })
        val main = Robolectric.buildActivity(MerchantListingActivity::class.java).setup().get()
        val tabs = main.findViewById<BottomNavigationView>(R.id.navigation)
        tabs.selectedItemId = R.id.navigation_explore
        // A lambda, not a value: the explore tab's view does not exist until the tab is shown and
        // is replaced on later switches, so the list is looked up afresh on every check.
        val grid = { main.findViewById<RecyclerView>(R.id.recyclerView_explore) }
        // Eight is the number of seeded categories, and the first row must be Books.
        waitUntil { grid()?.adapter?.itemCount == 8 }
        val books = rows(grid())[0]
        assertEquals("Books", books.text(R.id.tv_exploreShopName))
        books.performClick()

        // The detail screen loads offers and merchants for the tapped category; both counts of 1
        // come from the seed.
        val detail = follow(main, ExploreDetailActivity::class.java)
        val count = { id: Int -> detail.findViewById<RecyclerView>(id).adapter?.itemCount }
        waitUntil { count(R.id.recyclerView_offers) == 1 && count(R.id.recyclerView_allMerchant) == 1 }
        assertEquals("Books", detail.supportActionBar!!.title)
        // single fails unless exactly one featured row is laid out.
        assertEquals("Chapter One Books", rows(detail.findViewById(R.id.recyclerView_spMerchant)).single().text(R.id.tv_card_home_title))
        detail.findViewById<View>(R.id.tv_allMerchant_viewAll).performClick()

        val all = follow(detail, ExploreViewAllActivity::class.java)
        waitUntil { all.findViewById<MultiStateView>(R.id.multiStateView).viewState == MultiStateView.VIEW_STATE_CONTENT }
        assertEquals("All Merchants", all.supportActionBar!!.title)
        // The view-all list holds a different single merchant from the featured list, so it does
        // not just repeat that list.
        assertEquals("Rive Gauche Livres", rows(all.findViewById(R.id.recyclerView_viewAll)).single().text(R.id.tv_card_home_title))

        // Cached categories are shown as they are.
        prefs().edit().putString("categories", """[{"id":1,"name":"Books"}]""").commit()
        // Going to home and back makes the explore tab load again; a count of 1 rather than 8
        // shows the one-entry cache was used instead of the backend's categories.
        tabs.selectedItemId = R.id.navigation_home
        tabs.selectedItemId = R.id.navigation_explore
        waitUntil { grid()?.adapter?.itemCount == 1 }
    }

    /** Opens the Books category with a GPS fix near the seed merchants. */
    private fun booksDetail(): org.robolectric.android.controller.ActivityController<ExploreDetailActivity> {
        loginAs("10000003")
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = Seed.NEAR_LAT; longitude = Seed.NEAR_LON; accuracy = 5f })
        return Robolectric.buildActivity(ExploreDetailActivity::class.java, Intent(app, ExploreDetailActivity::class.java)
            .putExtra("selectedCategory", """{"id":1,"name":"Books"}""").putExtra("selectedCategoryTitle", "Books")).setup()
    }

    @Test
    fun exploreDetailRetryLoadsOnceNetworkIsBack() {
        // The current network info is kept so it can be put back; setting null makes the detail
        // screen start with no active network.
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        cm.setActiveNetworkInfo(null)
        val detail = booksDetail().get()
        // The network is back before retry is pressed, so the retry, not the first load, is what
        // fills the list.
        cm.setActiveNetworkInfo(network)
        // The retry is the snackbar's action button, found by Material's own id.
        detail.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        waitUntil { detail.findViewById<RecyclerView>(R.id.recyclerView_allMerchant).adapter?.itemCount == 1 }
    }

    @Test
    fun exploreDetailStopsLocationUpdatesWhenDestroyed() {
        val controller = booksDetail()
        waitUntil { controller.get().findViewById<RecyclerView>(R.id.recyclerView_allMerchant).adapter?.itemCount == 1 }
        // No GPS request may remain once the activity has gone through pause, stop and destroy.
        controller.pause().stop().destroy()
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        assertEquals(0, lm.getLocationRequests(LocationManager.GPS_PROVIDER).size)
    }

    @Test
    fun exploreShowsErrorWhenCategoriesFail() {
        loginAs("10000003")
        // The listing is built while the API URL still works; only requests made after the
        // property changes go to the missing path.
        val main = Robolectric.buildActivity(MerchantListingActivity::class.java).setup().get()
        // No API under this path: the categories come back 404.
        System.setProperty(FakeBackend.API_URL, backend.baseUrl + "gone/")
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_explore
        // The explore tab's views appear only after the switch is processed, so they must exist
        // before its state view is checked.
        waitUntil { main.findViewById<View>(R.id.recyclerView_explore) != null }
        waitUntil { main.findViewById<MultiStateView>(R.id.multiStateView).viewState == MultiStateView.VIEW_STATE_ERROR }
    }

    @Test
    fun reboundRowsShowOnlyTheirOwnDistanceCityAndOffer() {
        // A bare activity supplies a context and a parent for the adapters without any app screen.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val parent = FrameLayout(activity)
        val image = backend.baseUrl + "files/seed.png"
        // Binds position 0 and then position 1 into one holder, as recycling does, so anything row
        // 0 set and row 1 leaves alone would still show.
        fun <VH : RecyclerView.ViewHolder> rebound(adapter: RecyclerView.Adapter<VH>): View {
            val holder = adapter.createViewHolder(parent, 0)
            adapter.bindViewHolder(holder, 0)
            adapter.bindViewHolder(holder, 1)
            return holder.itemView
        }
        // A row bound again to a merchant without a distance or city shows neither.
        val merchants = JsonParser.parseString("""[{"id":1,"store_name":"Corner Books","city":"London","average":"4","distance":"5","thumb_path":"$image"},
            {"id":2,"store_name":"Quiet Pages","city":null,"average":"4","distance":"0","thumb_path":"$image"}]""").asJsonArray
        // The second merchant has distance "0" and a null city; both fields must come out empty
        // even though the first merchant's distance "5" and city were shown in the same views.
        val category = rebound(CategoryMerchantsAdapter(activity, merchants, false))
        assertEquals("", category.text(R.id.tv_distance))
        assertEquals("", category.text(R.id.tv_card_home_city))
        // The same two merchants go through Gson into AllMerchantDetail objects, since this
        // adapter takes typed rows rather than JSON.
        val all = rebound(AllMerchantAdapter(activity, ArrayList(merchants.map { Gson().fromJson(it, AllMerchantDetail::class.java) })))
        assertEquals("", all.text(R.id.tv_distance))
        // A row bound again to an offer without a merchant opens nothing.
        val offers = JsonParser.parseString("""[{"title":"10% off","image":"$image","merchant_id":1,"merchant":{"store_name":"Corner Books"},"from_date":"2024-01-01","to_date":"2030-12-31"},
            {"title":"Street fair","image":"$image","merchant":{"store_name":"Market"},"from_date":"2024-01-01","to_date":"2030-12-31"}]""").asJsonArray
        // The second offer has no merchant_id, so a click on the rebound row must start no
        // activity, although the first offer's row pointed at merchant 1.
        rebound(OfferAdapter(activity, offers)).performClick()
        assertNull(nextStarted(activity))
    }

    @Test
    fun merchantDetailReviewsAndWriteReview() {
        loginAs("10000003")
        // The name extra is lower case while the header is expected capitalised, so the shown name
        // comes from the backend's merchant 1, not from the intent.
        val controller = Robolectric.buildActivity(MerchantDetailActivity::class.java,
            Intent(app, MerchantDetailActivity::class.java).putExtra("name", "chapter One Books").putExtra("MerchantId", 1)).setup()
        val detail = controller.get()
        val reviews = { detail.findViewById<RecyclerView>(R.id.rv_reviews).adapter?.itemCount }
        waitUntil { reviews() == 2 }
        assertEquals("Chapter One Books", detail.window.decorView.text(R.id.tv_merchant_name))
        // The two seeded reviews of merchant 1 average 4.5.
        assertEquals("Rating: 4.5", detail.window.decorView.text(R.id.tv_merchant_rating))

        detail.findViewById<View>(R.id.tv_all_reviews).performClick()
        val all = follow(detail, AllReviewActivity::class.java)
        waitUntil { all.findViewById<RecyclerView>(R.id.recyclerView_reviews).adapter?.itemCount == 2 }

        detail.findViewById<View>(R.id.btn_write_review).performClick()
        val write = follow(detail, WriteReviewActivity::class.java)
        // The rating screen's title repeats the merchant name read by the detail screen.
        assertEquals("Chapter One Books", write.window.decorView.text(R.id.tv_rateTitle))
        write.findViewById<RatingBar>(R.id.ratingBar).rating = 3f
        write.findViewById<EditText>(R.id.edit_reviewText).setText("Good coffee corner")
        write.findViewById<View>(R.id.btn_send).performClick()
        // The screen finishing marks the send as complete, and the toast confirms it.
        waitUntil { write.isFinishing }
        assertEquals("Review submitted", ShadowToast.getTextOfLatestToast())

        // Pause then resume, without recreating the activity, reloads the reviews; the new average
        // is (4.5 × 2 + 3) / 3 = 12 / 3 = 4.0.
        controller.pause().resume()
        waitUntil { reviews() == 3 }
        assertEquals("Rating: 4.0", detail.window.decorView.text(R.id.tv_merchant_rating))
    }

    /** Picks London in the place picker that the location field opens. */
    private fun pickLondon(search: SearchFilterActivity) {
        search.findViewById<View>(R.id.et_location).performClick()
        val pick = shadowOf(search).nextStartedActivityForResult
        assertEquals(PlaceAutocomplete.ACTION_PICK_PLACE, pick.intent.action)
        shadowOf(search).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra(PlaceAutocomplete.EXTRA_PLACE,
            """{"type":"Feature","id":"place.1","text":"London","place_name":"London, England","center":[-0.1278,51.5074]}"""))
    }

    // Idling the main looper lets the fragment transaction run; single fails if there is no filter
    // fragment or more than one.
    private fun openFilter(search: SearchFilterActivity): FilterFragment {
        search.findViewById<View>(R.id.btnFilter).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return search.supportFragmentManager.fragments.filterIsInstance<FilterFragment>().single()
    }

    @Test
    fun searchAroundPickedPlaceNearMeFilterAndSort() {
        loginAs("10000003")
        val search = Robolectric.buildActivity(SearchFilterActivity::class.java).setup().get()
        val result = { search.window.decorView.text(R.id.tvSearchResult) }
        val first = { rows(search.findViewById(R.id.rvSearchFilter))[0].text(R.id.tv_card_home_title) }
        pickLondon(search)
        // Six seeded merchants lie around the picked point.
        waitUntil { result() == "6 results" }

        search.findViewById<View>(R.id.btnSort).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The sort dialog is shown under the tag "SearchFilterActivity", so it is found by that
        // tag.
        val sort = search.supportFragmentManager.findFragmentByTag("SearchFilterActivity") as SortListDialogFragment
        // Only the outcome of sort row 3 is checked: the named merchant comes first.
        rows(sort.requireView().findViewById(R.id.rvSortList))[3].performClick()
        assertEquals("Rive Gauche Livres", first())

        // Near me narrows the six results to four.
        search.findViewById<Chip>(R.id.nearMe).performClick()
        waitUntil { result() == "4 results" }
        val query = search.findViewById<SearchView>(R.id.searchView)
        // Submitting the text leaves one result; the next line clears the box without submitting.
        query.setQuery("Books", true)
        waitUntil { result() == "1 results" }
        query.setQuery("", false)

        val filter = openFilter(search)
        val list = filter.requireView().findViewById<ListView>(R.id.listViewFilter)
        // Eight categories load; picking item 7 loads its subcategories behind the progress
        // dialog, so the wait is for that dialog to close.
        waitUntil { list.adapter?.count == 8 }
        list.performItemClick(list.adapter.getView(7, null, list), 7, 7)
        waitUntil { !filter.progressDialog.isShowing }
        // Switches the list to the picked category's subcategories, where Pharmacy comes first.
        filter.requireView().findViewById<View>(R.id.tvSubCategory).performClick()
        assertEquals("Pharmacy", list.adapter.getView(0, null, list).text(R.id.tvFAdapterTitle))
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        filter.requireView().findViewById<View>(R.id.btnFilterApply).performClick()
        // The text search before showed one result too, so the wait is for the filtered row.
        waitUntil { first() == "City Pharmacy" }
        assertEquals("1 results", result())
        // The bullet marks the filter button while a filter is applied.
        assertEquals("Filter •", search.window.decorView.text(R.id.btnFilter))
    }

    @Test
    fun searchSurvivesAPlaceTheGeocoderCannotResolve() {
        loginAs("10000003")
        val search = Robolectric.buildActivity(SearchFilterActivity::class.java).setup().get()
        search.findViewById<View>(R.id.et_location).performClick()
        val pick = shadowOf(search).nextStartedActivityForResult
        shadowOf(search).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra(PlaceAutocomplete.EXTRA_PLACE,
            """{"type":"Feature","id":"place.9","text":"Atlantis","place_name":"Atlantis","center":[0.0,0.0]}"""))
        waitUntil { search.window.decorView.text(R.id.tvSearchResult) != "0 results" }
    }

    @Test
    fun filterFromCategoryTabKeepsShowAll() {
        loginAs("10000003")
        val search = Robolectric.buildActivity(SearchFilterActivity::class.java).setup().get()
        pickLondon(search)
        waitUntil { search.window.decorView.text(R.id.tvSearchResult) == "6 results" }
        // Show all is checked after a place pick, and the later filter result depends on it.
        assertEquals(true, search.findViewById<Chip>(R.id.showAll).isChecked)
        val filter = openFilter(search)
        val list = filter.requireView().findViewById<ListView>(R.id.listViewFilter)
        waitUntil { list.adapter?.count == 8 }
        // Index 2 of the category list is Computers.
        assertEquals("Computers", list.adapter.getView(2, null, list).text(R.id.tvFAdapterTitle))
        list.performItemClick(list.adapter.getView(2, null, list), 2, 2)
        waitUntil { !filter.progressDialog.isShowing }
        // Clear unticks it; it is picked again.
        filter.requireView().findViewById<View>(R.id.tvFilterClear).performClick()
        // getView builds a fresh row, so the checkbox reflects the adapter's data rather than an
        // old view.
        assertEquals(false, list.adapter.getView(2, null, list).findViewById<CheckBox>(R.id.checkBoxFilterAdapter).isChecked)
        list.performItemClick(list.adapter.getView(2, null, list), 2, 2)
        waitUntil { !filter.progressDialog.isShowing }
        filter.requireView().findViewById<View>(R.id.btnFilterApply).performClick()
        // North Laptops, in Manchester, is the only listed merchant of Computers.
        waitUntil { search.window.decorView.text(R.id.tvSearchResult) == "1 results" }
        assertEquals("North Laptops", rows(search.findViewById(R.id.rvSearchFilter))[0].text(R.id.tv_card_home_title))
    }

    @Test
    fun otherLocationsSheetListsAddresses() {
        loginAs("10000003")
        // The name extra is empty, so any merchant name shown must have come from the backend;
        // waiting for it marks the load as done.
        val detail = { id: Int -> Robolectric.buildActivity(MerchantDetailActivity::class.java,
            Intent(app, MerchantDetailActivity::class.java).putExtra("name", "").putExtra("MerchantId", id)).setup().get() }
        val plain = detail(1)
        waitUntil { plain.window.decorView.text(R.id.tv_merchant_name).isNotEmpty() }
        // Merchant 1 has no other addresses, so the line stays hidden.
        assertEquals(View.GONE, plain.findViewById<View>(R.id.tv_other_locations).visibility)

        val withOthers = detail(2)
        val line = withOthers.findViewById<TextView>(R.id.tv_other_locations)
        waitUntil { line.visibility == View.VISIBLE }
        // Merchant 2 has two other addresses; the line says "locations" in lower case while the
        // sheet title capitalises it.
        assertEquals("Other locations (2)", line.text.toString())
        line.performClick()
        // Idling runs the bottom sheet's fragment transaction before it is looked up by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val sheet = withOthers.supportFragmentManager.findFragmentByTag("AddressesFragment") as AddressesFragment
        assertEquals("Other Locations (2)", sheet.requireView().text(R.id.tvAddressesTitle))
        val lines = rows(sheet.requireView().findViewById(R.id.rvAddresses)).map { it.text(R.id.tvAddress) }
        // Each address row joins its parts with ", ", and rows may have different numbers of
        // parts.
        assertEquals(listOf("12 Market Street, Manchester, England, United Kingdom", "4 Quay Road, Leeds, United Kingdom"), lines)
    }
}
