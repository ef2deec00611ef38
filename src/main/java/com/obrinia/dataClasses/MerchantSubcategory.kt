/*
 * Carries a success flag, error text and subcategories as an unparsed Gson JsonArray.
 */
package com.obrinia.dataClasses

import com.google.gson.JsonArray

data class MerchantSubcategory(
    val success: Boolean,
    val error_msg: String,
    val sub_category_list: JsonArray
)
