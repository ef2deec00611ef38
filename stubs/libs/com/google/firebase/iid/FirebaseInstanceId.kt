// Stand-in for Firebase's FirebaseInstanceId: Google's push service cannot be had here, so the
// token for a sender and scope is a random id made on first use and kept for the process.
package com.google.firebase.iid

import java.util.UUID

class FirebaseInstanceId private constructor() {

    private val tokens = HashMap<String, String>()

    /**
     * This returns at once and never throws, unlike Firebase's getToken, which does network I/O
     * and can throw IOException.
     */
    @Synchronized
    fun getToken(authorizedEntity: String, scope: String): String? =
        tokens.getOrPut("$authorizedEntity/$scope") { UUID.randomUUID().toString() }

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
