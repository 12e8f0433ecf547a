/*
 * Gives generated styleable arrays stable names; @JvmField makes each one a plain static field for
 * Java callers, with no getter.
 */
package res

import jp.omni7.sevennet_br.R

/**
 * The attribute sets that the custom views and preferences read by index (see values/attrs_settings.xml).
 */
object Styleables {
    @JvmField
    val LINK_PREFERENCE: IntArray = R.styleable.LinkPreference

    @JvmField
    val COVER_ATTRS: IntArray = R.styleable.CoverableImageView

    @JvmField
    val ASPECT_RATIO_ATTRS: IntArray = R.styleable.AspectRatioRelativeLayout
}
