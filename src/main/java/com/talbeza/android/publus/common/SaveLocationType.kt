/*
 * Two save locations, each flagged external or not, with internal storage as the default.
 */
package com.talbeza.android.publus.common

enum class SaveLocationType(val isExternal: Boolean) {
	INTERNAL_STORAGE(false),
	EXTERNAL_STORAGE(true);

	val isInternal: Boolean = !isExternal

	companion object {
		@JvmField
		val default = INTERNAL_STORAGE
	}
}
