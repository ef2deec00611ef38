/*
 * Holds one merchant record as a plain value type, with equality, copy and toString generated from
 * all twenty-six constructor properties.
 */
package com.obrinia.dataClasses

/**
 * Coordinates and average are kept as strings, so callers must parse them before arithmetic; only
 * profile, coordinates, thumbnail and the four status dates may be null.
 */
data class MerchantItem(
    val id: Int,
    val representative_id: String,
    val name: String,
    val store_name: String,
    val store_contactNumber: String,
    val parent_category: String,
    val merchant_profile: String?,
    val latitude: String?,
    val longitude: String?,
    val status: Int,
    val is_active: Int,
    val created_at: String,
    val approval_date: String?,
    val reject_date: String?,
    val activate_date: String?,
    val deactivate_date: String?,
    val main_path: String,
    val thumb_path: String?,
    val category_id: Int,
    val corporate_country: String,
    val corporate_state: String,
    val corporate_city: String,
    val country: String,
    val state: String,
    val city: String,
    val average: String
)
