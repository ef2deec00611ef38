/*
 * Holds one transaction record whose amounts and creation time stay strings, while the category is
 * numeric.
 */
package com.obrinia.dataClasses

data class Transactions(
    val category_id: Int,
    val bill_amount: String,
    val point_redeemed: String,
    val amount_received: String,
    val product_purchase: String,
    val created_at: String,
    val merchant: Merchant
)
