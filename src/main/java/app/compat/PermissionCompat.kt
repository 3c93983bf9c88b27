/*
 * Forwards the permission check and the permission request straight to the Context and Activity
 * methods, with no version branching.
 */
package app.compat

import android.app.Activity
import android.content.Context

/** Runtime-permission calls (API 23+) behind one name. */
object PermissionCompat {
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkSelfPermission(permission)

    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }
}
