package com.talbeza.android.ebook.content.api

import java.util.Date
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** ブックマークAPIにアクセスするインターフェイス */
internal interface BookmarkApiService {
    /**
     * ブックマークの削除
     *
     * @return ブックマーク削除APIのレスポンス
     */
    @DELETE("api/v1/me/contents/{content_id}/bookmarks/{bookmark_id}")
    fun deleteBookmark(
        @Path("content_id") content_id: Long,
        @Path("bookmark_id") bookmark_id: Long,
    ): Call<DeleteBookmarkResponse>

    /**
     * ブックマークの取得
     *
     * @return ブックマーク取得APIのレスポンス
     */
    @GET("api/v1/me/contents/{content_id}/bookmarks")
    fun getBookmarks(
        @Path("content_id") content_id: Long,
    ): Call<BookmarkResponse>

    /**
     * ブックマークの追加
     *
     * @param content_id API Requestのcontent_id
     * @param position ブックマーク位置のポジションコード
     * @param label ブックマークのラベル
     * @param date ブックマーク実行日時
     * @param name ブックマーク名
     *
     * @return ブックマーク追加APIのレスポンス
     */
    @POST("api/v1/me/contents/{content_id}/bookmarks")
    fun setBookmark(
        @Path("content_id") content_id: Long,
        @Query("position") position: String,
        @Query("label") label: Int,
        @Query("date") date: Date,
        @Query("name") name: String
    ): Call<SetBookmarkResponse>

    /**
     * ブックマークの更新
     *
     * @return ブックマーク更新APIのレスポンス
     */
    @FormUrlEncoded
    @PUT("api/v1/me/contents/{content_id}/bookmarks/{bookmark_id}")
    fun updateBookmark(
        @Path("content_id") content_id: Long,
        @Path("bookmark_id") bookmark_id: Long,
        @Field("position") position: String,
        @Field("label") label: Int,
        @Field("date") date: Date,
        @Field("name") name: String
    ): Call<UpdateBookmarkResponse>
}
