package com.obrinia.fragments

/**
 * No-op action for callers that require a () -> Unit but need nothing done.
 */
internal object AddNewMerchantSubcategoryEmptyAction : () -> Unit {
    override fun invoke() {}
}
