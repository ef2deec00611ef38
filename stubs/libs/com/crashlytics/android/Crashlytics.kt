// Stand-in for Fabric Crashlytics: its crash-report service cannot be had here, so a logged
// exception is written to the Android log instead.
package com.crashlytics.android

import android.util.Log

class Crashlytics {

    companion object {
        private const val TAG = "Crashlytics"

        @JvmStatic
        fun logException(throwable: Throwable) {
            Log.e(TAG, "Non-fatal exception", throwable)
        }
    }
}
