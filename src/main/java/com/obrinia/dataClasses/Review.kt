/*
 * Holds a merchant rating; every field but id, merchant_id and rating may be null.
 */
package com.obrinia.dataClasses

data class Review(
    val id: Int,
    val user_id: String?,
    val merchant_id: Int,
    val rating: Int,
    val review: String?,
    val status: Int?,
    val created_at: String?,
    val first_name: String?,
    val last_name: String?
)
