/*
 * Decrypts a whole file held in memory; failures surface as GeneralSecurityException.
 */
package app.content2

import java.security.GeneralSecurityException

/**
 * Turns the bytes of one encrypted content file into its plain bytes.
 */
interface ContentDecrypter {

    @Throws(GeneralSecurityException::class)
    fun decrypt(bytes: ByteArray): ByteArray
}
