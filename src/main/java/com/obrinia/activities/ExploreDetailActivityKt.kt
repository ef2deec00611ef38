@file:JvmName("ExploreDetailActivityKt")

package com.obrinia.activities

/**
 * Request code for this file's permission request.
 */
private const val PERMISSION_REQUEST = 10
