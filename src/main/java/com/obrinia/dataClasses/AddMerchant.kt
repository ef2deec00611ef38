/*
 * Pairs a success flag with one error message string, both read-only after construction.
 */
package com.obrinia.dataClasses

data class AddMerchant(
    val success: Boolean,
    val error_msg: String
)
