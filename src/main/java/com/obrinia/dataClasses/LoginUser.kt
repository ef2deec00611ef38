/*
 * Here success is a Gson JsonObject rather than a Boolean, kept beside a message string.
 */
package com.obrinia.dataClasses

import com.google.gson.JsonObject

data class LoginUser(val success: JsonObject, val message: String)
