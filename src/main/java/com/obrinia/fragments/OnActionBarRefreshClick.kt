/*
 * A one-method contract the host calls to ask the fragment to reload.
 */
package com.obrinia.fragments

/** Implemented by a tab fragment that reloads its content when the action bar's refresh icon is tapped. */
interface OnActionBarRefreshClick {
    fun onRefresh()
}
