/*
 * Copies one SharedPreferences file into another, type by type, then clears the source.
 */
package app.common

import android.content.SharedPreferences
import com.google.android.gms.internal.auth.d0_2

object PrefsCopier {
    /**
     * Moves the legacy entries of [source] that [target] does not have yet into [target], then
     * empties [source]. Entries the migration already wrote win.
     */
    @JvmStatic
    fun migrate(target: SharedPreferences, source: SharedPreferences, auth: d0_2?, options: Map<String, Any?>) {
        val editor = target.edit()
        for ((k, v) in source.all) {
            // Null values are skipped as well.
            if (target.contains(k) || v == null) continue
            // Only the five primitive preference types and sets are copied, and a set's members
            // become strings; values of any other type are not copied but are still cleared from
            // source below.
            when (v) {
                is String -> editor.putString(k, v)
                is Int -> editor.putInt(k, v)
                is Long -> editor.putLong(k, v)
                is Float -> editor.putFloat(k, v)
                is Boolean -> editor.putBoolean(k, v)
                is Set<*> -> editor.putStringSet(k, v.map { it.toString() }.toSet())
            }
        }
        // commit writes synchronously, so target holds the copies before source is cleared.
        editor.commit()
        source.edit().clear().commit()
    }
}
