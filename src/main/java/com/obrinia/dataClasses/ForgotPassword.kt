/*
 * Pairs a success flag with a code string and a flag for whether a password exists.
 */
package com.obrinia.dataClasses

data class ForgotPassword(val success: Boolean, val code: String, val password_exists: Boolean)
