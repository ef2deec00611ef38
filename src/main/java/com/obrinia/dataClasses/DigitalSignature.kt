/*
 * Holds only a success flag and an error message, so equal values compare equal.
 */
package com.obrinia.dataClasses

data class DigitalSignature(val success: Boolean, val error_msg: String)
