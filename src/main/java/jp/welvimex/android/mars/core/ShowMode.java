/*
 * Three-valued enum whose constants, and so their ordinals, follow the order NONE,
 * SHOW_IF_BOTH_REFLOWABLE, SHOW.
 */
package jp.welvimex.android.mars.core;

public enum ShowMode {

    NONE,

    SHOW_IF_BOTH_REFLOWABLE,

    SHOW

}
