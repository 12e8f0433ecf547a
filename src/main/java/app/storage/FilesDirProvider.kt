/*
 * Supplies the app's internal files directory from the FontManager's context, for use as a lazy
 * initializer.
 */
package app.storage

import java.io.File

internal class FilesDirProvider(owner: FontManager) : () -> File {
    private val context = owner.context
    override fun invoke(): File = context.filesDir
}
