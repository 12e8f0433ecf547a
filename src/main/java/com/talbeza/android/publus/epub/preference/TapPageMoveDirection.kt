package com.talbeza.android.publus.epub.preference

import app.bookreader.Direction

/**
 * Sens de défilement associé au toucher d'une page.
 * NONE n'a pas de direction physique.
 */
enum class TapPageMoveDirection {
    NONE, LEFT, RIGHT;

    /**
     * NONE maps to null, so callers must handle a tap that moves nowhere.
     */
    fun toPhysicalDirection(): Direction? = when (this) {
        LEFT -> Direction.LEFT
        RIGHT -> Direction.RIGHT
        else -> null
    }

    companion object {
    }
}
