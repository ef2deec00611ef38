/*
 * Describes one file by non-null id and merchant_id; the other five fields may be null.
 */
package com.obrinia.dataClasses

data class ImageFile (val id: Int, val merchant_id: Int, val file_type: String?, val path: String?, val thumb_path:
String?, val created_at: String?, val updated_at: String?)
