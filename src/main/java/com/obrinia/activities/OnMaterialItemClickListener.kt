/*
 * Callback MarketingMaterialActivity implements to open the tapped material's list.
 */
package com.obrinia.activities

import android.content.Context

interface OnMaterialItemClickListener {
    fun onMaterialItemClick(type: Int, position: Int, context: Context?)
}
