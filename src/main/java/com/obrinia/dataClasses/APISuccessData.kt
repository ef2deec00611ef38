/*
 * Wraps only a success flag; equality, hashing and copy come from the data class.
 */
package com.obrinia.dataClasses

data class APISuccessData(
    val success:Boolean
)
