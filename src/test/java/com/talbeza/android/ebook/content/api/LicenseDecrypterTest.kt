/*
 * The test builds a ciphertext with the JDK's own cipher and checks that LicenseDecrypter returns
 * the exact plaintext, which pins the decrypter's key derivation and header handling without a
 * server.
 */
package com.talbeza.android.ebook.content.api

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class LicenseDecrypterTest {
    /** Encrypts as the licence server does: "Salted__", 8 salt bytes, AES-128-CBC with MD5-derived key and IV. */
    private fun encrypt(plain: String, pass: ByteArray, salt: ByteArray): String {
        val md5 = MessageDigest.getInstance("MD5")
        // The 16-byte MD5 of passphrase plus salt is the AES-128 key, and the IV is a second MD5
        // over key, passphrase and salt, so both follow from pass and salt alone.
        val key = md5.digest(pass + salt)
        val iv = md5.digest(key + pass + salt)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        // The output is the 8-byte marker, the 8 salt bytes and then the ciphertext,
        // Base64-encoded with DEFAULT flags, which wrap long output with line breaks.
        val body = "Salted__".toByteArray() + salt + cipher.doFinal(plain.toByteArray())
        return Base64.encodeToString(body, Base64.DEFAULT)
    }

    @Test
    fun decryptsTheLicenceWithTheDevicePassphrase() {
        // The passphrase is the device id bytes followed by the common key bytes; the same array
        // is given to the encrypting helper and to the decrypter.
        val pass = "device-id".toByteArray() + "common-key".toByteArray()
        val licence = """{"content_id":12,"content_key":"k"}"""
        val source = encrypt(licence, pass, byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8))

        assertEquals(licence, LicenseDecrypter(pass).decryptedString(source))
    }
}
