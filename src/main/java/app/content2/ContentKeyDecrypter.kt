/*
 * Decrypts content bytes with an AesDecryptor built once from the given content key, passing
 * GeneralSecurityException through to the caller.
 */
package app.content2

import app.content.store.AesDecryptor
import java.security.GeneralSecurityException

class ContentKeyDecrypter(contentKey: ByteArray) : ContentDecrypter {
    private val cipher = AesDecryptor(contentKey)

    @Throws(GeneralSecurityException::class)
    override fun decrypt(bytes: ByteArray): ByteArray {
        return cipher.decrypt(bytes)
    }

}
