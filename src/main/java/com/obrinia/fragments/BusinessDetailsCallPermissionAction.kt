package com.obrinia.fragments

/**
 * Wraps the fragment's callPermission as a () -> Unit so it can be passed where an action is
 * expected.
 */
class BusinessDetailsCallPermissionAction(private var fragment: BusinessDetailsFragment) : () -> Unit {
    override operator fun invoke() {
        fragment.callPermission()
    }
}
