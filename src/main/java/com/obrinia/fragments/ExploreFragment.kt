/*
 * Fills a two-column grid of merchant categories. It prefers a JSON array cached in the default
 * shared preferences under "categories" and otherwise fetches the list through CategoryAPI. A
 * MultiStateView moves from loading to content or error as each path ends. With no cache and no
 * network it shows the error state and a snackbar. With network, the result comes back through
 * categoryAPIResponse, which builds the same adapter from the response's category list.
 */
package com.obrinia.fragments

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.kennyc.view.MultiStateView
import com.obrinia.R
import com.obrinia.adapters.ExploreAdapter
import com.obrinia.apiClasses.CategoryAPI
import com.obrinia.dataClasses.MerchantCategory
import com.obrinia.utils.UtilClasses
import com.obrinia.utils.UtilVariables
import retrofit2.Response

class ExploreFragment : Fragment() {
    private var multiStateView: MultiStateView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_explore, container, false)

        // hide refresh button from action bar
        activity?.findViewById<ImageView>(R.id.actionbar_refresh_icon)?.visibility = View.INVISIBLE

        multiStateView = rootView.findViewById(R.id.multiStateView)

        // This runs while the view is still being created, so the fragment's own view is not yet
        // available and rootView is passed down instead.
        initializeViewAdapters(rootView)

        return rootView
    }

    private fun initializeViewAdapters(rootView: View?) {
        getExploreData(rootView)

        rootView?.findViewById<RecyclerView>(R.id.recyclerView_explore)?.layoutManager = GridLayoutManager(context, 2)
    }

    private fun getExploreData(rootView: View?) {
        multiStateView?.viewState = MultiStateView.VIEW_STATE_LOADING
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        // An empty default means there is no cache, which sends the code to the network path.
        val categoriesJSON = sharedPrefs.getString("categories", "")

        if (categoriesJSON.isNullOrEmpty()) {
            if (!UtilClasses.isNetworkAvailable(context!!)) {
                multiStateView?.viewState = MultiStateView.VIEW_STATE_ERROR
                UtilClasses.showSnackbar(context!!, rootView!!, getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg)) {
                }
            } else {
                // The result arrives later in categoryAPIResponse, and the loading state stays until
                // then.
                CategoryAPI(context!!, null, ::categoryAPIResponse).getCategoryListAPI()
            }
        } else {
            // The cached text is parsed straight into a JsonArray and handed to the adapter with
            // no network call.
            val categories = Gson().fromJson(categoriesJSON, JsonArray::class.java)
            val exploreAdapter = ExploreAdapter(context, categories)
            multiStateView?.viewState = MultiStateView.VIEW_STATE_CONTENT
            rootView?.findViewById<RecyclerView>(R.id.recyclerView_explore)?.adapter = exploreAdapter
        }
    }

    private fun categoryAPIResponse(response: Response<out MerchantCategory?>?) {
        // Only the success code is read; any other code, or no response, shows the error state.
        if (response?.code() == UtilVariables.apiResponseSuccessCode) {
            val merchantCategory = response.body() as MerchantCategory

            if (merchantCategory.success && !merchantCategory.category_list.isJsonNull) {
                multiStateView?.viewState = MultiStateView.VIEW_STATE_CONTENT
                val exploreAdapter = ExploreAdapter(context, merchantCategory.category_list)
                // This uses the fragment's view rather than rootView because it runs after
                // onCreateView has returned.
                view?.findViewById<RecyclerView>(R.id.recyclerView_explore)?.adapter = exploreAdapter
            } else {
                // A null context means the fragment is no longer attached, so neither the state
                // change nor the dialog happens.
                if (context != null) {
                    multiStateView?.viewState = MultiStateView.VIEW_STATE_ERROR
                    // For example, an error_msg that contains the invalid-token text is wrapped in
                    // the invalideTokenMsg template, and any other message is shown as it is.
                    val msg = if (merchantCategory.error_msg.contains(getString(R.string.invalidToken)))
                        getString(R.string.invalideTokenMsg, merchantCategory.error_msg)
                    else
                        merchantCategory.error_msg

                    UtilClasses.showFailureAlertDialog(context!!, getString(R.string.error), msg)
                }
            }
        } else {
            // No dialog is shown here, unlike the case where the success flag is false.
            multiStateView?.viewState = MultiStateView.VIEW_STATE_ERROR
        }
    }
}
