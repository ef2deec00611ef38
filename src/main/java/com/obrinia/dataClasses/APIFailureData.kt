/*
 * Holds one message string as a read-only value, compared by content as a data class.
 */
package com.obrinia.dataClasses

data class APIFailureData(
    val message: String
)
