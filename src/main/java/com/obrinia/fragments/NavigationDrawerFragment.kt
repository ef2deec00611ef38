/*
 * Has no view or logic of its own. Only its nested interface is used, letting the activity that
 * hosts the drawer receive the chosen section number.
 */
package com.obrinia.fragments

import androidx.fragment.app.Fragment

/**
 * The drawer itself is the host's NavigationView; this class carries the callback through which a
 * drawer choice reaches the host activity.
 */
class NavigationDrawerFragment : Fragment() {

    /** Implemented by the activity that hosts the drawer; position is the chosen section number. */
    interface NavigationDrawerCallbacks {
        fun onNavigationDrawerItemSelected(position: Int)
    }
}
