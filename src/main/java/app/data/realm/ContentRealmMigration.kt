/*
 * Brings the stored schema from oldVersion up to version 4 one step at a time. Each block matches
 * the current local version, changes the schema, then increments the version, so a single call
 * runs every later block in order: starting from 0, the blocks for 0, 1, 2 and 3 all run.
 */
package app.data.realm

import io.realm.n_2
import io.realm.t0_2
import io.realm.x_2

class ContentRealmMigration : t0_2 {
	override fun a(realm: n_2, oldVersion: Long, newVersion : Long) {
		var version = oldVersion
		val schema = realm.k

		// Version 0 changes nothing and only advances to 1.
		if (version == 0L) {
			version++
		}
		if(version == 1L){
			//cheerTimesフィールドを追加
			val recordSchema = schema.f("RealmContent")
					?: throw IllegalStateException(String.format("Old schema missing RealmContent object v%d in version ", version))
			recordSchema.a("cheerTimes", Int::class.java)
			version++
		}
		if(version == 2L){
			//RealmThumbnailのurlフィールドを変更
			val thumbnail = schema.f("RealmThumbnail")
			// The version still advances when RealmThumbnail or its url field is absent, or when
			// the i("url") check is already true.
			if(thumbnail != null){
				if(thumbnail.h("url")){
					if(!thumbnail.i("url")){
						thumbnail.j()
						thumbnail.k("url", true)
						thumbnail.b("url")
						thumbnail.c("url")
					}
				}
			}
			version++
		}
		if(version == 3L){
			//clippable, scrollDirectionフィールドを追加
			val recordSchema = schema.f("RealmContent")
					?: throw IllegalStateException(String.format("Old schema missing RealmContent object v%d in version ", version))
			recordSchema.a("clippable", Boolean::class.java)
			val mutableSchema = recordSchema as x_2
			mutableSchema.k("clippable", false)
			recordSchema.a("scrollDirection", Int::class.java)
			mutableSchema.k("scrollDirection", false)
			version++
		}

		// No step goes past 4, so with oldVersion 1 and newVersion 5 the counter ends at 4 and
		// this throws; with newVersion 4 the method returns normally.
		if(version < newVersion){
			throw IllegalStateException(String.format("Migration missing from v%d to v%d", version, newVersion))
		}
	}

	override fun equals(other: Any?): Boolean {
		return other is ContentRealmMigration
	}

	override fun hashCode(): Int {
		return super.hashCode()
	}
}
