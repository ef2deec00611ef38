/*
 * Wraps a question list with success flag, error message, attempt and result.
 */
package com.obrinia.dataClasses

data class QuizList(
    val success: Boolean,
    val error_msg: String,
    val question_list: List<Question>,
    val attempt: Int,
    val result: String
)
