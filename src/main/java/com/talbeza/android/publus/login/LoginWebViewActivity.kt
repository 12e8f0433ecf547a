/*
 * Sends the user to a login page in Custom Tabs unless the "login" cookie is already "true", in
 * which case it opens the bookshelf and finishes. The check runs in onCreate, in onNewIntent, and
 * in onResumeFragments once a tab has been launched. launchCustomTab reads the app's version code
 * and binds to the Custom Tabs service. When the service connects, CustomTabsConnection adds
 * headers, warms up the browser, appends a string resource to the URL, sets the pending flag and
 * launches the tab. onDestroy unbinds that connection.
 */
package com.talbeza.android.publus.login

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Browser
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.publus.common.AppURLs.CustomTabs
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import jp.omni7.sevennet_br.R
import app.error.EbookCookieManager
import app.error.SessionInitializer

class LoginWebViewActivity : GenericPublusApplicationActivity() {

    /**
     * Set to true only by CustomTabsConnection just before the tab opens; after that, each
     * onResumeFragments checks the cookie again.
     */
    private var pendingLoginRedirect = false

    init {
        CustomTabsIntent.Builder()
    }

    enum class RequestCode constructor(val rawValue : Int) {
        BOOKSHELF(2)
    }


    /**
     * A new intent, such as a return from the login tab, reruns the cookie check: it opens the
     * bookshelf or relaunches the login tab.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (hasLoginCookie()) {
            val bookshelf = Intent(this, BookshelvesActivity::class.java)
            startActivityForResult(bookshelf, RequestCode.BOOKSHELF.rawValue)
            finish()
        } else {
            val url = CustomTabs.LOGIN.getURL(this).toString()
            launchCustomTab(this, url)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (hasLoginCookie()) {
            val bookshelf = Intent(this, BookshelvesActivity::class.java)
            startActivityForResult(bookshelf, RequestCode.BOOKSHELF.rawValue)
            finish()
        } else {
            val baseUrl = CustomTabs.LOGIN.getURL(this).toString()
            launchCustomTab(this, baseUrl)
        }

    }

    /**
     * Unbinds the service connection if one was made, then clears it so it cannot be unbound
     * twice.
     */
    override fun onDestroy() {
        super.onDestroy()

        customTabsConnection?.let {unbindService(it)}
        customTabsConnection = null
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Once a tab has been launched, coming back to this screen either opens the bookshelf or shows
     * the login tab again.
     */
    override fun onResumeFragments() {
        super.onResumeFragments()
        if (pendingLoginRedirect) {
            if (hasLoginCookie()) {
                val intent = Intent(this, BookshelvesActivity::class.java)
                startActivityForResult(intent, RequestCode.BOOKSHELF.rawValue)
                finish()
            } else {
                val baseUrl = CustomTabs.LOGIN.getURL(this).toString()
                launchCustomTab(this, baseUrl)
            }
        }
    }

    /**
     * Ouvre l'URL de connexion dans Custom Tabs.
     */
    private var customTabsConnection: CustomTabsConnection? = null
    /**
     * The connection keeps the user agent, version code and URL, because the tab is built only
     * after the service binds.
     */
    private fun launchCustomTab(context: Context, baseUrl: String) {
 // L'agent utilisateur et le code de version sont transmis à la connexion Custom Tabs.
        val builder = CustomTabsIntent.Builder()
        val packageInfo: PackageInfo
        val pm = packageManager
        val userAgent = System.getProperty("http.agent")
        // Stays 0 if the package lookup fails.
        var versionCode = 0
        try {
            packageInfo = pm.getPackageInfo(this.packageName, 0)
            // From API 28 the long version code is narrowed to Int; older versions use the
            // deprecated int field.
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        customTabsConnection = CustomTabsConnection(userAgent, versionCode, this, baseUrl, context)

        // The tab opens only after CustomTabsConnection receives the connected callback for this
        // binding.
        CustomTabsClient.bindCustomTabsService(context, "com.android.chrome", customTabsConnection as CustomTabsConnection )
    }

    override fun onBackPressed() {
        /*No OP*/
    }

    private class CustomTabsConnection(private val userAgent: String?, private val versionCode: Int, private val activity: LoginWebViewActivity, private val baseUrl: String, private val context: Context) : CustomTabsServiceConnection() {
        override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
            val customTabsBuilder = CustomTabsIntent.Builder()
            val builder = customTabsBuilder.build()
            val headers = Bundle()
            // The value joins the user agent, the literal text and the version code with no
            // separators; version 12 gives the agent followed by "ExampleApp12".
            headers.putString("User-Agent", "$userAgent${"ExampleApp"}$versionCode")
            // Browser.EXTRA_HEADERS asks the browser to send these headers with the first request.
            builder.intent.putExtra(Browser.EXTRA_HEADERS, headers)


            // Préchauffe le navigateur.
            client.warmup(0)

 // ajouter un suffixe à baseUrl
            val parameter = activity.getString(R.string.login_url_parameter)
            // The resource string is appended directly to the base URL, so it must carry its own
            // separator.
            val uri = Uri.parse(baseUrl + parameter)

            // Set before launching, so the activity's next onResumeFragments rechecks the cookie.
            activity.pendingLoginRedirect = true
            builder.launchUrl(context, uri)
        }
        override fun onServiceDisconnected(name: ComponentName) {
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
    }

    companion object {
        /**
         * Same test as LauncherAppLinksActivity.hasLoginCookie: true only when the "login" cookie
         * for the web view base URL equals "true".
         */
        private fun hasLoginCookie(): Boolean {
            val urlParser = SessionInitializer.getWebViewUrlParser()
            val uri = urlParser.baseUrl.toURI()
            val cookieManager = EbookCookieManager.getInstance()
            val cookies = cookieManager.parseCookies(uri)
            return cookies["login"] == "true"
        }
    }
}
