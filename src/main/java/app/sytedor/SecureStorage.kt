/*
 * Keeps string values in a private preferences file, each one encrypted with AES-GCM and stored as
 * Base64 text. save and load share the encrypt and decrypt helpers, which agree on a one-byte IV
 * length header.
 */
package app.sytedor

import a1.KeyProvider
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

class SecureStorage(contexto: Context) {

    val prefs: SharedPreferences = contexto.applicationContext
        .getSharedPreferences("sytedor_cofre", Context.MODE_PRIVATE)

    /**
     * A null value deletes the key, so later loads return null.
     */
    fun save(clave: String, valor: String?) {
        if (valor == null) {
            prefs.edit().remove(clave).apply()
            return
        }
        val encriptado = encrypt(valor.toByteArray(Charsets.UTF_8))
        prefs.edit().putString(clave, Base64.encodeToString(encriptado, Base64.NO_WRAP)).apply()
    }

    fun load(clave: String): String? {
        val encriptado = prefs.getString(clave, null) ?: return null
        // Any failure while decoding or decrypting gives null, the same result as a missing key.
        return try {
            val bytes = decrypt(Base64.decode(encriptado, Base64.NO_WRAP))
            String(bytes, Charsets.UTF_8)
        } catch (e: Exception) {

            null
        }
    }

            companion object {

        @JvmField
        val keyProvider = KeyProvider(28)

        // Output layout: [iv length][iv][ciphertext].
        fun encrypt(datos: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, KeyProvider.obtainKey())
            val iv = cipher.iv
            // The IV length is stored in one byte ahead of the IV bytes.
            val ivConHeader = byteArrayOf(iv.size.toByte()).copyOf(1 + iv.size)
            System.arraycopy(iv, 0, ivConHeader, 1, iv.size)
            val cifrado = cipher.doFinal(datos)
            // For a 12-byte IV and 5 bytes of data, the output is 1 + 12 + 21 bytes, because GCM
            // appends a 16-byte tag to the ciphertext.
            return ivConHeader.copyOf(ivConHeader.size + cifrado.size)
                .also { System.arraycopy(cifrado, 0, it, ivConHeader.size, cifrado.size) }
        }

        fun decrypt(bloque: ByteArray): ByteArray {
            val header = bloque[0]
            // The header byte sets where the IV ends: a header of 12 takes bytes 1 to 12 as the
            // IV, and the ciphertext starts at byte 13.
            val iv = bloque.copyOfRange(1, 1 + header)
            val cifrado = bloque.size - 1 - header
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag length here must match the tag that encrypt produced, or doFinal
            // throws.
            cipher.init(Cipher.DECRYPT_MODE, KeyProvider.obtainKey(), GCMParameterSpec(128, iv))
            return cipher.doFinal(bloque, 1 + header, cifrado)
        }
    }
}
