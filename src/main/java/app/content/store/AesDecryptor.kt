/*
 * Decrypts AES-CBC data whose bytes 8 to 15 hold a salt and whose ciphertext starts at byte 16,
 * deriving both the key and the IV from passphrase plus salt with MD5. Input shorter than 16 bytes
 * makes copyOfRange throw.
 */
package app.content.store

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesDecryptor(private val passphrase: ByteArray) {
    fun decrypt(sourceBytes: ByteArray): ByteArray {
        val encryptedDataOffset = 16

        val encryptedSalt = sourceBytes.copyOfRange(8, encryptedDataOffset)
        val encryptedData = sourceBytes.copyOfRange(encryptedDataOffset, sourceBytes.size)

        val md5 = MessageDigest.getInstance("MD5")

        // MD5 yields 16 bytes, so the key is AES-128.
        val kek = md5.digest(passphrase + encryptedSalt)
        val secretKey = SecretKeySpec(kek, "AES")

        // digest resets md5, so this second hash is independent of the first.
        val initVector = md5.digest(kek + passphrase + encryptedSalt)
        val algorithmParameterSpec = IvParameterSpec(initVector)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, algorithmParameterSpec)

        val key = cipher.doFinal(encryptedData)

        return key
    }
}
