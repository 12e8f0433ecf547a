package com.talbeza.android.ebook.common.api

import retrofit2.Retrofit

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

/**
 * API設定
 */
interface ApiConfigurable<T> {
    val moshi: Moshi
    val retrofit: Retrofit
    val service: T
    /**
     * Decoding an error body can yield null.
     */
    val errorJsonAdapter: JsonAdapter<ErrorResponse>
}
