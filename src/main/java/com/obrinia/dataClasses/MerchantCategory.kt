/*
 * Carries a success flag, error text and categories as an unparsed Gson JSON array.
 */
package com.obrinia.dataClasses

import com.google.gson.JsonArray

data class MerchantCategory (val success: Boolean,
                             val error_msg: String,
                             val category_list: JsonArray
)
