package com.talbeza.android.ebook.content.realm

import app.content3.RealmContentBody
import app.content3.RealmContentCache
import app.content3.RealmFile
import io.realm.annotations.RealmModule

/**
 * The classes of content.realm: downloaded bodies, their files and content caches.
 */
@RealmModule(library = true, classes = [RealmFile::class, RealmContentCache::class, RealmContentBody::class])
class ContentRealmModule
