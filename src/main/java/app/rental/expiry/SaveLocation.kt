/*
 * Pairs a save-location type with its root directory and reports whether that directory is usable.
 */
package app.rental.expiry

import com.talbeza.android.publus.common.SaveLocationType
import java.io.File

/**
 * コンテント保存先ディレクトリの情報を保持するクラス
 */
data class SaveLocation
constructor(val type: SaveLocationType, val root: File) {
    // Evaluated on every read, so it reflects current permissions.
    val isAccessible: Boolean
        /** 保存先が読み書き可能か否か */
        get() = root.canRead() && root.canWrite()
}
