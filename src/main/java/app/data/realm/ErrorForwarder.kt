/*
 * Handles a failure value by mode: 0 rethrows it as an ErrorResult, and any other mode casts it to
 * ApiResult and logs its cause as a warning.
 */
package app.data.realm

import deferred.FailureCallback
import app.log.LogUtils
import app.error.ApiResult
import app.error.ErrorResult

class ErrorForwarder(val mode: Int) : FailureCallback {

	override fun onFailure(o: Any?) {
		when (mode) {
			0 -> throw (o as ErrorResult)
			else -> {
				val e = o as ApiResult
				LogUtils.logWarn("something wrong: ${e.cause}")
			}
		}
	}
}
