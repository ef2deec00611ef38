/*
 * Holds a success flag, an error message and the cities as an unparsed Gson JsonArray.
 */
package com.obrinia.dataClasses

import com.google.gson.JsonArray

data class CityList(val success: Boolean,
                    val error_msg: String,
                    val cities: JsonArray)
