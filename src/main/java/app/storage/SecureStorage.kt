/*
 * Holds the context, key manager, options, current CipherHandler and authentication options of
 * encrypted storage. Outside the class, only applyOptions changes the options. writeAll turns each
 * value into UTF-8 bytes, encrypts them, and stores the Base64 text under the key's string form.
 */
package app.storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import app.storage.crypto.CipherHandler
import app.storage.crypto.KeyManager
import com.google.android.gms.internal.auth.d0_2

/** Encrypted key-value storage; [cipherHandler] encrypts what is written from now on. */
class SecureStorage(val context: Context, val keyManager: KeyManager, val config: StorageConfig) {
    var cipherHandler: CipherHandler? = null
    // Authentication options in force, set once a migration has applied them.
    var authOptions: d0_2? = null
        private set

    fun applyOptions(auth: d0_2?) {
        authOptions = auth
    }

    companion object {
        /** Writes every entry to [target], encrypted by [handler] and Base64-encoded. */
        @JvmStatic
        fun writeAll(entries: HashMap<*, *>, target: SharedPreferences, handler: CipherHandler) {
            val editor = target.edit()
            for ((k, v) in entries) {
                // Values pass through toString, so an Int 5 is stored as the text "5" and its type
                // is lost.
                val sealed = handler.encrypt(v.toString().toByteArray(Charsets.UTF_8))
                editor.putString(k.toString(), Base64.encodeToString(sealed, Base64.NO_WRAP))
            }
            // A single commit after the loop writes all entries as one synchronous batch.
            editor.commit()
        }
    }
}

/** Storage options as the plugin received them. */
class StorageConfig(val options: Map<String, Any?>)
