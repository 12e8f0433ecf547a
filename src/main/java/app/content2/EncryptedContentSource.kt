/*
 * Serves decrypted content files like the buffered source, but without a size query: openStream
 * finds the entry, decrypts the whole file into memory and returns it as a stream. When the file
 * cannot be read and its entry is not downloaded, it posts a DispatchRunnable of kind 0 to the
 * main looper and returns null at once; that runnable later hands the path to pathCallback. A
 * downloaded but unreadable file is reported through onFailure instead.
 */
package app.content2

import android.os.Handler
import android.os.Looper
import app.content.store.ContentDirectory
import epub.nav.BookSourceBase
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import java.util.concurrent.locks.ReentrantLock

class EncryptedContentSource(override val directory: ContentDirectory, decrypter: ContentKeyDecrypter) : BookSourceBase(),
        ContentSource,
        ContentFileLookup {
    /**
     * Set by owning code to react to paths that are not yet on disk; it is invoked on the main
     * thread, after openStream has already returned null.
     */
    var pathCallback : ((String)->Unit)? = null
    private var listener : ContentListener? = null
    private val decrypter: ContentDecrypter = decrypter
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
                val file = ContentFileLookup.ContentFileHelpers.toFile(this@EncryptedContentSource, this)
                if (!ContentFileLookup.ContentFileHelpers.isReadable(this@EncryptedContentSource, file)) {
                    val isDecrypted = ContentFileLookup.ContentFileHelpers.isDownloaded(this@EncryptedContentSource, this)
                    if (!isDecrypted) {
                        Handler(Looper.getMainLooper()).post(DispatchRunnable(0, this@EncryptedContentSource, path))
                        return null
                    }

                    val l2 = listener
                    if (l2 != null)
                        l2.onFailure(path)

                    return null
                }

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
            // Decryption failures reach both the listener and the caller, the latter as
            // IOException.
            throw IOException(e)
        }
        finally {
            lock.unlock()
        }
    }
// </editor-fold>

    override fun setListener(listener: ContentListener) {
        this.listener = listener
    }

    override fun close() {

    }

}
