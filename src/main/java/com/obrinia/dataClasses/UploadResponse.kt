/*
 * Carries an upload result with its flag, error text, type and a raw Gson path array.
 */
package com.obrinia.dataClasses

import com.google.gson.JsonArray

data class UploadResponse (val success : Boolean,val error_msg : String, val type: String,val path: JsonArray)
