/*
 * Stateless helpers for the bookshelf and viewer screens: alert text for API results, HTML
 * character-reference replacement, fragment and tab lookups, the app version code, a
 * corner-distance calculation, Result wrapping and Parcel writers. Each Parcel field starts with
 * an int holding its id, followed by an int holding the byte size of the data after it.
 * beginVariableData must run before a field's data and finishVariableData after it, given the
 * position begin returned, because the size is filled in afterwards. Null values write nothing.
 */
package app.bookshelf.series

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.content.Content
import app.coroutines.FailedState
import app.error.ApiAuthResult
import app.error.ApiErrorResult
import app.error.ApiResult
import app.error.AvailableStorageDownloadError
import app.error.DownloadException
import app.error.ErrorResult
import app.error.ExpiredResult
import app.error.FontNotFoundResult
import app.error.ForbiddenDownloadError
import app.error.InsufficientStorageDownloadError
import app.error.NotFoundDownloadError
import app.error.SilentResult
import app.html.HtmlSymbols
import app.html.HtmlUnescaper
import com.talbeza.android.publus.bookshelf.widget.LockableViewPager
import com.google.android.material.tabs.TabLayout
import jp.omni7.sevennet_br.R
import kotlin.math.hypot

object ViewerUtils {
/**
 * For example, "Ui" gives "TransportRuntime.Ui".
 */
fun tagPrefix(str: String): String = "TransportRuntime.$str"

/**
 * ApiErrorResult is checked first, so its own message wins; a null message falls back to the
 * default maintenance text.
 */
fun getAlertMessage(result: ApiResult, resources: Resources): String? {
    if (result is ApiErrorResult) {
        return result.message ?: resources.getString(R.string.alert_maintenance_message_default)
    }
    // when takes the first matching branch, so a result that is an instance of several listed
    // types gets the earliest one's string. ErrorResult, SilentResult and unlisted types give no
    // message.
    val messageId = when (result) {
        is ExpiredResult -> R.string.epub_viewer_alert_message_expired
        is AvailableStorageDownloadError -> R.string.error_alert_message_contentbody_download_failure
        is ForbiddenDownloadError, is NotFoundDownloadError -> R.string.epub_viewer_alert_message_forbidden_or_not_found
        is InsufficientStorageDownloadError -> R.string.epub_viewer_alert_message_storage_limit
        is ApiAuthResult -> R.string.error_alert_message_force_logout
        is DownloadException -> R.string.error_invalid_viewer_content
        is ErrorResult, is SilentResult -> null
        is FontNotFoundResult -> R.string.error_font_not_found
        else -> null
    }
    // A null id passes through as null, so callers can tell that there is no alert.
    return if (messageId == null) null else resources.getString(messageId)
}

// Unescapes named, decimal and hexadecimal HTML character references.
fun unescapeHtml(str: String?): String? {
    // Null input gives null.
    if (str == null) {
        return null
    }

    val symbols = HtmlSymbols.DEFAULT
    // The builder is created only at the first replacement, so a string without replaceable
    // references is returned as the same instance.
    var writer: StringBuilder? = null
    val len = str.length
    var prevPos = 0
    var pos = 0
    while (pos < len) {
        // An '&' as the last character cannot start a reference and stays as text.
        if (str[pos] != '&' || pos + 1 >= len) {
            pos++
            continue
        }
        val c = str[pos + 1]
        // An '&' followed by whitespace, '<' or another '&' stays literal; pos moves by one, so a
        // following '&' is still examined.
        if (c == ' ' || c == '\n' || c == '\t' || c == '\u000C' || c == '<' || c == '&') {
            pos++
            continue
        }
        var unescaped: Int
        // index of the last char that belongs to the reference
        var referenceEnd: Int
        // Named reference: the name is the run of ASCII letters and digits after '&'. An '&' with
        // no such run stays as text.
        if (c != '#') {
            val start = pos + 1
            var end = start
            while (end < len) {
                val ch = str[end]
                if (!(ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9')) {
                    break
                }
                end++
            }
            if (end - start <= 0) {
                pos++
                continue
            }
            // The ';' joins the compared text, so "&amp;" can match a table name that ends in ';'.
            if (end < len && str[end] == ';') {
                end++
            }

            // binary search over the sorted names (each starting with '&'); a name that is
            // only a prefix of the reference counts as a partial match
            val names = symbols.names
            // Length counts from the '&', e.g. "&amp;" gives 5.
            val textLen = end - pos
            var low = 0
            var high = names.size - 1
            var partialIndex = Int.MIN_VALUE
            var partialValue = Int.MIN_VALUE
            var found = Int.MIN_VALUE
            while (low <= high) {
                // ushr halves the sum correctly even when low + high overflows Int.
                val mid = (low + high) ushr 1
                val name = names[mid]
                val min = minOf(name.size, textLen)
                // k starts at 1 because index 0 is the '&' in both the text and every name.
                var k = 1
                var cmp: Int
                while (true) {
                    if (k < min) {
                        val textChar = str[pos + k]
                        val nameChar = name[k]
                        // -1 means the table name sorts before the text, so the search moves
                        // right; 1 moves it left.
                        if (nameChar < textChar) {
                            cmp = -1
                            break
                        }
                        if (nameChar > textChar) {
                            cmp = 1
                            break
                        }
                        k++
                    } else {
                        cmp = if (name.size <= k) {
                            // A name that is a proper prefix of the text gives a value below -10
                            // that grows more negative with the leftover length, e.g. "&amp" (4)
                            // against "&ampx" (5) gives -(5-4+10) = -11; an exact match gives 0.
                            if (textLen > k) -(textLen - k + 10) else 0
                        } else {
                            // The text ran out before the name, so the longer name sorts after it.
                            1
                        }
                        break
                    }
                }
                if (cmp == -1) {
                    low = mid + 1
                } else if (cmp == 1) {
                    high = mid - 1
                } else if (cmp < -10) {
                    low = mid + 1
                    if (partialIndex == Int.MIN_VALUE || partialValue < cmp) {
                        partialValue = cmp
                        partialIndex = mid
                    }
                } else {
                    found = mid
                    break
                }
            }
            // One Int carries three outcomes: an exact index (0 or more), a partial index stored
            // as -(index + 10), or Int.MIN_VALUE for no match. For example, partial index 5 is
            // stored as -15 and decoded back to 5 below.
            var result = found
            if (found == Int.MIN_VALUE && partialIndex != Int.MIN_VALUE) {
                result = -(partialIndex + 10)
            }

            if (result >= 0) {
                unescaped = symbols.codepoints[result]
            } else {
                // No table name matches, so the '&' stays as text.
                if (result == Int.MIN_VALUE) {
                    pos++
                    continue
                }
                if (result >= -10) {
                    throw RuntimeException("Invalid unescape codepoint after search: $result")
                }
                val partial = -(result + 10)
                unescaped = symbols.codepoints[partial]
                // Only the matched name is consumed, so "&ampx" replaces "&amp" and leaves "x".
                end = pos + names[partial].size
            }
            // end is exclusive, so referenceEnd is the last consumed index, including a ';' that
            // was counted.
            referenceEnd = end - 1
        } else {
            // Numeric reference: "&#" followed by decimal digits, or by 'x'/'X' and hex digits.
            // "&#" at the end of the string stays as text.
            val start = pos + 2
            if (start >= len) {
                pos++
                continue
            }
            val charX = str[start]
            val hexStart = pos + 3
            // "&#x" at the very end falls to the decimal branch, where 'x' is not a digit, so the
            // text is kept.
            if ((charX == 'X' || charX == 'x') && hexStart < len) {
                var end = hexStart
                while (end < len) {
                    val ch = str[end]
                    if (!(ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'F' || ch >= 'a' && ch <= 'f')) {
                        break
                    }
                    end++
                }
                if (end - hexStart <= 0) {
                    pos++
                    continue
                }
                unescaped = HtmlUnescaper.parseInt(str, hexStart, end, 16)
                referenceEnd = end - 1
                // The ';' is consumed only when it directly follows the digits, so "&#65x"
                // replaces "&#65" and keeps "x".
                if (end < len && str[end] == ';') {
                    referenceEnd++
                }
            } else {
                if (charX < '0' || charX > '9') {
                    pos++
                    continue
                }
                var end = start
                while (end < len) {
                    val ch = str[end]
                    if (ch < '0' || ch > '9') {
                        break
                    }
                    end++
                }
                if (end - start <= 0) {
                    pos++
                    continue
                }
                unescaped = HtmlUnescaper.parseInt(str, start, end, 10)
                referenceEnd = end - 1
                if (end < len && str[end] == ';') {
                    referenceEnd++
                }
            }
            // The zero and 128..159 handling applies only to numeric references; named references
            // keep their table value.
            if (unescaped != 0) {
                // Values in this range without an entry, such as 0x81, pass through unchanged.
                if (unescaped in 128..159) {
                    // replace C1 control codes with their Windows-1252 counterparts
                    val fromWin1252 = when (unescaped) {
                        0x80    -> 0x20ac
                        0x82    -> 0x201a
                        0x83    -> 0x0192
                        0x84    -> 0x201e
                        0x85    -> 0x2026
                        0x86    -> 0x2020
                        0x87    -> 0x2021
                        0x88    -> 0x02c6
                        0x89    -> 0x2030
                        0x8A    -> 0x0160
                        0x8B    -> 0x2039
                        0x8C    -> 0x0152
                        0x8E    -> 0x017d
                        0x91    -> 0x2018
                        0x92    -> 0x2019
                        0x93    -> 0x201c
                        0x94    -> 0x201d
                        0x95    -> 0x2022
                        0x96    -> 0x2013
                        0x97    -> 0x2014
                        0x98    -> 0x02dc
                        0x99    -> 0x2122
                        0x9A    -> 0x0161
                        0x9B    -> 0x203a
                        0x9C    -> 0x0153
                        0x9E    -> 0x017e
                        0x9F    -> 0x0178
                        else    -> unescaped
                    }
                    unescaped = fromWin1252
                }
            } else {
                unescaped = 0xfffd  // Unicode replacement char
            }
        }

        // The builder gets a little spare room beyond the input length.
        val out = writer ?: StringBuilder(len + 5).also { writer = it }

        // Copies the literal text since the previous reference. In "a&#65;b" the reference spans
        // indices 1..5, so "a" is copied here, prevPos becomes 6, and "b" is appended after the
        // loop.
        if (pos - prevPos > 0) {
            out.append(str, prevPos, pos)
        }
        prevPos = referenceEnd + 1

        // Code points above 0xFFFF need a surrogate pair, which Character.toChars produces; toChar
        // would cut them to 16 bits.
        if (unescaped > 0xFFFF) {
            out.append(Character.toChars(unescaped))
        } else if (unescaped < 0) {
            // a negative value is an index into the table of references
            // that are replaced by two codepoints
            val replacement = symbols.doubleCodepoints[unescaped * -1 - 1]
            if (replacement[0] > 0xFFFF) {
                out.append(Character.toChars(replacement[0]))
            } else {
                out.append(replacement[0].toChar())
            }

            if (replacement[1] > 0xFFFF) {
                out.append(Character.toChars(replacement[1]))
            } else {
                out.append(replacement[1].toChar())
            }
        } else {
            out.append(unescaped.toChar())
        }
        // Scanning resumes right after the consumed reference, so replacement text is never
        // scanned again.
        pos = referenceEnd + 1
    }//while

    // With no replacement made, the input itself is returned.
    val out = writer ?: return str
    if (len - prevPos > 0) {
        out.append(str, prevPos, len)
    }
    return out.toString()
}

/**
 * Takes the tag of the adapter item for the current page and returns the first fragment in the
 * manager with that tag, or null. A null tag matches the first untagged fragment. The cast throws
 * when the pager has a different adapter type.
 */
fun findFragmentByTag(fragmentManager: FragmentManager, pager: LockableViewPager): Fragment? {
    val pos = pager.currentItem
    val adaptor = pager.adapter as BookshelfFragment.BookshelfPagerAdapter
    val tag = adaptor.getItem(pos).tag
    var foundFragment: Fragment? = null
    for (fragment in fragmentManager.fragments) {
        if (fragment.tag == tag) {
            foundFragment = fragment
            break
        }
    }
    return foundFragment
}

/**
 * Sets the layout's own enabled flag and that of each child inside every direct child that is a
 * ViewGroup. getChildAt gives null for indexes it has no child for, and those entries are skipped.
 */
fun setTabsEnabled(tabLayout: TabLayout, isEnabled: Boolean) = with(tabLayout) {
    this.isEnabled = isEnabled
    val tabViews = ArrayList<View?>()
    for (i in 0..this.tabCount) {
        tabViews.add(this.getChildAt(i))
    }
    for (view in tabViews) {
        if (view is ViewGroup) {
            for (j in 0..view.childCount) {
                val childView = view.getChildAt(j)
                if (childView != null) {
                    childView.isEnabled = isEnabled
                }
            }
        }
    }
}

/**
 * On API 28 and later, longVersionCode is narrowed with toInt, which keeps only its low 32 bits;
 * older releases read the deprecated versionCode. A missing package gives 0.
 */
@Suppress("DEPRECATION")
fun getVersionCode(context: Context): Int {
    val manager = context.packageManager
    try {
        val info = manager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode.toInt()
        } else {
            info.versionCode
        }
    } catch (e: PackageManager.NameNotFoundException) {
        // falls back to 0
    }
    return 0
}

fun logFormat(tag: String, format: String, arg: Any?) {
    tagPrefix(tag)
    String.format(format, arg)
}

/**
 * Returns the distance from (x0, y0) to the farthest of the corners (0,0), (x1,0), (x1,y1) and
 * (0,y1). For example, point (1,1) in a 4×3 rectangle gives √2, √10, √13 and √5, so √13 ≈ 3.61 is
 * returned.
 */
fun maxCornerDistance(x0: Float, y0: Float, x1: Float, y1: Float): Float {
    var maxDistance = hypot((0f - x0).toDouble(), (0f - y0).toDouble()).toFloat()
    val xd0 = hypot((x1 - x0).toDouble(), (0f - y0).toDouble()).toFloat()
    val dist = hypot((x1 - x0).toDouble(), (y1 - y0).toDouble()).toFloat()
    val xd1 = hypot((0f - x0).toDouble(), (y1 - y0).toDouble()).toFloat()
    // A tie for the first distance skips this branch, but the when below then picks one of the
    // equal largest values, so the maximum is still returned.
    if (maxDistance > xd0 && maxDistance > dist && maxDistance > xd1) {
    } else {
        maxDistance = when {
            xd0 > dist && xd0 > xd1 -> xd0
            dist > xd1 -> dist
            else -> xd1
        }
    }
    return maxDistance
}

/**
 * A content counts as loaded exactly when its expirationDate is set.
 */
fun isContentLoaded(content: Content): Boolean {
    return content.expirationDate != null
}

/**
 * A FailedState becomes a failure carrying its cause. Anything else, null included, is wrapped as
 * success through an unchecked cast, so a wrong type fails only where the value is later used as
 * T.
 */
@Suppress("UNCHECKED_CAST")
fun <T> toResult(obj: Any?): Result<T> {
    return if (obj is FailedState) {
        Result.failure(obj.cause)
    } else {
        Result.success(obj as T)
    }
}

/**
 * As in the other write helpers, a null value writes no header at all, so the field leaves no
 * bytes in the parcel.
 */
fun writeBundle(parcel: Parcel, id: Int, bundle: Bundle?) {
    if (bundle == null) {
        return
    }
    val start = beginVariableData(parcel, id)
    parcel.writeBundle(bundle)
    finishVariableData(parcel, start)
}

fun writeBinder(parcel: Parcel, id: Int, binder: IBinder?) {
    if (binder == null) {
        return
    }
    val start = beginVariableData(parcel, id)
    parcel.writeStrongBinder(binder)
    finishVariableData(parcel, start)
}

fun writeParcelable(parcel: Parcel, id: Int, parcelable: Parcelable?, flags: Int) {
    if (parcelable == null) {
        return
    }
    val start = beginVariableData(parcel, id)
    parcelable.writeToParcel(parcel, flags)
    finishVariableData(parcel, start)
}

fun writeString(parcel: Parcel, id: Int, value: String?) {
    if (value == null) {
        return
    }
    val start = beginVariableData(parcel, id)
    parcel.writeString(value)
    finishVariableData(parcel, start)
}

/**
 * The data is the element count followed, per element, by 0 for null or a size-prefixed
 * parcelable. For example, [a, null] writes 2, then a's size and bytes, then 0.
 */
fun writeParcelableArray(parcel: Parcel, id: Int, parcelables: Array<out Parcelable?>?, flags: Int) {
    if (parcelables == null) {
        return
    }
    val start = beginVariableData(parcel, id)
    val length = parcelables.size
    parcel.writeInt(length)
    for (i in 0 until length) {
        val parcelable = parcelables[i]
        if (parcelable == null) {
            parcel.writeInt(0)
        } else {
            writeSizedParcelable(parcel, parcelable, flags)
        }
    }
    finishVariableData(parcel, start)
}

/**
 * Same layout as writeParcelableArray, but every element is written with flags 0.
 */
fun writeParcelableList(parcel: Parcel, id: Int, list: List<Parcelable?>?) {
    if (list == null) {
        return
    }
    val start = beginVariableData(parcel, id)
    val size = list.size
    parcel.writeInt(size)
    for (i in 0 until size) {
        val parcelable = list[i]
        if (parcelable == null) {
            parcel.writeInt(0)
        } else {
            writeSizedParcelable(parcel, parcelable, 0)
        }
    }
    finishVariableData(parcel, start)
}

// writes a header with a size placeholder and returns the position where the data starts
fun beginVariableData(parcel: Parcel, id: Int): Int {
    // The id is ORed with the 0xFFFF0000 marker that writeHeader uses when the size goes in its
    // own int, so the id must fit in the low 16 bits. The 0 reserves that size int, and the
    // returned position is where the data begins.
    parcel.writeInt(id or 0xFFFF0000.toInt())
    parcel.writeInt(0)
    return parcel.dataPosition()
}

// writes 1, a size placeholder and the parcelable, then fills in the size
fun writeSizedParcelable(parcel: Parcel, parcelable: Parcelable, flags: Int) {
    // The int written at headerPosition is later overwritten with the byte count of the
    // parcelable's data, so the element ends up prefixed by its size. The position then returns to
    // dataEnd so the next write appends.
    val headerPosition = parcel.dataPosition()
    parcel.writeInt(1)
    val dataStart = parcel.dataPosition()
    parcelable.writeToParcel(parcel, flags)
    val dataEnd = parcel.dataPosition()
    parcel.setDataPosition(headerPosition)
    parcel.writeInt(dataEnd - dataStart)
    parcel.setDataPosition(dataEnd)
}

// fills in the size placeholder written by beginVariableData
fun finishVariableData(parcel: Parcel, start: Int) {
    val end = parcel.dataPosition()
    // start - 4 is the placeholder written by beginVariableData. For example, start 8 and end 20
    // write 12 at position 4, then the position returns to 20 so writing can continue.
    parcel.setDataPosition(start - 4)
    parcel.writeInt(end - start)
    parcel.setDataPosition(end)
}

// small sizes are packed into the upper 16 bits of the id, larger ones follow in a separate int
fun writeHeader(parcel: Parcel, id: Int, size: Int) {
    // Sizes below 65535 share one int with the id, e.g. id 3 and size 8 give 0x00080003. Larger
    // sizes use the 0xFFFF marker and a second int. The id must fit in the low 16 bits or it
    // overlaps the size.
    if (size >= 65535) {
        parcel.writeInt(id or 0xFFFF0000.toInt())
        parcel.writeInt(size)
        return
    }
    parcel.writeInt(id or (size shl 16))
}
}
