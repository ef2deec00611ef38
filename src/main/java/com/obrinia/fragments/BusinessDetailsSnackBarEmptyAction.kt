package com.obrinia.fragments

/**
 * No-op action for a snackbar whose button should do nothing when pressed.
 */
internal object BusinessDetailsSnackBarEmptyAction : () -> Unit {
    override fun invoke() {}
}
