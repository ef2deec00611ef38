/*
 * Wraps a mutable java.util.ArrayList of MerchantItem with a success flag and an error message.
 */
package com.obrinia.dataClasses

import java.util.ArrayList

data class GetMerchantList(val success: Boolean, val error_msg: String , val merchant_list : ArrayList<MerchantItem>)
