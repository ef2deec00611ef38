/*
 * Shows the locally stored notifications read through RealmController when the fragment's view is
 * created. It hides the host activity's refresh icon and switches the MultiStateView to empty or
 * content.
 */
package com.obrinia.activities

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.kennyc.view.MultiStateView
import com.obrinia.R
import com.obrinia.adapters.NotificationAdapter
import com.obrinia.application.ObriNiaApplication
import com.obrinia.models.RealmController

class NotificationFragment : Fragment() {
    private var multiStateView: MultiStateView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val viewFragment = inflater.inflate(R.layout.fragment_alert, container, false)
        val context = container?.context
        // Uses safe calls, so this does nothing if the host activity lacks the icon or the
        // fragment has no activity.
        activity?.findViewById<ImageView>(R.id.actionbar_refresh_icon)?.visibility = View.INVISIBLE
        multiStateView = viewFragment.findViewById(R.id.multiStateView)
        getNotificationData(viewFragment, context)
        return viewFragment
    }

    private fun getNotificationData(viewFragment: View, context: Context?) {
        val rvNotification = viewFragment.findViewById<RecyclerView>(R.id.rv_alert)
        rvNotification.layoutManager = LinearLayoutManager(context)
        val realmController = RealmController(ObriNiaApplication()).with()
        val notifications = realmController.getNotifications()

        // Both a null result and an empty one show the empty state, and no adapter is set.
        if (notifications == null || notifications.isEmpty()) {
            multiStateView?.setViewState(MultiStateView.VIEW_STATE_EMPTY)
        } else {
            multiStateView?.setViewState(MultiStateView.VIEW_STATE_CONTENT)
            // The adapter receives the result of a second getNotifications call, not the checked
            // list.
            rvNotification.adapter = NotificationAdapter(context, realmController.getNotifications())
        }

    }


}
