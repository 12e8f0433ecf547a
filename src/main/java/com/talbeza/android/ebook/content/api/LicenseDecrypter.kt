/*
 * Turns a license string back into text: it Base64-decodes the string, decrypts the bytes with an
 * AesDecryptor built from pass, and reads the result as UTF-8.
 */
package com.talbeza.android.ebook.content.api

import android.util.Base64
import app.content.store.AesDecryptor
import java.nio.charset.Charset

class LicenseDecrypter(val pass: ByteArray) {
    fun decryptedString(source: String): String {
        val byted = Base64.decode(source, Base64.DEFAULT)

        val aesDecryptor = AesDecryptor(pass)
        val decrypted = aesDecryptor.decrypt(byted)
        return String(decrypted, Charset.forName("UTF-8"))
    }
}
