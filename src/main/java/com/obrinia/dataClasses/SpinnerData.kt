/*
 * Pairs a numeric id with a display name as one immutable value.
 */
package com.obrinia.dataClasses

data class SpinnerData(val id : Int,val name : String)
