package reader

/**
 * A stored highlight marker read back from the viewer's marker JSON: its id, its first range, its
 * type ("normal" when absent) and its colour as an ARGB int.
 */
class MarkerEntry(val id: String, val range: String, val type: String, val color: Int)
