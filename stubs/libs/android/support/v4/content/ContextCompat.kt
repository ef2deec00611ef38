// Stand-in for the old support library's ContextCompat, which mapbox-android-core's
// PermissionsManager calls: that library (com.android.support) is not served here. Only the
// permission check the app reaches through PermissionsManager.areLocationPermissionsGranted.
package android.support.v4.content

import android.content.Context
import android.os.Process

class ContextCompat {

    companion object {
        @JvmStatic
        fun checkSelfPermission(context: Context, permission: String): Int =
            context.checkPermission(permission, Process.myPid(), Process.myUid())
    }
}
