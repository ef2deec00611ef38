// Stand-in for the Mapbox Maps SDK's Mapbox entry class: the SDK is a native map renderer that
// cannot run here. It keeps the access token for later calls; nothing needs the context here.
package com.mapbox.mapboxsdk

import android.content.Context

class Mapbox private constructor(private var accessToken: String?) {

    companion object {
        private var instance: Mapbox? = null

        @JvmStatic
        @Synchronized
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context, accessToken: String?): Mapbox {
            val current = instance
            if (current == null) {
                return Mapbox(accessToken).also { instance = it }
            }
            current.accessToken = accessToken
            return current
        }

        @JvmStatic
        @Synchronized
        fun getAccessToken(): String? = instance?.accessToken
    }
}
