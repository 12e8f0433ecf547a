package app.content

/**
 * Hash-code helpers for hashCode() implementations.
 */
object HashUtil {
    /**
     * Adds the value's hash to the running result and multiplies by the factor: (hash + seed) * factor.
     * A null value hashes as 0.
     */
    @JvmStatic
    fun combine(value: Any?, seed: Int, factor: Int): Int = ((value?.hashCode() ?: 0) + seed) * factor

    /**
     * The access:orientation code of [text] (PackageParser): 1 unspecified (null or unknown),
     * 2 "auto", 3 "landscape", 4 "portrait" (the codes PageLayoutParser gives the same property).
     */
    @JvmStatic
    fun parse(text: String?): Int = when (text) {
        "auto" -> 2
        "landscape" -> 3
        "portrait" -> 4
        else -> 1
    }
}
