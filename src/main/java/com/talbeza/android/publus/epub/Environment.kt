/*
 * Gives the viewer a RequestQueue on the application context, built anew on every call.
 */
package com.talbeza.android.publus.epub

import android.content.Context
import queue.RequestQueue

/**
 * Where the viewer reaches the app's queue of pending requests (the reading states queued in
 * common.realm).
 */
object Environment {
    @JvmStatic
    fun requestQueue(context: Context): RequestQueue = RequestQueue(context.applicationContext)
}
