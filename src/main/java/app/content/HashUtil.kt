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
}
