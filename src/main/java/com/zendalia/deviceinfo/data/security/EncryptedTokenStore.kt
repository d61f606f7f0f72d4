/*
 * Encrypts either a bare token or a JSON object pairing token and storage key, and keeps the IV
 * and ciphertext as Base64 in private preferences. Reads decrypt both values through loadRaw, then
 * load and loadStorageKey split the plaintext, treating non-JSON text as a bare token. Writes, raw
 * reads and clears are synchronized on the instance.
 */
package com.zendalia.deviceinfo.data.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * AES/GCM ciphertext is persisted in ordinary SharedPreferences while its key
 * remains non-exportable inside Android Keystore.
 */
class EncryptedTokenStore(
    context: Context,
    preferencesName: String = PREFERENCES_NAME
) : AccessTokenStore {
    private val preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    @Synchronized
    override fun save(token: String) {
        // Blank tokens are rejected with IllegalArgumentException before any key work.
        require(token.isNotBlank())

        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, loadOrCreateKey())
        val ciphertext = cipher.doFinal(token.toByteArray(Charsets.UTF_8))

        // The IV is read back from cipher.iv because randomized encryption makes the cipher pick a
        // fresh one on each init; check throws IllegalStateException if commit fails.
        check(
            preferences.edit()
                .putString(KEY_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .putString(KEY_CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                .commit()
        )
    }

    @Synchronized
    override fun saveSession(token: String, storageKey: String) {
        // storageKey may be empty but no longer than 256 characters.
        require(token.isNotBlank() && storageKey.length <= 256)
        // Stored as {"token":...,"storageKey":...}, which the readers recognise by its leading
        // brace.
        save(JSONObject().put("token", token).put("storageKey", storageKey).toString())
    }

    override fun load(): String? {
        val encoded = loadRaw() ?: return null
        // Tokens saved through save alone come back unchanged.
        if (!encoded.startsWith("{")) return encoded
        return runCatching {
            val session = JSONObject(encoded)
            // JSON lacking either field, or failing to parse, is returned whole, so a token that
            // itself starts with a brace survives.
            if (session.has("token") && session.has("storageKey")) session.getString("token") else encoded
        }.getOrDefault(encoded)
    }

    override fun loadStorageKey(): String {
        val encoded = loadRaw() ?: return ""
        // Plain tokens carry no storage key, so the empty string is returned.
        if (!encoded.startsWith("{")) return ""
        return runCatching { JSONObject(encoded).optString("storageKey", "") }.getOrDefault("")
    }

    @Synchronized
    private fun loadRaw(): String? {
        // Both entries must exist; a missing one yields null without touching the key.
        val encodedIv = preferences.getString(KEY_IV, null) ?: return null
        val encodedCiphertext = preferences.getString(KEY_CIPHERTEXT, null) ?: return null

        return runCatching {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                loadOrCreateKey(),
                GCMParameterSpec(GCM_TAG_LENGTH_BITS, Base64.decode(encodedIv, Base64.NO_WRAP))
            )
            cipher.doFinal(Base64.decode(encodedCiphertext, Base64.NO_WRAP))
                .toString(Charsets.UTF_8)
        }.getOrElse {
            // Any decode or decrypt failure, such as a replaced key or altered ciphertext, wipes
            // the stored entries so later reads return null directly.
            clear()
            null
        }
    }

    @Synchronized
    override fun clear() {
        // Removes every entry in this preference file; the Keystore key stays.
        preferences.edit().clear().commit()
    }

    private fun loadOrCreateKey(): SecretKey {
        // load(null) initialises the Android Keystore; an existing key under the alias is reused
        // so earlier ciphertext stays readable.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        // The generated 256-bit GCM key stays in the Keystore under the alias for later lookups.
        return keyGenerator.generateKey()
    }

    private companion object {
        const val PREFERENCES_NAME = "secure_session_token"
        const val KEY_ALIAS = "egg_manager_access_token_aes"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val KEY_IV = "iv"
        const val KEY_CIPHERTEXT = "ciphertext"
        const val GCM_TAG_LENGTH_BITS = 128
    }
}
