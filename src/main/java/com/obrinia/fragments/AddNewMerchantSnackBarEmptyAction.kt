package com.obrinia.fragments

/**
 * No-op action for a snackbar whose button should do nothing.
 */
internal object AddNewMerchantSnackBarEmptyAction : () -> Unit {
    override fun invoke() {}
}
