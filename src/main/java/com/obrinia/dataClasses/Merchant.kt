package com.obrinia.dataClasses

/**
 * Merchant
 */

data class Merchant (
        val store_name:String)
