/*
 * Resolves a requested book path to a stored encrypted file, decrypts the whole file into memory,
 * and serves it either as a stream or as a decrypted byte count. openStream and getContentSize
 * follow the same path: notify the listener, take the lock, find the entry through
 * ContentFileHelpers, then either decrypt or, when the file cannot be read, post a
 * SwitchTaskRunnable to the main looper or report onFailure. Security errors from decryption go to
 * the listener and are rethrown as IOException.
 */
package app.content2

import android.os.Handler
import android.os.Looper
import app.content.store.ContentDirectory
import app.webview.SwitchTaskRunnable
import epub.nav.EpubBook
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import java.util.concurrent.locks.ReentrantLock

/**
 * Serves decrypted content files from [directory] and can report their decrypted size.
 */
class BufferedEncryptedContentSource(override val directory: ContentDirectory, decrypter: ContentKeyDecrypter) : EpubBook(),
        ContentSource,
        ContentFileLookup {
    var pathCallback : ((String)->Unit)? = null
    private var listener : ContentListener? = null
    private val decrypter: ContentDecrypter = decrypter
    /**
     * Serializes openStream and getContentSize on this instance, so only one file is located and
     * decrypted at a time; the onOpen and onSize listener calls run before it is taken.
     */
    private val lock = ReentrantLock()

// <editor-fold desc="open stream">
    @Throws(IOException::class)
    override fun openStream(path: String): InputStream? {
        val l = listener
        if (l != null)
            l.onOpen(path)

        lock.lock()
        try {
            ContentFileLookup.ContentFileHelpers.findEntry(this, path).run {
                val file = ContentFileLookup.ContentFileHelpers.toFile(this@BufferedEncryptedContentSource, this)
                // A path with no matching entry also lands here: findEntry gives null, toFile
                // gives null, isReadable is false and isDownloaded(null) is false, so the
                // main-looper post is made.
                if (!ContentFileLookup.ContentFileHelpers.isReadable(this@BufferedEncryptedContentSource, file)) {
                    val isDecrypted = ContentFileLookup.ContentFileHelpers.isDownloaded(this@BufferedEncryptedContentSource, this)
                    if (!isDecrypted) {
                        Handler(Looper.getMainLooper()).post(SwitchTaskRunnable(1, this@BufferedEncryptedContentSource, path))
                        return null
                    }

                    val l2 = listener
                    if (l2 == null)
                        return null

                    l2.onFailure(path)
                    return null
                }

                // file is non-null here because isReadable is true only for an existing file, and
                // the whole plaintext is held in the ByteArrayInputStream.
                return file!!.readBytes().run {
                    decrypter.decrypt(this)
                }.run {
                    ByteArrayInputStream(this)
                }
            }
        }
        catch (e: GeneralSecurityException) {
            val l2 = listener
            if (l2 != null)
                l2.onFailure(path)
            throw IOException(e)
        }
        finally {
            lock.unlock()
        }
    }
// </editor-fold>

    @Throws(IOException::class)
    override fun getContentSize(path:String) : Long {
        val l = listener
        if (l != null)
            l.onSize(path)

        lock.lock()
        try {
            val ze = ContentFileLookup.ContentFileHelpers.findEntry(this, path)
            val file = ContentFileLookup.ContentFileHelpers.toFile(this, ze)
            if (!ContentFileLookup.ContentFileHelpers.isReadable(this, file)) {
                val isDecrypted = ContentFileLookup.ContentFileHelpers.isDownloaded(this, ze)
                if (isDecrypted) {
                    val l2 = listener
                    if (l2 != null)
                        l2.onFailure(path)
                }
                else {
                    Handler(Looper.getMainLooper()).post(SwitchTaskRunnable(1, this, path))
                }

                // -1 marks every unreadable case, whether a post was made or onFailure was
                // reported.
                return -1L
            }

            // The size is the length of the decrypted bytes, so the file is read and decrypted in
            // full; a 4096-byte plaintext reports 4096.
            file!!.readBytes().run {
                    decrypter.decrypt(this)
                }.run {
                    return this.size.toLong()
                }
        }
        catch (e2: GeneralSecurityException) {
            val l2 = listener
            if (l2 != null)
                l2.onFailure(path)
            throw IOException(e2)
        }
        finally {
            lock.unlock()
        }
    }

    override fun setListener(listener: ContentListener) {
        this.listener = listener
    }

    @Throws(IOException::class)
    override fun close() {

    }

    companion object {
        const val DEFAULT_FLAGS = 0
    }
}
