/*
 * Fetches a content license over Retrofit and reports the outcome through a jdeferred promise.
 * requestLicense enqueues the call and returns the promise at once. The callback later either
 * decrypts the body into a License, records the server time in drmRepository and resolves, or
 * rejects with an ApiResult chosen from the HTTP status or the transport failure.
 */
package com.talbeza.android.ebook.content.api

import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.common.api.ApiConfigurable
import com.talbeza.android.ebook.common.api.UNPROCESSABLE_ENTITY
import com.talbeza.android.ebook.common.api.UPGRADE_REQUIRED
import com.talbeza.android.ebook.common.api.errorMessage
import jdeferred.Promise
import app.error.ApiResult
import app.error.ApiAuthResult
import app.error.ApiErrorResult
import app.error.ApiUpgradeRequiredResult
import app.error.ApiUnprocessableResult
import app.error.ApiUnexpectedErrorResult
import app.error.ApiNetworkErrorResult
import jdeferredimpl.DeferredObject
import repository.ContentDecrypter
import drm.DrmRepository
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LicenseApiRepository(
    apiConfiguration: ApiConfigurable<out ContentApiService>,
    private val licenseDecrypter: LicenseDecrypter,
    private val drmRepository: DrmRepository
) : ContentDecrypter {
    /**
     * Casts away the out projection so the service and adapters can be used with the concrete
     * type.
     */
    private val apiConfiguration = apiConfiguration as ApiConfigurable<ContentApiService>

    override fun requestLicense(
        contentId: Long,
        contentType: ContentType,
        contentFileFormats: List<ContentFileFormat>
    ): Promise<License, ApiResult, Unit> {
        val deferred = DeferredObject<License, ApiResult, Unit>()

        apiConfiguration.service.getContentLicense(
            contentId,
            contentType.licenseTypeString,
            contentFileFormats.map { it.contentFileFormatString }
        ).enqueue(object : Callback<ContentLicenseResponse> {
            override fun onResponse(
                call: Call<ContentLicenseResponse>,
                response: Response<ContentLicenseResponse>
            ) {
                if (response.isSuccessful) {
                    val license: License
                    try {
                        // Server time is stored only after decryption succeeds, so a bad license
                        // leaves it unchanged.
                        license = decryptResponse(response.body()!!)
                        drmRepository.setServerTime(response.body()!!.serverTime)
                    } catch (apiResult: ApiResult) {
                        // ApiResult is throwable here, so one thrown while decoding is passed on
                        // unchanged. Anything else is wrapped as an unexpected error.
                        deferred.reject(apiResult)
                        return
                    } catch (e: Throwable) {
                        deferred.reject(ApiUnexpectedErrorResult(e))
                        return
                    }
                    // Placed after the try so it runs only once decoding and storing the time have
                    // both succeeded.
                    deferred.resolve(license)
                } else {
                    val errorMessage = response.errorMessage(apiConfiguration.errorJsonAdapter)
                    // Branches match from top to bottom. 401 and 403 become auth results, and the
                    // two named statuses precede the 4xx range so they keep their own results.
                    // Other 4xx codes such as 404 become unexpected errors, 503 becomes a plain
                    // error, and anything else, e.g. 500, becomes a network error.
                    deferred.reject(
                        when (response.code()) {
                            401 -> ApiAuthResult(errorMessage)
                            403 -> ApiAuthResult(errorMessage)
                            UPGRADE_REQUIRED -> ApiUpgradeRequiredResult(
                                errorMessage
                            )
                            UNPROCESSABLE_ENTITY -> ApiUnprocessableResult(
                                errorMessage
                            )
                            in 400..499 -> ApiUnexpectedErrorResult(errorMessage)
                            503 -> ApiErrorResult(
                                errorMessage
                            )
                            else -> ApiNetworkErrorResult(errorMessage)
                        }
                    )
                }
            }

            // Runs when no HTTP response arrives, such as on a timeout or a lost connection; the
            // throwable is wrapped as a network error.
            override fun onFailure(call: Call<ContentLicenseResponse>, t: Throwable) {
                deferred.reject(ApiNetworkErrorResult(t))
            }
        })

        return deferred.promise()
    }

    private fun decryptResponse(response: ContentLicenseResponse): License {
        return response.decodedResponse(licenseDecrypter, apiConfiguration.moshi)
    }
}
