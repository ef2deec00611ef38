/*
 * Carries a success flag, an error message and a Gson JsonArray of countries, with value-based
 * equality across all three.
 */
package com.obrinia.dataClasses

import com.google.gson.JsonArray

data class CountryList(val success: Boolean, val error_msg: String, val countries: JsonArray)
