package app.content2

/**
 * Turns the bytes of an encrypted content file into its plain bytes.
 */
interface ContentDecrypter {
    fun decrypt(bytes: ByteArray): ByteArray
}
