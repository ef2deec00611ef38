/*
 * Holds a location as four strings, each defaulting to empty.
 */
package com.obrinia.dataClasses

data class BusinessLocation(val address: String = "",
                            val city: String = "",
                            val state: String = "",
                            val country: String = ""
);
