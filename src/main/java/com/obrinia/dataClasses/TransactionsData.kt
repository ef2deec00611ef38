/*
 * Wraps a success flag and error text around a typed transaction list.
 */
package com.obrinia.dataClasses

data class TransactionsData(val success :Boolean, val error_msg : String, val transactions : List<Transactions>)
