/*
 * Holds a quiz question whose options and answers stay raw Gson arrays.
 */
package com.obrinia.dataClasses

import com.google.gson.JsonArray

data class Question(
    val id: Int,
    val question: String,
    val options: JsonArray,
    val answers: JsonArray,
    val mark: Int
)
