/*
 * Plays text steps against the app inside Robolectric: each step is parsed by its first word and
 * acted on through views, intents, the web view client, cookies or the messaging service. settle
 * then advances the paused main looper in 50 ms slices and hands started activities to follow.
 * stack is the one shared record of live activities, bottom to top: launch adds to it, follow
 * removes from it, deliver clears it, and top always reads its last entry. find, texts and report
 * all walk windows(), the top activity's decor view followed by its dialogs. sent and reported let
 * report print only the intents added since its last call.
 */
package device

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import apiserver.ApiServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

/**
 * The device's part, for DeviceRunner and the job tests: launches the manifest's launcher activity,
 * follows each activity that the app starts and each result that it returns, plays steps (see
 * README.md) and tells what the screen shows. Runs inside a Robolectric test with a paused looper.
 */
class Device {
    /**
     * One activity in the stack: its controller, the intent that started it, and the request code,
     * which is -1 when no result is awaited.
     */
    private class Entry(val controller: ActivityController<out Activity>, val intent: Intent, val requestCode: Int)

    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<Entry>()
    /** Intents sent to other apps, in order; the report prints the new ones. */
    val sent = ArrayList<String>()
    /**
     * How many entries of sent report has already printed.
     */
    private var reported = 0
    /**
     * The EditText last filled by a type step; submit sends the search action to it and does
     * nothing before any type step.
     */
    private var lastEdit: EditText? = null

    /**
     * Null before start and once every activity has finished.
     */
    val top: Activity? get() = stack.lastOrNull()?.controller?.get()

    /**
     * Splits at the first space: word is the step name and rest its arguments; a line with no
     * space gets an empty rest.
     */
    fun step(line: String) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        // A tap whose last two parts are numbers is a touch at that point; any other tap clicks
        // the view found by id name or text, as in tap OK.
        when (word) {
            "wait" -> settle(rest.toLong())
            "tap" -> Regex("(\\S+) ([0-9.]+) ([0-9.]+)").matchEntire(rest)?.let { touch(it.groupValues) }
                    ?: click(find(rest) ?: error("nothing to tap: $rest"))
            "swipe" -> swipe(find(rest.substringBefore(' ')) ?: error("nothing to swipe: $rest"), rest.endsWith("left"))
            "type" -> {
                // type <id> <text>: the cast throws if nothing is found or the view is not an
                // EditText.
                val edit = find(rest.substringBefore(' ')) as EditText
                edit.requestFocus()
                edit.setText(rest.substringAfter(' ', ""))
                lastEdit = edit
            }
            "submit" -> lastEdit?.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            "back" -> {
                // A showing dialog takes back before the activity does.
                val dialog = ShadowDialog.getLatestDialog()
                if (dialog != null && dialog.isShowing) dialog.onBackPressed() else top?.onBackPressed()
            }
            "open" -> deliver(Intent(Intent.ACTION_VIEW, Uri.parse(rest)).addCategory(Intent.CATEGORY_BROWSABLE)
                    .addCategory(Intent.CATEGORY_DEFAULT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "web" -> web(rest)
            "cookie" -> cookies().setCookie(rest.substringBefore(' '), rest.substringAfter(' '))
            "push" -> push(rest.split(' ').filter { it.contains('=') }.associate { it.substringBefore('=') to it.substringAfter('=') })
            "unmount" -> {
                // The state is set before the broadcast, so receivers that read it see the storage
                // as unmounted.
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
                app.sendBroadcast(Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(app.getExternalFilesDir(null))))
            }
            "shot" -> shot(File(rest))
            else -> error("unknown step: $line")
        }
        // Every step ends with 200 ms of settle, so its effects have run before the next step or
        // check.
        settle(200)
    }

    /** Time passes: the main looper runs its due tasks while background threads work in real time. */
    private fun settle(ms: Long) {
        // At least one slice runs even for 0 ms; wait 1000 is 20 slices of 50 ms looper time, each
        // with 20 ms of real sleep for background threads, then a final idle.
        var left = ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
            // Following after each slice means an activity started mid-wait is created in time for
            // its own tasks to run in later slices.
            follow()
            left -= 50
        } while (left > 0)
        // idle runs the tasks already due; then the last activity changes are followed and one
        // frame is drawn.
        shadowOf(Looper.getMainLooper()).idle()
        follow()
        frame()
    }

    /** A frame, as a device draws one: the top window, when something in it asks to be drawn again (scrolls run in computeScroll). */
    private fun frame() {
        // No frame when there is no window, when its size is zero, or when nothing in it is
        // invalidated.
        val window = windows().lastOrNull()?.takeIf { it.isDirty && it.width > 0 && it.height > 0 } ?: return
        // Drawing into a throwaway bitmap runs the view tree's draw pass; the idle afterwards runs
        // whatever drawing posted.
        window.draw(Canvas(Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** `tap <id> <x> <y>`: a finger down and up at that point (fractions of the view as it lies on screen), given to its window as the screen does. */
    private fun touch(args: List<String>) {
        val view = find(args[1]) ?: error("nothing to tap: ${args[1]}")
        // x and y are taken as given: 0.9 0.5 is nine tenths across and half way down, and down
        // and up share that point.
        val point = args[2].toFloat() to args[3].toFloat()
        gesture(view, listOf(point, point))
        // A tap step therefore lets 500 ms pass in all: 300 here and 200 from step.
        settle(300)
    }

    /** `swipe <id> left|right`: a quick stroke across the middle of the view (left: the finger moves from right to left). */
    private fun swipe(view: View, left: Boolean) {
        // Left runs from 0.8 to 0.2 of the width, right from 0.2 to 0.8.
        val from = if (left) 0.8f else 0.2f
        val to = 1f - from
        // Six points 0.12 apart: for left, 0.8, 0.68, 0.56, 0.44, 0.32 and 0.2, floating rounding
        // aside, all at half height.
        gesture(view, (0..5).map { from + (to - from) * it / 5 to 0.5f })
    }

    /**
     * Down at the first point, a move through each further one (16 ms apart), up at the last: each point a fraction of the
     * view as it lies on screen (a mirrored view's left end is its right edge), given to the window.
     */
    private fun gesture(view: View, points: List<Pair<Float, Float>>) {
        // The view's visible rectangle in the root view's coordinates, which
        // root.dispatchTouchEvent expects; each point is scaled within it.
        val screen = android.graphics.Rect().also { view.getGlobalVisibleRect(it) }
        val root = view.rootView
        // All events share one down time, and each event time is 16 ms after the one before, so
        // the sixth swipe point comes at 80 ms.
        val start = android.os.SystemClock.uptimeMillis()
        // DOWN first and UP last; with two points, as in a tap, no MOVE is sent.
        points.forEachIndexed { index, (x, y) ->
            val action = when (index) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val event = MotionEvent.obtain(start, start + 16L * index, action, screen.left + x * screen.width(), screen.top + y * screen.height(), 0)
            root.dispatchTouchEvent(event)
            // obtain takes events from a pool, so each is recycled once dispatched.
            event.recycle()
        }
        // Looper time catches up with the gesture's span: 32 ms for a tap, 96 ms for a swipe.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16L * points.size))
    }

    /** Starts the activities that the app asked for and returns results to the activities that wait for them. */
    private fun follow() {
        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            // Drains every activity the app started, in order, each passed through deliver like
            // one the system starts.
            val started = shadowApp.nextStartedActivityForResult ?: break
            deliver(started.intent, started.requestCode)
        }
        // Only the top entry is checked; a finishing activity lower down stays until it comes to
        // the top.
        val finished = stack.lastOrNull()?.takeIf { it.controller.get().isFinishing } ?: return
        stack.remove(finished)
        // The activity is kept so that its result can still be read after its controller destroys
        // it.
        val activity = finished.controller.get()
        finished.controller.pause().stop().destroy()
        val caller = top
        // A result goes back only when the finished activity was started for a result (requestCode
        // >= 0) and an activity remains to receive it.
        if (caller != null && finished.requestCode >= 0) {
            val shadow = shadowOf(activity)
            shadowOf(caller).receiveResult(finished.intent, shadow.resultCode, shadow.resultIntent)
        }
        // The revealed activity restarts and resumes unless it is finishing too, in which case the
        // recursive call removes it next.
        stack.lastOrNull()?.controller?.let { if (!it.get().isFinishing) it.restart().resume() }
        // Recursion goes on until the top is not finishing or the stack is empty, and it also
        // picks up activities started during teardown.
        follow()
    }

    /** An intent as the system delivers it: to an activity of the app through the manifest, else to another app. */
    private fun deliver(intent: Intent, requestCode: Int = -1) {
        // Null means no activity of this app takes the intent.
        val info = resolve(intent)
        if (info == null) {
            // Recorded as text: the intent, its data, and its extras as key=value pairs.
            sent.add("$intent ${intent.dataString ?: ""} ${intent.extras?.keySet()?.joinToString { "$it=${intent.extras?.get(it)}" } ?: ""}")
            return
        }
        // Only the top entry can be reused, and only in single-top launch mode; otherwise a new
        // instance is pushed.
        val existing = stack.lastOrNull()?.takeIf { it.controller.get().javaClass.name == info.name }
        if (existing != null && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            existing.controller.newIntent(intent)
            return
        }
        // FLAG_ACTIVITY_CLEAR_TASK tears down the whole stack, top first, before the new activity
        // is launched.
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            stack.reversed().forEach { it.controller.pause().stop().destroy() }
            stack.clear()
        }
        // The component is set to the resolved class so that launch can load it by name.
        launch(intent.setComponent(ComponentName(app, info.name)), requestCode)
    }

    private fun resolve(intent: Intent): ActivityInfo? {
        val component = intent.component
        if (component != null) {
            // An explicit intent naming another package counts as leaving the app.
            return if (component.packageName == app.packageName) app.packageManager.getActivityInfo(component, 0) else null
        }
        // An implicit intent resolves to the first matching activity of this package; matches in
        // other packages are ignored.
        return app.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                .firstOrNull { it.activityInfo.packageName == app.packageName }?.activityInfo
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent, requestCode: Int) {
        // The caller is paused and stopped unless it is finishing; follow destroys finishing ones.
        stack.lastOrNull()?.controller?.let { if (!it.get().isFinishing) it.pause().stop() }
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup takes the activity through create, start, post-create, resume and visible.
        val controller = Robolectric.buildActivity(type, intent).setup()
        stack.add(Entry(controller, intent, requestCode))
    }

    private fun web(url: String) {
        // The first web view in the top activity's tree receives the load, and the step throws if
        // there is none.
        val webView = views(top!!.window.decorView).filterIsInstance<WebView>().first()
        val client = shadowOf(webView).webViewClient
        // As a navigation would: the client may take the URL; only if it declines is the page
        // loaded, added to history and reported as started, then finished.
        if (!client.shouldOverrideUrlLoading(webView, url)) {
            webView.loadUrl(url)
            shadowOf(webView).pushEntryToHistory(url)
            client.onPageStarted(webView, url, null)
            client.onPageFinished(webView, url)
        }
    }

    private fun push(data: Map<String, String>) {
        // The service is the first of the app's services that declares the messaging event action.
        val service = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
                .first().serviceInfo.name
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildService(Class.forName(service) as Class<android.app.Service>).create()
        val extras = Bundle()
        data.forEach { (key, value) -> extras.putString(key, value) }
        // Found by reflection on the service's class and called directly, as for a received
        // message, with the step's data as the message's extras.
        val receive = controller.get().javaClass.getMethod("onMessageReceived", com.google.firebase.messaging.RemoteMessage::class.java)
        receive.invoke(controller.get(), com.google.firebase.messaging.RemoteMessage(extras))
    }

    private fun shot(file: File) {
        val view = windows().last()
        // At least 1 by 1, because createBitmap refuses a zero side.
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        // The parent folders are made first, then the bitmap is written as a PNG at quality 100.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun dialogs(): List<Dialog> {
        // Dialogs of dialog fragments plus those Robolectric saw shown, each once, kept only while
        // showing.
        val fragments = (top as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty()
                .filterIsInstance<DialogFragment>().mapNotNull { it.dialog }
        return (fragments + ShadowDialog.getShownDialogs()).distinct().filter { it.isShowing }
    }

    /** The activity's window, then the dialogs above it. */
    private fun windows(): List<View> = listOfNotNull(top?.window?.decorView) + dialogs().mapNotNull { it.window?.decorView }

    /**
     * Depth first, each parent before its children, so the walk follows the drawing order.
     */
    private fun views(root: View): List<View> =
            if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    /**
     * A view counts as visible only if it and every ancestor are VISIBLE and none lies outside its
     * pager's current scroll range.
     */
    private fun visible(view: View): Boolean {
        var current: View? = view
        while (current != null) {
            if (current.visibility != View.VISIBLE) return false
            val pager = current.parent as? androidx.viewpager.widget.ViewPager
            // A pager shows only its current page: the others lie beside the screen.
            if (pager != null && (current.right <= pager.scrollX || current.left >= pager.scrollX + pager.width)) return false
            current = current.parent as? View
        }
        return true
    }

    /**
     * Null for a view with no id or a negative id, and for an id with no resource entry name.
     */
    private fun idName(view: View): String? =
            if (view.id == View.NO_ID || view.id < 0) null else runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull()

    /** The top-most visible view with that id name, or else with that text. */
    private fun find(key: String): View? {
        // Reversing windows puts dialogs before the screen, so a dialog's view wins over one with
        // the same name behind it; within a window, parents come before children.
        val all = windows().reversed().flatMap { views(it) }.filter { visible(it) }
        // A match on id name anywhere beats a match on text, so tap OK clicks a view by its label
        // only if no view has the id name OK.
        return all.firstOrNull { idName(it) == key } ?: all.firstOrNull { it is TextView && it.text?.toString() == key }
    }

    private fun click(view: View) {
        // A list row's item click comes first; otherwise the nearest clickable ancestor gets the
        // click, or the view itself when none is clickable.
        if (clickRow(view)) return
        var target: View? = view
        while (target != null && !target.isClickable) target = target.parent as? View
        (target ?: view).performClick()
    }

    fun report(step: String) {
        println("== $step")
        // The stack is printed bottom to top.
        println("activity: ${top?.javaClass?.name} (stack: ${stack.joinToString { it.controller.get().javaClass.simpleName }})")
        windows().forEachIndexed { index, window ->
            println(if (index == 0) "screen:" else "dialog:")
            // Only views with an id name or non-blank text are printed, and a web view also prints
            // its URL.
            views(window).filter { visible(it) }.forEach { view ->
                val id = idName(view)
                val text = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
                if (id != null || text != null) println("  ${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}${text?.let { " \"$it\"" } ?: ""}")
                if (view is WebView) println("    page: ${view.url}")
            }
        }
        // Prints only the intents sent since the last report.
        sent.drop(reported).forEach { println("to another app: $it") }
        reported = sent.size
        // Every posted notification is printed on each report, with its title and text extras.
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        notifications.forEach { println("notification: ${it.extras.getCharSequence("android.title")} / ${it.extras.getCharSequence("android.text")}") }
    }

    /** Starts the app from its launcher, on a device whose browser offers a custom-tabs service. */
    fun start(): Device {
        // The device's runtime names itself to HTTP clients (the login tab's User-Agent starts with it).
        if (System.getProperty("http.agent") == null) System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)")
        // Registers a binder for a browser's custom-tabs connection service, so the app's bind to
        // it succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                ComponentName("com.android.chrome", "org.chromium.chrome.browser.customtabs.CustomTabsConnectionService"), android.os.Binder())
        // The manifest's launcher intent, with no result awaited; the 500 ms settle lets its
        // start-up run.
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, -1)
        settle(500)
        return this
    }

    /** The visible texts of the screen and its dialogs. */
    fun texts(): List<String> = windows().flatMap { views(it) }.filter { visible(it) }
            .mapNotNull { (it as? TextView)?.text?.toString()?.takeIf { text -> text.isNotBlank() } }

    companion object {
        /** The web view's cookie store as the app holds it (its cookie manager keeps the store of the first test in this JVM). */
        private fun cookies(): CookieManager = app.error.EbookCookieManager.instance?.webViewCookies ?: CookieManager.getInstance()

        /** A new install for the next test: no login cookie, none of the app's three databases. */
        fun forget() {
            // The null callback means nothing is told when clearing ends.
            cookies().removeAllCookies(null)
            // Each database is deleted by name through a default configuration built for that
            // name.
            listOf("bookshelf.realm", "content.realm", "common.realm").forEach {
                io.realm.Realm.deleteRealm(io.realm.RealmConfiguration.Builder().name(it).build())
            }
        }

        /** Starts the web API stand-in with a data folder; the app's server setting points at it. */
        fun startServer(server: ApiServer, data: File = File(System.getProperty("data") ?: "${System.getProperty("user.dir")}/../stubs/apiserver/data")) {
            // The URL that start returns is saved as server_url, which the tests build their
            // expected addresses from.
            System.setProperty("server_url", server.start(data, 0))
        }
    }

    /** A tap on a row of a list (an AdapterView) that nothing inside the row takes is the list's item click, as on a device. */
    private fun clickRow(view: View): Boolean {
        // Climbs from the tapped view while nothing clickable has been met; reaching an
        // AdapterView parent turns the tap into its item click at the row's position.
        var row = view
        while (!row.isClickable) {
            val parent = row.parent as? View ?: return false
            if (parent is android.widget.AdapterView<*>) {
                val position = parent.getPositionForView(row)
                return parent.performItemClick(row, position, parent.getItemIdAtPosition(position))
            }
            row = parent
        }
        // A clickable view on the way up, or reaching the root with no AdapterView, leaves the tap
        // to click.
        return false
    }
}
