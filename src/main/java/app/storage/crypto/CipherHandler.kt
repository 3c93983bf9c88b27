/*
 * Manages storage keys through one private SharedPreferences file. KeyManager records a cipher's
 * algorithm under its alias, commits that record, and only then returns a CipherHandler for the
 * cipher. A legacy key lives under the alias with a legacy_ prefix. CipherHandler and LegacyKey
 * each delete their own alias from that file with a synchronous commit.
 */
package app.storage.crypto

import android.content.Context
import javax.crypto.Cipher

/** Encrypts stored values with a cipher unlocked by authentication; its key is kept under [keyAlias]. */
class CipherHandler(private val cipher: Cipher, val keyAlias: String) {
    fun encrypt(value: ByteArray): ByteArray = cipher.doFinal(value)

    fun deleteKey(context: Context) {
        KeyManager.keyPrefs(context).edit().remove(keyAlias).commit()
    }
}

/** The pre-migration key, deleted once its values have moved. */
class LegacyKey(private val context: Context, private val keyAlias: String) {
    fun deleteKey() {
        KeyManager.keyPrefs(context).edit().remove(keyAlias).commit()
    }
}

/** Makes cipher handlers under [keyAlias]; [legacyEnabled] says a legacy key may still exist. */
class KeyManager(private val keyAlias: String, private val legacyEnabled: Boolean) {
    fun createHandler(context: Context, cipher: Cipher): CipherHandler {
        keyPrefs(context).edit().putString(keyAlias, cipher.algorithm).commit()
        return CipherHandler(cipher, keyAlias)
    }

    fun isLegacyEnabled(): Boolean = legacyEnabled

    /**
     * For example, the alias main gives the legacy alias legacy_main.
     */
    fun legacyHandler(context: Context): LegacyKey = LegacyKey(context, "legacy_$keyAlias")

    companion object {
        fun keyPrefs(context: Context) = context.getSharedPreferences("gravix_secure_keys", Context.MODE_PRIVATE)
    }
}
