/*
 * Persists serialized widget snapshots in a private SharedPreferences file, one entry per kind
 * under the key "snapshot_" plus the kind. Values are encrypted with AES-GCM using a key held in
 * the Android Keystore and generated on first use. Each stored value is "v1.", Base64 IV, ".",
 * Base64 ciphertext, with fixed associated data that must match on decryption. write, remove and
 * clear commit synchronously and throw when the commit fails. read drops an entry it cannot
 * decrypt and returns null.
 */
package ai.talraren.smartconnect.widgets

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal object VscWidgetSnapshotStore {
    private const val PREFERENCES = "vsc_widget_snapshots_v1"
    private const val KEY_ALIAS = "vsc_widget_snapshot_key_v1"
    private const val CIPHER = "AES/GCM/NoPadding"
    private const val PREFIX = "snapshot_"
    private const val FORMAT = "v1"
    private val associatedData = "vsc.widgets.v1".toByteArray(Charsets.UTF_8)

    /**
     * The kind string becomes the key suffix as given; the plaintext is stored without parsing.
     */
    fun write(context: Context, kind: String, serialized: String) {
        val stored = encrypt(serialized)
        val committed = preferences(context).edit()
            .putString(PREFIX + kind, stored)
            .commit()
        if (!committed) throw IllegalStateException("Widget snapshot could not be committed.")
    }

    fun read(context: Context, kind: String): String? {
        // A missing entry returns null without touching the keystore.
        val stored = preferences(context).getString(PREFIX + kind, null) ?: return null
        return try {
            decrypt(stored)
        } catch (_: Exception) {
            // Any format, Base64 or decryption failure deletes the entry, so the next read sees
            // nothing; this commit's result is ignored.
            preferences(context).edit().remove(PREFIX + kind).commit()
            null
        }
    }

    fun remove(context: Context, kind: String) {
        val committed = preferences(context).edit().remove(PREFIX + kind).commit()
        if (!committed) throw IllegalStateException("Widget snapshot could not be removed.")
    }

    /**
     * Clears every key in the preferences file, not only prefixed ones.
     */
    fun clear(context: Context) {
        val committed = preferences(context).edit().clear().commit()
        if (!committed) throw IllegalStateException("Widget snapshots could not be cleared.")
    }

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private fun encrypt(plainText: String): String {
        val cipher = Cipher.getInstance(CIPHER)
        // No IV is supplied, so the cipher generates one; it is read back through cipher.iv below.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // Decryption must supply the same associated data, otherwise doFinal fails and read
        // discards the entry.
        cipher.updateAAD(associatedData)
        val ciphertext = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        return listOf(
            FORMAT,
            Base64.encodeToString(cipher.iv, Base64.NO_WRAP),
            Base64.encodeToString(ciphertext, Base64.NO_WRAP),
        ).joinToString(".")
    }

    private fun decrypt(stored: String): String {
        // Neither the format tag nor NO_WRAP Base64 contains a dot, so a well-formed value splits
        // into exactly three parts.
        val parts = stored.split('.')
        if (parts.size != 3 || parts[0] != FORMAT) {
            throw IllegalArgumentException("Unsupported widget snapshot encryption format.")
        }
        val iv = Base64.decode(parts[1], Base64.NO_WRAP)
        val ciphertext = Base64.decode(parts[2], Base64.NO_WRAP)
        // GCM here uses a 12-byte IV, and the ciphertext always ends with a 16-byte tag, so an
        // empty plaintext still yields 16 bytes.
        if (iv.size != 12 || ciphertext.size < 16) {
            throw IllegalArgumentException("Malformed encrypted widget snapshot.")
        }
        val cipher = Cipher.getInstance(CIPHER)
        // The 128-bit tag length matches the 16-byte minimum checked above.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
        cipher.updateAAD(associatedData)
        return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
    }

    private fun key(): SecretKey {
        // The keystore must be loaded before lookup; an existing key under the alias is reused.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }
}
