/*
 * Holds one string value per weekday, each empty unless supplied.
 */
package com.obrinia.dataClasses

data class PointsAllocation(
    val Monday: String = "",
    val Tuesday: String = "",
    val Wednesday: String = "",
    val Thursday: String = "",
    val Friday: String = "",
    val Saturday: String = "",
    val Sunday: String = ""
)
