/*
 * Turns a byte count into a one-decimal string with a binary unit: the constructor picks the unit,
 * and the companion's format divides by it.
 */
package com.talbeza.android.publus.setting

/**
 * Byteの容量表記フォーマットを設定し使用するクラス.
 * @param size Byteの容量
 */
class ByteSizeFormatter(size: Long) {

    companion object SizeFormatting {
        /** Byteの容量を単位付きの文字列にする. nullの場合は"-"を返す */
        fun format(size: Long?): String {
            return if (size != null) {
                val sizeFormatter = ByteSizeFormatter(size)
                // Example: 20480 bytes picks KB, so 20480 / 1024 gives 20.0 and the result is
                // "20.0KB".
                val sizeString = size.toFloat() / sizeFormatter.unit.size
                String.format("%.1f" + sizeFormatter.unit.symbol, sizeString)
            } else {
                "-"
            }
        }
    }

    /** 容量表記に使用する単位 */
    enum class Unit(val size: Long, val symbol: String) {

        B(1, "B"),
        KB(Math.pow(2.0, 10.0).toLong(), "KB"),
        MB(Math.pow(2.0, 20.0).toLong(), "MB"),
        GB(Math.pow(2.0, 30.0).toLong(), "GB");

        companion object {
            /** 上位の単位を表記に使う判断の基準にする桁数 */
            const val digit: Int = 10
        }
    }

    /** 容量表記に使用されるファイルサイズの単位 */
    val unit: Unit

    // Unitの単位が大きいパターンから、対応する単位を探し当てる
    init {
        var unit: Unit? = null

        // Checks GB, MB, KB, then B with integer division and keeps the first unit giving at least
        // 10; 5000 bytes gives 4 for KB, so B is chosen.
        for (u in Unit.values().reversedArray()) {
            if ((size / u.size) >= Unit.digit) {
                unit = u
                break
            }
        }

        // Reached for sizes under 10, including zero and negative values.
        this.unit = unit ?: Unit.B
    }
}
