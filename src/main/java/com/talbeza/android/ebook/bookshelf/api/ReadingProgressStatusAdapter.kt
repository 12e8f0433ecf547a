package com.talbeza.android.ebook.bookshelf.api

import com.talbeza.android.ebook.bookshelf.ReadingProgressStatus
import s4.o_2
import s4.r_2
import s4.s_2

/**
 * [ReadingProgressStatus]とJSON表現(Int)間の変換定義
 *
 */
class ReadingProgressStatusAdapter : o_2<ReadingProgressStatus>() {

    /**
     * A raw value that matches no status makes first throw NoSuchElementException. There is no
     * fallback status.
     */
    override fun fromJson(reader: r_2): ReadingProgressStatus {
        val rawValue = reader.nextInt()
        return ReadingProgressStatus.values().first { it.rawValue == rawValue }
    }

    override fun toJson(writer: s_2, value: ReadingProgressStatus?) {
        writer.value(value!!.rawValue.toLong())
    }

}
