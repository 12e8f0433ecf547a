/*
 * Two markers with the same symbol still differ; toString wraps the symbol as <symbol>.
 */
package app.markers

/**
 * A named marker value, told apart from any real value by identity.
 */
class Marker(@JvmField val symbol: String) {
    override fun toString(): String = "<$symbol>"
}
