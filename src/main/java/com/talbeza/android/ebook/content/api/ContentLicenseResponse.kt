/*
 * Carries the license endpoint's reply, an encrypted response string plus the server time, which
 * decodedResponse turns into a License.
 */
package com.talbeza.android.ebook.content.api

import com.talbeza.android.ebook.common.api.ServerTimeResponse
import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import java.util.Date

class ContentLicenseResponse(

    @field:Json(name = "response") val response: String,
    @field:Json(name = "server_time") override val serverTime: Date

) : ServerTimeResponse {
    fun decodedResponse(decrypter: LicenseDecrypter, moshi: Moshi): License {
        val decryptedResponse = decrypter.decryptedString(response)
        val adapter = moshi.adapter(License::class.java)
        // Malformed JSON throws from fromJson, and a literal JSON null throws at the !!.
        return adapter.fromJson(decryptedResponse)!!
    }
}
