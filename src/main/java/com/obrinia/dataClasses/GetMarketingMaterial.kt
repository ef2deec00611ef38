/*
 * Wraps one MarketingMaterial together with a success flag and an error message.
 */
package com.obrinia.dataClasses

data class GetMarketingMaterial(val success: Boolean, val error_msg: String , val marketing_material : MarketingMaterial)
