package com.talbeza.android.ebook.content.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** Contentにアクセスするためのインターフェイス */
interface ContentApiService {

    /**
     * 本文ライセンス取得を実行するメソッド
     */
    @GET("api/v1/me/content/{id}/license/{type}")
    fun getContentLicense(
        @Path("id") contentId: Long,
        @Path("type") type: String,
        @Query("content_file_formats[]") contentFileFormats: List<String>,
    ): Call<ContentLicenseResponse>
}
