/*
 * Holds a success flag and a message string, with no separate error field.
 */
package com.obrinia.dataClasses

data class LoginSaveChangedPassword(val success: Boolean, val message: String)
