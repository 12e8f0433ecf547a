/*
 * Declares a Realm library module that groups the series, book record and URL cache entity classes
 * into one schema.
 */
package com.talbeza.android.ebook.bookshelf.realm

import app.data.realm.BookRecord
import app.data.realm.SeriesEntity
import app.data.realm.UrlCacheEntry

import io.realm.annotations.RealmModule

@RealmModule(
        classes = [
            SeriesEntity::class,
            BookRecord::class,
            UrlCacheEntry::class,
        ],
        library = true)
class BookshelfRealmModule
