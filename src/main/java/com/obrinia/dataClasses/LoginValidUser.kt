/*
 * Holds a login check result as an immutable value with generated equality and copy.
 */
package com.obrinia.dataClasses

data class LoginValidUser (
        val success : Boolean,
        val code: String,
        val password_exists: Boolean,
        val message: String
)
