/*
 * Builds a new Moshi on every call, with KotlinJsonFactory registered last.
 */
package app.api

import com.squareup.moshi.Moshi

object MoshiProvider : () -> Moshi {
    override fun invoke(): Moshi {
        val builder = Moshi.Builder()
        return builder.addLast(KotlinJsonFactory).build()
    }
}
