/*
 * Maps each material kind to its numeric type, from 1 to 3.
 */
package com.obrinia.utils

/** Kinds of marketing material; type is the number passed between screens (0 means none). */
enum class MarketingMaterialOptions(val type: Int) {
    VIDEO(1),
    PDF(2),
    PPT(3)
}
