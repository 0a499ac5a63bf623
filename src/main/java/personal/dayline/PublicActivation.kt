/*
 * Returns a persistent random token for this install and registers it once with the public
 * endpoint. The token is stored in private preferences, encrypted under an AndroidKeyStore AES-GCM
 * key that key() returns. Until the activated flag is set, each call posts a hashed device ID
 * together with the token.
 */
package personal.dayline

import android.content.Context
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONObject

object PublicActivation {
    /**
     * Synchronized on the object, so concurrent calls cannot each create and store a different
     * token. The device ID is required on every call, even after activation.
     */
    @Synchronized fun activate(context: Context): String {
        val preferences = context.getSharedPreferences("dayline_public", Context.MODE_PRIVATE)
        val device = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf(String::isNotBlank) ?: error("Android не вернул идентификатор устройства")
        val key = key()
        // Stored token layout: 12-byte GCM IV followed by the ciphertext
        val token = preferences.getString("token", null)?.let { stored ->
            val bytes = Base64.decode(stored, Base64.NO_WRAP)
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes.copyOfRange(0, 12)))
                doFinal(bytes.copyOfRange(12, bytes.size)).decodeToString()
            }
        } ?: ByteArray(32).also { SecureRandom().nextBytes(it) }.let { bytes ->
            val next = hex(bytes)
            val encrypted = Cipher.getInstance("AES/GCM/NoPadding").run {
                // No IV is passed, so the cipher generates one. It is read back through iv and
                // stored in front of the ciphertext.
                init(Cipher.ENCRYPT_MODE, key)
                iv + doFinal(next.encodeToByteArray())
            }
            // commit is checked, so a token that failed to save is never returned or sent.
            check(preferences.edit().putString("token", Base64.encodeToString(encrypted, Base64.NO_WRAP)).commit())
            next
        }
        if (!preferences.getBoolean("activated", false)) {
            val request = File.createTempFile("activate-", ".json", context.cacheDir)
            try {
                // The device ID is sent only as a hex SHA-256 hash of a prefixed string.
                val digest = MessageDigest.getInstance("SHA-256").digest("dayline-v1:$device".encodeToByteArray())
                request.writeText(JSONObject().put("device", hex(digest)).put("token", token).toString())
                // The reply must contain ok set to true. Otherwise check throws, activated stays
                // false, and the next call retries.
                check(bridgeRequest(PUBLIC_ENDPOINT, "", "/activate", request).optBoolean("ok"))
                preferences.edit().putBoolean("activated", true).apply()
            } finally {
                request.delete()
            }
        }
        return token
    }

    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        return store.getKey("dayline.public.authentication", null) as? SecretKey ?: KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        ).apply {
            init(KeyGenParameterSpec.Builder("dayline.public.authentication", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build())
        }.generateKey()
    }
    /**
     * Each byte becomes two lowercase hex digits, negative bytes included; for example, -1 gives
     * ff.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
