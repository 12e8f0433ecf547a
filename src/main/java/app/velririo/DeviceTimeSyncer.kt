/*
 * Keeps a single RealmDRM row for DRM time data. The get method opens a Realm, makes sure the row
 * exists and runs a function on it. setServerTime passes in a TimeSyncTransaction, which writes
 * the given time through a synchronous DrmTimeWriteTransaction.
 */
package app.velririo

import androidx.annotation.VisibleForTesting
import io.realm.Realm
import io.realm.RealmConfiguration
import app.error.ErrorResult
import app.error.Clock
import drm.DrmRepository
import java.util.Date

@VisibleForTesting
internal class DeviceTimeSyncer(private val realmConfiguration: RealmConfiguration,
    val deviceTime: Clock) : DrmRepository {

  // Opens the realm, creates the RealmDRM row if missing and runs function with it
  @Throws(ErrorResult::class)
  operator fun <T> get(function: (realm: Realm, realmDRM: RealmDRM) -> T): T {
    // Any failure is rethrown wrapped in ErrorResult, whether it comes from opening the Realm,
    // creating the row or running function.
    try {
      // use closes the Realm once function returns, so function should return plain values, such
      // as the Date? from DrmCountFunction, and not live Realm objects.
      Realm.getInstance(realmConfiguration).use { realm ->
        var drmTimeObject = realm.where(RealmDRM::class.java).findFirst()

        // On an empty database the first call creates the row here, so function never receives
        // null.
        if (drmTimeObject == null) {
          drmTimeObject = RealmDRM()
          realm.beginTransaction()
          realm.b0(drmTimeObject)
          realm.commitTransaction()
        }

        return function(realm, drmTimeObject)
      }
    } catch (e: Throwable) {
      throw ErrorResult(e)
    }
  }

  override fun setServerTime(time: Date) {
    get(TimeSyncTransaction(time, this))
  }

  class TimeSyncTransaction(
      private val date: Date, private val owner: DeviceTimeSyncer) : (Realm, RealmDRM) -> Unit {

    override fun invoke(realm: Realm, realmDRM: RealmDRM) {
      realm.executeTransaction(
          DrmTimeWriteTransaction(realmDRM, date, owner))
    }
  }
}
