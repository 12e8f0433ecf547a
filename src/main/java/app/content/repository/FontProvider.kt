/*
 * hasFonts answers at once, while download returns a j6.d whose second type argument is ApiResult.
 */
package app.content.repository

/**
 * Source of the fonts the reflowable viewer needs: whether they are in place, and a download of
 * them.
 */
interface FontProvider {

    fun hasFonts(): Boolean

    fun download(): j6.d<Unit, app.error.ApiResult, Any?>
}
