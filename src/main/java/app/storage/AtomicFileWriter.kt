/*
 * Writes a file atomically: a writer function fills a temporary file, which is then renamed onto
 * the destination, so the final name never shows a half-written file. An instance only derives the
 * temporary path, which is the destination path plus ".temp". The companion function receives
 * every file explicitly and does the work.
 */
package app.storage

import okio.BufferedSource
import okio.Source
import java.io.File
import java.io.IOException

internal class AtomicFileWriter(val source: BufferedSource, val destination: File) {

    /**
     * 一時ファイルを書き込むためのファイル
     */
    val temporaryFile: File = File(destination.absolutePath + ".temp")

    companion object {
        internal fun writeAtomically(source: Source,
                                     temporaryFile: File,
                                     destination: File,
                                     fileWriter: (Source, File) -> Unit) {
            // Every exception propagates to the caller. The finally block removes the temporary
            // file on any failure, including a failed rename.
            try {
                // ファイルが存在すれば削除する
                if (temporaryFile.exists()) {
                    temporaryFile.delete()
                }

                // 一時ファイルの親フォルダが無ければ作成する
                temporaryFile.parentFile.mkdirs()

                // 親フォルダが生成されていなければ例外とする
                if (!temporaryFile.parentFile.isDirectory) {
                    // The result of mkdirs is not checked. The isDirectory test afterwards decides
                    // success, and any failure here is reported with this fixed no-space message.
                    throw IOException("write failed: ENOSPC (No space left on device)")
                }

                // 一時ファイル保存
                fileWriter(source, temporaryFile)

                // 遷移先ファイルの親フォルダが無ければ作成する
                destination.parentFile.mkdirs()

                // 親フォルダが生成されていなければ例外とする
                if (!destination.parentFile.isDirectory) {
                    throw IOException("write failed: ENOSPC (No space left on device)")
                }

                // ファイルのリネームを試みる
                if (!temporaryFile.renameTo(destination)) {
                    throw IOException("Cannot rename into ${destination.absolutePath}")
                }
            } finally {
                // 一時ファイルが残っていれば削除する。
                if (temporaryFile.exists()) {
                    temporaryFile.delete()
                }
            }
        }
    }
}
