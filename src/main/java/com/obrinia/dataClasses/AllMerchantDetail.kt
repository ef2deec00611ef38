/*
 * Holds one merchant's record as a value object. Every property is read-only except distance,
 * which can be reassigned after the object is built.
 */
package com.obrinia.dataClasses

/**
 * Coordinates, dates and average are kept as nullable strings, so callers must parse them and
 * handle null. The generated equals, hashCode and copy cover every constructor property.
 */
data class AllMerchantDetail(

        val id: Int,
        val representative_id: String?,
        val phone_number: String?,
        val store_name: String?,
        val corporate_zip: String?,
        val parent_category: String?,
        val merchant_profile: String?,
        val latitude: String?,
        val longitude: String?,
        val status: Int,
        val is_active: Int,
        val created_at: String?,
        val approval_date: String?,
        val reject_date: String?,
        val activate_date: String?,
        val deactivate_date: String?,
        val zip: String?,
        val main_path: String?,
        val thumb_path: String?,
        val category_id: Int,
        var distance: String?,
        val business_distance: String?,
        val corporate_country: String?,
        val corporate_city: String?,
        val country: String?,
        val state: String?,
        val city: String?,
        val average: String?,
)
