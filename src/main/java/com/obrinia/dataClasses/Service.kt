/*
 * Pairs a service id with its name, which may be null.
 */
package com.obrinia.dataClasses

data class Service(
    val service_name: String?,
    val id: Int
)
