/*
 * Two-valued choice between a left and a right tap side.
 */
package com.talbeza.android.publus.epub.preference

enum class TapPageDirecionISLeftORRight {
    LEFT,

    RIGHT;

    companion object
}
