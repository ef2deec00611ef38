/*
 * Groups three raw Gson JSON arrays, one per material kind, left unparsed into typed objects.
 */
package com.obrinia.dataClasses

import com.google.gson.JsonArray

data class MarketingMaterial(
      val video: JsonArray,
      val pdf:JsonArray,
      val ppt:JsonArray
)
