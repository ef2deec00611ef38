/*
 * Holds a success flag, message text and the user as an untyped Gson object.
 */
package com.obrinia.dataClasses

import com.google.gson.JsonObject

data class UserDetails(val success: Boolean,val message: String,val user : JsonObject)
