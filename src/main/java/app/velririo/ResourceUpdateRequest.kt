/*
 * Realm model for one queued resource update, keyed by uuid, with a time and a type string such as
 * "Content".
 */
package app.velririo

import androidx.annotation.VisibleForTesting
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

@VisibleForTesting
open class ResourceUpdateRequest(private var time: Long = 0,
    @PrimaryKey
    private var uuid: String = UUID.randomUUID().toString(),
    private var type: String = "") : RealmObject() {
  open fun getType(): String {
    return type
  }

  open fun getTime(): Long {
    return time
  }

  open fun getUuid(): String {
    return uuid
  }

  open fun setTime(time: Long) {
    this.time = time
  }

  open fun setType(type: String) {
    this.type = type
  }

  open fun setUuid(uuid: String) {
    this.uuid = uuid
  }

  /**
   * These accessors return the fields under other names: realmGet$number returns time and
   * realmGet$text returns type.
   */
  fun `realmGet$uuid`(): String = uuid

  fun `realmGet$number`(): Long = time

  fun `realmGet$text`(): String = type
}
