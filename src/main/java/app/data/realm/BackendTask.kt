/*
 * Implements several unrelated callback interfaces in one class, where the constructor's target
 * and kind decide what each callback casts its target to and does. The apply path either posts a
 * gzip-compressed JSON request over HttpURLConnection and turns the outcome into a
 * TransportBackend.Response, or groups metadata rows from a cursor into a map keyed by event id.
 * Other callbacks count down a latch, reject a promise, clear content records in a Realm
 * transaction, show an account-deletion confirmation dialog, or pass a provider to a registry
 * under its lock. A caller must pass a target of the type the invoked callback expects, or the
 * cast fails.
 */
package app.data.realm

import android.app.AlertDialog
import android.database.Cursor
import android.util.Log
import androidx.preference.Preference
import backend.TransportBackend
import com.talbeza.android.publus.setting.SettingFragment
import common.LogUtil
import component.ProviderRegistry
import app.content3.RealmContentBody
import app.content3.RealmContentCache
import app.setting.listener.LogoutClickListener
import encoding.EncodingError
import eventstore.EventStore
import io.realm.Realm
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.HashSet
import java.util.concurrent.CountDownLatch
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import jp.omni7.sevennet_br.R
import promise.Promise
import provider.PlaceholderHandler
import provider.Provider
import provider.ProviderHandler
import response.ResponseParser
import app.error.ErrorResult
import tasks.PendingTask
import tasks.TaskHandler

class BackendTask : Realm.a_2.a_3, ProviderHandler, Realm.a_2, Preference.OnPreferenceClickListener, EventStore.Transform, TaskHandler {
    override fun onTask(task: PendingTask): Any? {
        // The target must be a CountDownLatch; each call lowers its count by one, and a thread
        // waiting on the latch is released once the count reaches zero.
        val latch = target as CountDownLatch
        latch.countDown()
        return null
    }

    override fun apply(o: Any?): Any? {
        // Kind 2 sends an HTTP request; every other kind, such as the 3 that EventRecordTask
        // passes, reads metadata rows from a cursor instead.
        when (kind) {
            2 -> {
                val backend = target as TransportBackend
                val request = o as TransportBackend.Request
                LogUtil.debug("CctTransportBackend", "Making request to: %s", request.url)
                val connection = request.url.openConnection() as HttpURLConnection
                // 30000 ms is a 30-second connect timeout, while the read timeout is taken from
                // the backend.
                connection.connectTimeout = 30000
                connection.readTimeout = backend.readTimeout
                connection.doOutput = true
                // Redirects are not followed automatically, so a 3xx status reaches the redirect
                // branch below instead of being chased by the connection.
                connection.instanceFollowRedirects = false
                connection.requestMethod = "POST"
                connection.setRequestProperty("User-Agent", String.format("datatransport/%s android/", "3.0.0"))
                // The body is gzip-compressed below, so this header must stay in step with that
                // encoding.
                connection.setRequestProperty("Content-Encoding", "gzip")
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept-Encoding", "gzip")
                val apiKey = request.apiKey
                // The API key header is sent only when the request carries a key.
                if (apiKey != null) {
                    connection.setRequestProperty("X-Goog-Api-Key", apiKey)
                }
                try {
                    // use closes the gzip stream before the connection stream, which writes the
                    // gzip trailer; the response code is read only after the body is complete.
                    connection.outputStream.use { outputStream ->
                        GZIPOutputStream(outputStream).use { stream ->
                            backend.encoder.encode(request.body, BufferedWriter(OutputStreamWriter(stream)))
                        }
                    }
                } catch (e: ConnectException) {
                    // ConnectException and UnknownHostException both extend IOException, so these
                    // clauses must stay before the IOException clause, or these network failures
                    // would be reported as 400 instead of 500.
                    Log.e(LogUtil.tag("CctTransportBackend"), "Couldn't open connection, returning with 500", e)
                    return TransportBackend.Response(500, null, 0L)
                } catch (e: UnknownHostException) {
                    Log.e(LogUtil.tag("CctTransportBackend"), "Couldn't open connection, returning with 500", e)
                    return TransportBackend.Response(500, null, 0L)
                } catch (e: EncodingError) {
                    Log.e(LogUtil.tag("CctTransportBackend"), "Couldn't encode request, returning with 400", e)
                    return TransportBackend.Response(400, null, 0L)
                } catch (e: IOException) {
                    Log.e(LogUtil.tag("CctTransportBackend"), "Couldn't encode request, returning with 400", e)
                    return TransportBackend.Response(400, null, 0L)
                }
                val responseCode = connection.responseCode
                LogUtil.tag("CctTransportBackend")
                connection.getHeaderField("Content-Type")
                LogUtil.tag("CctTransportBackend")
                connection.getHeaderField("Content-Encoding")
                LogUtil.tag("CctTransportBackend")
                // redirects hand the new location back to the caller
                if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
                    val location = connection.getHeaderField("Location")
                    // For example a 302 carrying a Location header returns status 302, the parsed
                    // URL and a wait of 0, and the caller decides whether to retry there.
                    return TransportBackend.Response(responseCode, URL(location), 0L)
                }
                if (responseCode != 200) {
                    // Any other non-200 status, such as 404 or 503, is returned with no redirect
                    // URL and a zero wait.
                    return TransportBackend.Response(responseCode, null, 0L)
                }
                return connection.inputStream.use { inputStream ->
                    val stream = if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                        GZIPInputStream(inputStream)
                    } else {
                        inputStream
                    }
                    stream.use {
                        // Only the wait time in milliseconds is taken from the parsed body and
                        // returned with the 200 status.
                        val waitMillis = ResponseParser.parse(BufferedReader(InputStreamReader(it))).waitMillis
                        TransportBackend.Response(responseCode, null, waitMillis)
                    }
                }
            }
            else -> {
                // The caller's map is filled in place and the method returns null, so results are
                // read from the map afterwards.
                val metadataByEvent = target as MutableMap<Long, MutableSet<EventStore.Metadata>>
                val cursor = o as Cursor
                while (cursor.moveToNext()) {
                    // Columns 0, 1 and 2 must match the query's column order of event id, name and
                    // value.
                    val eventId = cursor.getLong(0)
                    var set = metadataByEvent[eventId]
                    // The first row for an event id creates its set; later rows for the same id
                    // add to that set.
                    if (set == null) {
                        set = HashSet()
                        metadataByEvent[eventId] = set
                    }
                    set.add(EventStore.Metadata(cursor.getString(1), cursor.getString(2)))
                }
                return null
            }
        }
    }

    override fun onError(e: Throwable) {
        when (kind) {
            0 -> {
                val deferred = target as Promise<Any?, Any?, Any?>
                deferred.reject(ErrorResult(e))
            }
            else -> {
                val deferred = target as Promise<Any?, Any?, Any?>
                deferred.reject(ErrorResult(e))
            }
        }
    }

    override fun d(realm: Realm) {
        // The target is a list of numeric content ids; toLong lets Int and Long ids be handled
        // alike.
        val contentIds = target as List<*>
        for (number in contentIds as Iterable<Number>) {
            val longValue = number.toLong()

            val query = realm.where(RealmContentBody::class.java)
            // Each id is paired with the contentId field, for content bodies here and for cache
            // records below.
            query.d(longValue, "contentId")
            val results = query.f()
            // Each matching body's files list is cleared with deleteAll before the body results
            // are passed on.
            for (body in results) {
                (body as RealmContentBody).files.deleteAll()
            }
            results.a()

            val query1 = realm.where(RealmContentCache::class.java)
            query1.d(longValue, "contentId")
            query1.f().a()
        }
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        val fragment = target as SettingFragment
        // Title and message come from string resources, so the dialog follows the app's locale.
        val title = fragment.getString(R.string.pref_delete_account)
        val message = fragment.getString(R.string.dialog_msg_confirm_delete_account)
        // The positive button hands the fragment to LogoutClickListener; the negative button has
        // no listener, so tapping it only dismisses the dialog.
        AlertDialog.Builder(fragment.activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK", LogoutClickListener(fragment))
            .setNegativeButton("キャンセル", null)
            .show()
        // Returning true tells the preference framework that the click was handled.
        return true
    }

    override fun handle(provider: Provider) {
        val registry = target as ProviderRegistry
        // Locking the registry keeps the handler check and the pending-list update together with
        // respect to other code that locks the same registry.
        synchronized(registry) {
            // providers arriving before the real handler is set are kept for later
            if (registry.handler is PlaceholderHandler) {
                registry.pending.add(provider)
            }
            registry.handler.handle(provider)
        }
    }

    val kind: Int
    val target: Any?

    constructor(target: Any?, kind: Int) {
        // kind selects the branch in apply and onError; the other callbacks ignore it.
        this.kind = kind
        this.target = target
    }
}
