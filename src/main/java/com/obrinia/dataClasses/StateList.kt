/*
 * Holds a success flag, error text and states as an untyped Gson array.
 */
package com.obrinia.dataClasses

import com.google.gson.JsonArray

data class StateList(val success: Boolean, val error_msg: String, val states: JsonArray)
