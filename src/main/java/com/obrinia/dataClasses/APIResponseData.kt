/*
 * Carries a success flag with separate success and error message strings, all fixed at
 * construction.
 */
package com.obrinia.dataClasses

data class APIResponseData(
    val success: Boolean,
    val success_msg: String,
    val error_msg: String,
)
