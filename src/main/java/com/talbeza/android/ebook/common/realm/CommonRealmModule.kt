/*
 * Declares a Realm library module holding only the ResourceUpdateRequest and RealmDRM model
 * classes.
 */
package com.talbeza.android.ebook.common.realm

import io.realm.annotations.RealmModule
import app.velririo.RealmDRM
import app.velririo.ResourceUpdateRequest

@RealmModule(library = true, classes = [ResourceUpdateRequest::class, RealmDRM::class])
class CommonRealmModule
