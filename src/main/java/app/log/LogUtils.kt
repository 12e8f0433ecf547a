package app.log

import android.util.Log
import app.markers.Marker
import jp.omni7.sevennet_br.R

class LogUtils() {
	// Only unboxes the flag; its value is not kept.
	constructor(flag: Boolean?) : this() {
		// Throws NullPointerException for a null argument, so null is rejected here.
		flag!!
	}

	companion object {
	/**
	 * Log.isLoggable rejects tags longer than 23 characters on older Android releases.
	 */
	private const val MAX_TAG_LENGTH = 23
	private const val MAX_LOG_COUNT_SHOWABLE = 20
	@JvmField
	val REMOVED_TASK_MARKER = Marker("REMOVED_TASK")
	@JvmField
	val CLOSED_EMPTY_MARKER = Marker("CLOSED_EMPTY")
	private const val MAX_CALLER_CLASS_NAME_LENGTH = 25
	private const val MAX_CALLER_METHOD_NAME_LENGTH = 18
	/**
	 * Entry i holds exactly i spaces, for i from 0 to 10.
	 */
	@JvmField
	val PADDING = arrayOf(
        "", " ", "  ", "   ", "    ", "     ", "      ", "       ", "        ",
        "         ", "          "
    )
	@JvmField
	val SIGN_IN_BUTTON_ATTRS = intArrayOf(R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris)
	
	@JvmField
	var instance: LogUtils? = null

	/**
	 * Retrieve an instance of this class
	 *
	 * @return LogUtils class instance
	 */
	@JvmStatic
	@Synchronized
	fun getInstance(): LogUtils? {
		// Synchronized so concurrent first calls share one instance.
		if (instance == null) {
			instance = LogUtils()
		}
		return instance
	}

	/**
	 * Build a debug message when debug logging is enabled for the tag.
	 * The message is not written out.
	 *
	 * @param sDebugMessage
	 */
	@JvmStatic
	fun logDebug(sDebugMessage: String) {
		val tag: String = getLogTag()
		// Level 3 is Log.DEBUG; returning here skips the stack walk when the tag is disabled.
		if (!Log.isLoggable(tag, 3)) {
			return
		}
		val sMsg: String = getCallerLocationString(Thread.currentThread().stackTrace)
		val sPrint = sMsg + sDebugMessage
	}

	/**
	 * Error Log for error content
	 *
	 * @param sErrorMessage
	 */
	@JvmStatic
	fun logError(sErrorMessage: String) {
		val tag: String = getLogTag()
		// Output logs if log level is VERBOSE, DEBUG, INFO, WARN, or ERROR
		if (!Log.isLoggable(tag, 6)) {
			return
		}
		val sMsg: String = getCallerLocationString(Thread.currentThread().stackTrace)
		val sPrint = sMsg + sErrorMessage
		Log.e(tag, sPrint)
	}

	/**
	 * Build a warning message when warning logging is enabled for the tag.
	 * The message is not written out.
	 *
	 * @param sWarnMessage
	 */
	@JvmStatic
	fun logWarn(sWarnMessage: String) {
		val tag: String = getLogTag()
		// Level 5 is Log.WARN.
		if (!Log.isLoggable(tag, 5)) {
			return
		}
		val sMsg: String = getCallerLocationString(Thread.currentThread().stackTrace)
		val sPrint = sMsg + sWarnMessage
	}

	/**
	 * Build a warning message when warning logging is enabled for the tag.
	 * Neither the message nor the throwable is written out.
	 *
	 * @param sWarnMessage
	 * @param throwable
	 */
	@JvmStatic
	fun logWarnWithError(sWarnMessage: String, throwable: Throwable) {
		val tag: String = getLogTag()
		if (!Log.isLoggable(tag, 5)) {
			return
		}
		val sMsg: String = getCallerLocationString(Thread.currentThread().stackTrace)
		val sPrint = sMsg + sWarnMessage
	}

	//----------------------
	// Helper methods
	//----------------------
	/**
	 * This is to make the string's length up to 18 by adding spaces
	 *
	 * @param sOriginalString
	 * @return 18 length string with extra padding
	 */
	@JvmStatic
	fun abbreviateTo18(sOriginalString: String?): String {
		// Null or names under 18 characters are left-padded to 18; longer names keep their first
		// 17 characters, then an ellipsis.
		return if (sOriginalString == null || sOriginalString.length < MAX_CALLER_METHOD_NAME_LENGTH) {
			padLeft(MAX_CALLER_METHOD_NAME_LENGTH, sOriginalString)
		} else {
			val firstHalf: String = sOriginalString.substring(0, MAX_CALLER_METHOD_NAME_LENGTH - 1)
			val lastHalf: String = sOriginalString.substring(sOriginalString.length - 0)

			"$firstHalf…$lastHalf"
		}
	}

	/**
	 * This is to make the string's length up to 25 by adding spaces
	 *
	 * @param sOriginalString
	 * @return Return at 25 length string with padding
	 */
	@JvmStatic
	fun abbreviateTo25(sOriginalString: String?): String {
		return if (sOriginalString == null || sOriginalString.length < MAX_CALLER_CLASS_NAME_LENGTH) {
			padLeft(MAX_CALLER_CLASS_NAME_LENGTH, sOriginalString)
		} else {
			// 25 / 2 = 12, so a 30-character name becomes its first 12 and last 12 characters
			// around an ellipsis, 25 in all.
			val halfOfMaxLength: Int = MAX_CALLER_CLASS_NAME_LENGTH / 2
			val firstHalf: String = sOriginalString.substring(0, halfOfMaxLength)
			val lastHalf: String = sOriginalString.substring(sOriginalString.length - halfOfMaxLength)

			"$firstHalf…$lastHalf"
		}
	}

	/**
	 * Get caller location string
	 *
	 * @param stackTraceElements
	 * @return caller location string
	 */
	@JvmStatic
	fun getCallerLocationString(stackTraceElements: Array<StackTraceElement>?): String {
		var callerLine: String = ""

		// Frames 0 to 2 are skipped; a null array or four or fewer frames yields an empty string.
		val caller: StackTraceElement? = if (stackTraceElements != null && stackTraceElements.size > 3)
			stackTraceElements[3]
		else
			null

		if (caller != null) {
			val sb: StringBuilder = StringBuilder()
			// fileName can be null, so the NullPointerException is caught and the partial text
			// returned.
			try {
				val calleeClass: String = caller.fileName.replace(".java", "")
					.replace(".kt", "")
				val calleeMethod: String? = caller.methodName
				val calleePosition: Int = caller.lineNumber

				sb.append(abbreviateTo25(calleeClass))
				sb.append("#")
				sb.append(abbreviateTo18(calleeMethod))
				sb.append("() [")
				sb.append(String.format("%1$04d", Integer.valueOf(calleePosition)))
				sb.append("] : ")
			} catch (e1: NullPointerException) {
				// Keep whatever was built before the failure.
			} catch (e2: IllegalArgumentException) {
				// Keep whatever was built before the failure.
			}
			callerLine = sb.toString()
		}
		return callerLine
	}

	/**
	 * Get log tag
	 *
	 * @return application package name
	 */
	@JvmStatic
	fun getLogTag(): String {
		// The tag is the application package name, cut to at most 20 characters.
		return "com.example.ebookapp".substring(0, Math.min(MAX_LOG_COUNT_SHOWABLE, MAX_TAG_LENGTH))
	}

	/**
	 * Check whether the given string is equal to any of the given operands
	 *
	 * @param check   string to be checked
	 * @param operand array of operands to be checked against
	 * @return true when checked string equals to any of the operand
	 */
	@JvmStatic
	fun equalsAny(check: String?, vararg operand: String): Boolean {
		// An empty operand list returns false; a null check matches no operand.
		for (oprnd in operand) {
			if (oprnd == check) {
				return true
			}
		}

		return false
	}

	/**
	 * Check if the particular string consists only of whitespace
	 *
	 * @param target string to check
	 * @return true when blank, false otherwise.
	 */
	@JvmStatic
	fun isBlank(target: String?): Boolean {

		val strLen: Int = if (target == null)
			0
		else
			target.length

		if (strLen == 0) {
			return true
		}
		// The !! holds because a null target gave length 0 and returned above.
		for (codePoint in target!!.toCharArray()) {
			if (!isWhitespace(codePoint.toInt())) {
				return false
			}
		}

		return true
	}

	/**
	 * Check the provided character is a whitespace(space, line feed, tab etc.) or not.
	 *
	 * @param codePoint target to check
	 * @return true when it is blank
	 */
	@JvmStatic
	fun isWhitespace(codePoint: Int): Boolean {
		// Only space, tab, line feed, form feed and carriage return count; other Unicode spaces do
		// not.
		return (
				(codePoint == ' '.toInt())
						|| (codePoint == '\t'.toInt())
						|| (codePoint == '\n'.toInt())
						|| (codePoint == '\u000c'.toInt())
						|| (codePoint == '\r'.toInt())
				)
	}

	/**
	 * Pad Left Method.
	 *
	 * @param intendedLen
	 * @param string
	 * @return padded string
	 */
	@JvmStatic
	fun padLeft(intendedLen: Int, string: String?): String {
		// A null string prints as "null"; strings longer than intendedLen are not cut.
		return String.format("%1$" + intendedLen + "s", string)
	}
	}
}
