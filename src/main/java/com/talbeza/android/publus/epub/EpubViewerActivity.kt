/*
 * Opens a purchased or sample e-book in a BookPageView and keeps the toolbar, the table of
 * contents, bookmark and settings panels, reading progress and the activity result in step with
 * it. onCreate reads the intent extras, configures the viewer and creates the content loader and
 * the expiry validator. onResume then picks a path: open locally stored content, fetch the content
 * body through a license repository, delete blocked full content and reopen it as a sample, or
 * open a sample directly. loadContent may download fonts before it runs a ContentFetchAction, and
 * openContentBody takes a ContentBody, chooses an encrypted content source by file format, and
 * either starts a MarsView engine at the saved position or lays out an image book's pages.
 * contentBody, contentSource, containerLoader and viewer are shared by these steps, and onPause
 * writes back the page count cache and queues reading progress.
 */
package com.talbeza.android.publus.epub

import access.Availability
import app.rental.expiry.RentalContentExpirationValidator as RentalExpirationValidator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import app.storage.FontManager
import app.error.ApiAuthResult
import app.error.ApiResult
import app.error.ApiUnexpectedErrorResult
import app.content.model.ContentBody
import app.epub.toc.Bookmark2
import app.epub.toc.TocPanel
import util.Enums
import app.epubcfi.EpubCfiUtils
import com.talbeza.android.ebook.bookshelf.ReadingProgressStatus
import com.talbeza.android.ebook.bookshelf.availability.ContentAvailabilityResult
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.common.api.ApiConfigurationCommon
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import com.talbeza.android.publus.epub.PageIndexComposable.Companion.NavigationBarMode
import com.talbeza.android.publus.login.LoginWebViewActivity
import com.talbeza.bookreader.BookPageView
import com.talbeza.bookreader.ContentDecrypter
import app.bookshelf.BookshelfFactory
import app.content2.DownloaderListener
import app.content2.ContentListener
import app.content2.ContentDownloader as ContainerLoader
import app.content2.ContentSource
import app.content2.ContentKeyDecrypter
import app.content2.BufferedEncryptedContentSource
import app.content2.PriorityBoostRetry
import app.content2.EncryptedContentSource
import app.content2.ContentFileLookup
import app.content2.PriorityBoostRequest
import app.download.LicenseFetcher
import io.realm.Realm
import io.realm.RealmAsyncTask
import jp.welvimex.android.mars.core.FontInfo
import jp.welvimex.android.mars.core.MarsInitParams
import jp.welvimex.android.mars.core.MarsView
import jp.welvimex.android.mars.core.PageCacheEntry
import jp.omni7.sevennet_br.R
import spread.PageProgression
import ui.handlers.ActivityResultCallback
import app.content.Content
import org.json.JSONException
import org.json.JSONObject
import pagerender.LoadPageTask as PageLoadTask
import queue.FlushTask
import app.bookreader.PageLinkUtils
import reader.MarkerEntry
import app.bookreader.PageCacheParser
import app.bookreader.ViewerException
import app.bookreader.ViewConfig
import app.settings.EpubViewerPrefsSettings
import app.settings.TutorialPrefs
import epub.nav.BookSource
import epub.nav.ProgressionDirection
import epub.nav.EpubBook
import app.lifecycle.ActivityHost
import app.content.store.ContentDirectory
import app.content.store.ContentStorage
import app.content.store.DownloadProgress
import app.color.ColorValue
import epub.nav.NavLink2
import app.ui.util.ActivityUtils
import app.bookshelf.series.AppFiles
import app.epub.viewer.BookmarkAdapter
import viewer.LinkListener
import app.epub.viewer.ToolBarController
import app.epub.viewer.SettingsButtonListener as NavigationClickListener
import app.epub.viewer.ContentFetchAction
import viewer.PageDrawHandler
import app.epub.viewer.ErrorConsumer
import app.epub.viewer.SettingsFragmentHost
import viewer.StartupTimerTask
import app.epub.viewer.TableOfContentsAdapter
import app.epub.viewer.TableOfContentsPresenter
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.util.ArrayList
import java.util.Date
import java.util.Timer
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Besides the three settings-panel callbacks, the activity is the ContentListener for the content
 * source and the DownloaderListener for containerLoader; openContentBody registers it with both,
 * so onFailure and onPriorityRaised only arrive after a book has started opening.
 */
class EpubViewerActivity : GenericPublusApplicationActivity(), SettingsFragmentHost.OnStyleChangedListener,
    SettingsFragmentHost.OnFontFaceChangedListener, SettingsFragmentHost.OnFontSizeChangedListener, ContentListener,
    DownloaderListener {

    /**
     * Each constant's name is the Bundle key written in onSaveInstanceState and read back in
     * onRestoreInstanceState, so renaming a constant silently drops any state saved under the old
     * name.
     */
    enum class SavedInstanceStateKey {
        CONTENT_ID,
        /** ショーケースのステップ */
        SHOWCASE_STEP,
        OPENED_POSITION_FOR_SAMPLE,
        REQUEST_QUEUE_ITEM_UUID,
        IS_RENTAL_CONTENT_EXPIRATION_CHECKED,
        IS_EXPIRED_CONTENT,
        IS_NEW_CONTENT_ADDED,
        IS_SYNC_CONTENT_DESCRIPTION_REQUIRED
    }

    /**
     * Keys of the result Intent that finish() builds, plus IS_FORCED_LOGOUT, which only the
     * forced-logout branch of onPositiveClick sets; the caller reads them by constant name.
     */
    enum class ResultBundleKey {
        CONTENT_ID,
        CONTENT_TYPE,
        IS_FORCED_LOGOUT,
        SAVE_LOCATION_FAILOVER,
        IS_NEW_CONTENT_ADDED,
        /** 立ち読みの本を閉じたときにのみ渡される */
        SAMPLE_CONTENT_ID
    }

    /**
     * Dialog tags; onPositiveClick and onNegativeClick compare the tag string against these names
     * to decide what a button press does.
     */
    enum class FragmentTag {
        OPEN_BOOK_FAILED,
        END_GUIDE_OPERATIONS,
        OPEN_ANOTHER_BOOK_FAILED,
        SETTINGS,
        MINI_STORE_WEB_VIEW,
        ERROR_DIALOG
    }

    enum class EndGuideDialogExtraKey {
        CONTENT_ID_TO_BUY,
        NEXT_CONTENT_ID,
        PREV_CONTENT_ID,
        OPERATIONS_SIZE
    }

    companion object {
        private val TAG: String = EpubViewerActivity::class.java.name

        /**
         * CONTENT_TYPE is stored as the raw value, and onCreate turns anything other than FULL's
         * raw value into SAMPLE. A null contentFormat is sent as REFLOWABLE. The title extra is
         * left out when null, so onCreate falls back to the title_epub_viewer string.
         */
        fun newIntent(context: Context,
              contentId: Long,
              contentType: ContentType,
              contentFormat: ContentFormat?,
              title: String?,
              isSyncContentDescriptionRequired: Boolean): Intent {
            val intent = Intent(context, EpubViewerActivity::class.java)
            intent.putExtra(ExtraKey.CONTENT_ID.name, contentId)
            intent.putExtra(ExtraKey.CONTENT_TYPE.name, contentType.rawValue)
            if (title != null) {
                intent.putExtra(ExtraKey.CONTENT_TITLE.name, title)
            }
            intent.putExtra(ExtraKey.CONTENT_FORMAT.name, (contentFormat ?: ContentFormat.REFLOWABLE).rawValue)
            intent.putExtra(ExtraKey.IS_SYNC_CONTENT_DESCRIPTION_REQUIRED.name, isSyncContentDescriptionRequired)
            return intent
        }

        /**
         * Omits IS_SYNC_CONTENT_DESCRIPTION_REQUIRED, so onCreate reads false for it and onResume
         * tries the local repository first.
         */
        fun newSampleIntent(context: Context, contentId: Long, title: String?,
                                        contentFormat: ContentFormat): Intent {
            val intent = Intent(context, EpubViewerActivity::class.java)
            intent.putExtra(ExtraKey.CONTENT_ID.name, contentId)
            intent.putExtra(ExtraKey.CONTENT_TYPE.name, ContentType.SAMPLE.rawValue)
            if (title != null) {
                intent.putExtra(ExtraKey.CONTENT_TITLE.name, title)
            }
            intent.putExtra(ExtraKey.CONTENT_FORMAT.name, contentFormat.rawValue)
            return intent
        }

        /**
         * リンクを開く。絶対URLは外部に渡し、それ以外はビューア内で移動する
         * @return uriがnullでなければtrue
         */
        fun openLink(activity: EpubViewerActivity, url: Uri?): Boolean {
            // A null Uri returns false, so tocListener leaves the panel open when a manifest item
            // has no href.
            if (url == null) {
                return false
            } else if (url.isAbsolute) {
                // When no app can take the absolute URL, the exception is swallowed and the method
                // still returns true, so callers close their panel as if the link had opened.
                try {
                    ActivityUtils.openInBrowser(activity, url)
                } catch (e: ActivityNotFoundException) {
                    // 開けるアプリがない場合は何もしない
                }
            } else {
                // Relative links, such as in-book hrefs from the table of contents, are resolved
                // by the viewer itself with the shared linkListener.
                activity.viewer.navigateTo(url, activity.linkListener)
            }
            return true
        }

        /**
         * Intent extra keys, also used by onCreate; WAS_NEW_CONTENT_ADDED is read only when
         * present and is not set by either factory method here.
         */
        enum class ExtraKey {
            CONTENT_ID,
            CONTENT_TYPE,
            CONTENT_TITLE,
            CONTENT_FORMAT,
            WAS_NEW_CONTENT_ADDED,
            IS_SYNC_CONTENT_DESCRIPTION_REQUIRED
        }
    }

    /**
     * The record being shown; updateContent sets it. openContentBody dereferences it with !!, so
     * updateContent must run before a book is opened, and its lastOpenedPosition becomes the start
     * location.
     */
    var contentBody: Content? = null

    /**
     * Assigned in onCreate only for a non-negative contentId, and later in updateContent; onResume
     * returns early for a negative id before openSample could read it.
     */
    lateinit var contentTitle: String

    /**
     * Read by finish, markAsReading, enqueueReadingProgress, onFailure and the forced-logout
     * branch; a null value counts as neither FULL nor SAMPLE in those comparisons.
     */
    var contentItem: ContentBody? = null

    /**
     * 本の表示に用いる
     */
    lateinit var viewer: BookPageView

    /** viewer上に表示中のコンテンツ */
    var contentSource: BookSource? = null

    /**
     * -1 marks a missing or invalid id: onCreate then shows the invalid-content dialog, and
     * onResume does nothing.
     */
    var contentId: Long = -1L

    /**
     * Overwritten in onCreate from the intent; any raw value other than FULL's becomes SAMPLE, and
     * a missing extra also defaults to SAMPLE.
     */
    var contentType: ContentType = ContentType.FULL

    /**
     * 表示中の本のフォーマット
     */
    var contentFormat: ContentFormat = ContentFormat.defaultFormat

    val activity: EpubViewerActivity = this

    /**
     * Indexed by the adapter position in bookmarkListener; each entry's position string is parsed
     * as a Uri and handed to the viewer.
     */
    var bookmarkList: ArrayList<Bookmark2> = ArrayList()

    var keepScale: Int? = 0

    /**
     * ビューアでの最大スケール
     */
    val maxClampedScale = 12f

    /**
     * 本を開くまでに表示するプログレスバー
     */
    val progressBar: View by lazy { findViewById<View>(R.id.epub_viewer_progress) }

    /**
     * Used in onCreate and onResume to look up the stored Content by id, and in markAsReading to
     * save status changes.
     */
    val contentRepository by lazy { BookshelfFactory.createRealmContentRepository(this) }

    /**
     * loadContent asks it whether the fonts are already present and, for reflowable books without
     * them, downloads them before opening.
     */
    val assetDownloader: FontManager by lazy {
        FontManager(this, ApiConfigurationCommon.instance)
    }

    /**
     * 設定情報にアクセスする.
     */
    val settingsRepository: EpubViewerPrefsSettings by lazy { EpubViewerPrefsSettings(this) }

    /**
     * 下部ナビゲーションを表示/非表示、初期化する.
     */
    val navigationBar: ToolBarController by lazy {
        // The lazy block runs once, on first access (the navigation bar setup in onCreate), and
        // that is when the visibility, seek and toolbar click listeners get attached.
        ToolBarController(this).apply {
            visibilityListener = PageCountListener(this@EpubViewerActivity)
            progressListener = PageSeekListener(this@EpubViewerActivity)
            val listener = NavigationClickListener(this, this@EpubViewerActivity)
            (lazyToolBarHost.value as View).setOnClickListener(listener)
        }
    }

    /**
     * 本の目次パネルを取り扱う.
     */
    val tocPanel: TableOfContentsPresenter by lazy { TableOfContentsPresenter(this) }

    /**
     * ブックマーク目次パネル
     */
    val bookmarkPanel: TocPanel by lazy { TocPanel(this, contentId) }

    /**
     * Receives contentFormat at first access, so it must not be touched before onCreate has read
     * the format from the intent.
     */
    val settingsPanel: SettingsFragmentHost by lazy { SettingsFragmentHost(this, settingsRepository, contentFormat) }

    /**
     * Lifecycle forwarding list: onRestoreInstanceState calls onCreate, onSaveInstanceState saves,
     * and onPause calls onDestroy on each of them. Reading the list forces all three lazy panels
     * to be created.
     */
    val observers: List<ActivityHost> by lazy { listOf(navigationBar, tocPanel, settingsPanel) }

    val showcaseStore: TutorialPrefs by lazy { TutorialPrefs(this) }

    /**
     * onPause flushes the request queue only while this is true and the content is loaded.
     */
    val isLoadPending = AtomicBoolean(false)

    /**
     * ビューアに表示しているコンテンツが新規追加されたものか
     */
    var isNewContent: Boolean = false

    var sampleEntry: ProgressionDirection? = null
    /** ショーケースのステップ */
    var showcaseStep: EpubViewerShowcaseView.Step? = EpubViewerShowcaseView.Step.First
    /**
     * Defaults to an empty list until set elsewhere.
     */
    var tocPanelShown: List<NavLink2> = emptyList()
    /**
     * Random per instance but carried across recreation through saved state, so every
     * reading-progress entry that enqueueReadingProgress queues for this screen uses the same id.
     */
    var requestUuid: String = UUID.randomUUID().toString()
    /** ショーケースビュー */
    var showcaseView: EpubViewerShowcaseView? = null
    /**
     * Defaults to an empty list.
     */
    var showcaseTargets: List<com.github.amlcurran.showcaseview.targets.Target> = emptyList()
    /**
     * Set in onResume when the content body has to be fetched, and cancelled in finish so that a
     * pending fetch does not deliver to a closed screen.
     */
    var fetchTask: LicenseFetcher? = null
    /** onRestart()を経由したかどうか */
    var restarted: Boolean = false
    /**
     * 立ち読み時に開いているページの位置情報
     */
    var openedPositionForSample: String? = null

    /**
     * 閲覧可否判定用オブジェクト
     */
    internal lateinit var rentalContentExpirationValidator: RentalExpirationValidator
    /**
     * 閲覧期限チェックを実施済かを管理するフラグ
     */
    var isRentalContentExpirationChecked: Boolean = false
    /**
     * 閲覧期限が切れている場合の制御を行うフラグ
     */
    var isExpiredContent: Boolean = false

    /**
     * Created in onCreate with a Realm-backed cache store; openContentBody sets its listener and
     * contentBody, and onPause reads that contentBody to decide whether to save the page count
     * cache.
     */
    lateinit var containerLoader: ContainerLoader

    /**
     * 本ファイル上にあるリンクへの対処用
     */
    val linkListener = LinkListener()

    /**
     * The position indexes contentSource's manifest items, the same list showTableOfContents gives
     * the adapter, so the two must stay in the same order. An out-of-range position or a missing
     * manifest returns without changing the panel.
     */
    internal val tocListener: TableOfContentsAdapter.OnTocItemClickListener = object : TableOfContentsAdapter.OnTocItemClickListener {
        override fun onItemClick(v: View, position: Int) {
            val item = contentSource?.manifest?.items?.getOrNull(position) ?: return
            if (openLink(this@EpubViewerActivity, item.href())) {
                tocPanel.tocLayout.value.visibility = View.GONE
                navigationBar.applyMode(NavigationBarMode.Normal)
                navigationBar.hideBars()
            }
        }
    }

    /**
     * The position is used directly as an index into bookmarkList, so the adapter must be built
     * from that same list.
     */
    val bookmarkListener = object : BookmarkAdapter.OnBookmarkClickListener {
        override fun onItemClick(view: View, position: Int) {
            val selectedBookmarkUri = Uri.parse(bookmarkList[position].position)
            viewer.navigateTo(selectedBookmarkUri, linkListener)
            bookmarkPanel.tocContainer.value.visibility = View.GONE
            navigationBar.applyMode(NavigationBarMode.Normal)
            navigationBar.hideBars()
        }
    }

    /**
     * When true, onResume skips the local repository and fetches the content body again.
     */
    var isSyncContentDescriptionRequired: Boolean = false

    /**
     * Clearing showcaseStep stops openContentBody from posting the showcase task on later opens.
     * The bar goes to PageNotFixed while the viewer is still loading, otherwise to Normal.
     */
    fun finishShowcase() {
        showcaseStep = null
        val view = showcaseView
        if (view != null) {
            view.overlay.hide()
        }
        showcaseStore.markTutorialPassed()
        navigationBar.applyMode(if (viewer.loadingState.loading) NavigationBarMode.PageNotFixed else NavigationBarMode.Normal)
    }

    /**
     * Fonts are checked only for REFLOWABLE books; fixed layout and OMF content opens right away.
     * Otherwise the progress bar is shown and the font download is wired to an
     * ActivityResultCallback holding openAction and to an ErrorConsumer.
     */
    fun loadContent(contentBody: Content, contentType: ContentType) {
        val openAction = ContentFetchAction(this, contentBody, contentType)
        if (assetDownloader.hasFonts() || contentFormat != ContentFormat.REFLOWABLE) {
            openAction.invoke()
        } else {
            showProgress(true)
            assetDownloader.download().run {
                b(ActivityResultCallback(this@EpubViewerActivity, openAction, 1))
                c(ErrorConsumer(this@EpubViewerActivity, 0))
            }
        }
    }

    /**
     * サンプルコンテンツを開く
     */
    fun openSample(
                  i: Long,
                  s: String,
                  format: ContentFormat) {
        // The sample Content carries only the id, the title, the format and the restored sample
        // position; the other constructor arguments are fixed values. updateContent must come
        // first so that contentBody is set before loadContent.
        val position = openedPositionForSample
        val entry = Content(i, null, s, "", null, "", 1, null, null, null, 1, null, null, format, null, position,
            null, null, null, false, null, 0, 1, false)

        updateContent(entry)
        navigationBar.setContentType(ContentType.SAMPLE)
        loadContent(entry, ContentType.SAMPLE)
    }

    /**
     * 本を表示する
     * @param body 表示したい本
     * @throws FileNotFoundException メタファイルが存在しない場合
     */
    @Throws(IOException::class)
    fun openContentBody(body: ContentBody) {
        // Fails with a NullPointerException if updateContent has not set contentBody.
        val contentBodyItem = contentBody!!

        // Same face-to-integer mapping as onFontFaceChanged; change both together or a reopened
        // book and a live change will use different families.
        viewer.configuration.fontFamily = when (settingsRepository.fontFace) {
            EpubViewerSettingRepository.FontFace.SERIF -> 2
            EpubViewerSettingRepository.FontFace.SANS_SERIF -> 3
            else -> 1
        }
        val sizeConfiguration: ViewConfig = viewer.configuration
        // Math.round on a float rounds half up, so a stored 17.5 becomes 18; any size below 0.5
        // rounds to 0 and aborts the open with IllegalArgumentException, the same check
        // onFontSizeChanged makes.
        val fontSize = Math.round(settingsRepository.fontSize)
        if (fontSize <= 0) {
            throw IllegalArgumentException()
        }
        sizeConfiguration.alpha = fontSize
        // A margin value of 1 turns off the slide animation, matching onStyleChanged, where style
        // 1 also sets the duration to 0.
        if (settingsRepository.margin == 1) {
            viewer.setSlideAnimationDuration(0)
        } else {
            viewer.setSlideAnimationDuration(resources.getInteger(R.integer.viewer_pageanim_speed_normal))
        }

        val loader = containerLoader

        /** ファイルの配置先のルートディレクトリ  */
        val rootDirectory = ContentDirectory(AppFiles.getStorageRoot(this), body)

        // Every metadata file listed in the body must already be on disk under the content
        // directory. A body with no metadata files passes, because all() on an empty list is true.
        if (!body.files.filter { m -> m.isMetadataFile }.all {
                rootDirectory.resolveFile(it.path).exists()
            }) {
            throw FileNotFoundException("metafiles don't exist.")
        }

        // The body's content key is taken as UTF-8 bytes and wrapped once here; every source type
        // below decrypts with it.
        val key = ContentKeyDecrypter(body.contentKey.toByteArray(Charsets.UTF_8))
        // The file format decides the source. The JPEG formats read unbuffered through
        // EncryptedContentSource with a PriorityBoostRequest path callback, the fixed layout and
        // OMF formats use a buffered source with PriorityBoostRetry, and plain EPUB gets a
        // buffered source with no path callback.
        val contentParser: ContentSource = when (body.contentFileFormat) {
            ContentFileFormat.EPUB_JPEG_FIXED_LAYOUT, ContentFileFormat.EPUB_JPEG_OMF -> EncryptedContentSource(rootDirectory, key).apply {
                pathCallback = PriorityBoostRequest(loader, body)
            }.let { source ->
                // Without configuration_pack.json the image book is an OPF package (XHTML, image and PDF pages).
                if (ContentFileLookup.ContentFileHelpers.findEntry(source, "configuration_pack.json") != null) source
                else object : epub.nav.CachedBook(), ContentSource {
                    /**
                     * The CachedBook wrapper passes stream and listener calls through to the
                     * encrypted source; being a CachedBook is what lets the image branch below
                     * fill page markers from the manifest.
                     */
                    override fun openStream(path: String) = source.openStream(path)
                    override fun setListener(listener: ContentListener) = source.setListener(listener)
                }
            }
            ContentFileFormat.EPUB_FIXED_LAYOUT, ContentFileFormat.EPUB_OMF -> BufferedEncryptedContentSource(rootDirectory, key).apply {
                pathCallback = PriorityBoostRetry(loader, body)
            }
            ContentFileFormat.EPUB -> BufferedEncryptedContentSource(rootDirectory, key)
        }
        // File-level events from the source reach onFailure, onPriorityRaised, onOpen and onSize
        // on this activity.
        contentParser.setListener(this)

        // loader.contentBody must be set before the cache lookup below, which reads it back
        // through the same loader.
        loader.listener = this
        loader.contentBody = body

        // OMF books override the background colour and colour scheme set in onCreate.
        if (contentFormat == ContentFormat.OMF) {
            viewer.configuration.run {
                offset = Color.rgb(59, 59, 59)
                colorScheme = 2
            }
        }
        viewer.reset()
        contentSource = contentParser

        // 保存済みのページ数キャッシュを読み込む
        var selectedTextStyle: String? = null
        // The saved page count cache is looked up only for FULL content. The lookup result is
        // captured by the callback registered on it, and an InterruptedException from the call
        // after that is ignored, leaving whatever the callback stored, possibly null.
        val cacheLoader = containerLoader
        val cachedBody = cacheLoader.contentBody
        if (cachedBody != null && cachedBody.contentType == ContentType.FULL) {
            var loadedCache: String? = null
            val cacheDataRepository = cacheLoader.contentCacheRepository.findCache(cachedBody.contentId)
            cacheDataRepository.b { cache -> loadedCache = cache }
            try {
                cacheDataRepository.k(-1L)
            } catch (e: InterruptedException) {
            }
            selectedTextStyle = loadedCache
        }
        // The cache is parked as fallbackCacheData and consumed only on the EpubBook path below,
        // after the engine view exists.
        if (selectedTextStyle != null) {
            viewer.fallbackCacheData = selectedTextStyle
        }
        // A null last position means the engine opens with the same default command used when
        // parsing a position fails.
        val initialLocation = contentBodyItem.lastOpenedPosition?.let { Uri.parse(it) }

        val pageView = viewer
        // Everything below adds views and listeners to the BookPageView, so it must run on the UI
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw IllegalStateException("BookPageView must be invoked from the main thread.")
        }
        pageView.reset()
        val loadState = pageView.loadingState
        // The loading flag is cleared before onLoadStarted so that each open starts from a known
        // state.
        loadState.loading = false
        if (contentParser is EpubBook) {
            BookPageView.LoadingState.onLoadStarted(loadState, true)
            if (contentParser.loadManifest() != null) {
                val layouts = contentParser.entries
                if (layouts != null && !layouts.isEmpty()) {
                    layouts[0].fullPath.equals("external", ignoreCase = true)
                }
            }
            // The page view reads book files through a decrypting wrapper around the chosen
            // source.
            pageView.contentSource = ContentDecrypter(pageView.context, contentParser)
            // Anything other than an explicit RIGHT_TO_LEFT manifest direction, including a
            // missing manifest, opens left to right.
            val direction = if (contentParser.manifest?.direction == ProgressionDirection.RIGHT_TO_LEFT)
                PageProgression.RIGHT_TO_LEFT else PageProgression.LEFT_TO_RIGHT

            var openLocation: MarsView.Command
            if (initialLocation != null) {
                try {
                    val uriString = initialLocation.toString()
                    val target: String?
                    if (uriString.startsWith("#epubcfi(")) {
                        // "#epubcfi(...)" loses only its leading '#', leaving "epubcfi(...)" for
                        // the CFI test below.
                        target = uriString.substring(1)
                    } else {
                        // For non-CFI locations, a fragment that is not an ACS position is dropped
                        // by keeping only the normalized path; ACS fragments survive through
                        // toString so that the "#-acs-position-" test below can see them.
                        val stripped = PageLinkUtils.normalizeUri(initialLocation)
                        target = if (stripped == null) {
                            null
                        } else if (initialLocation.fragment != null
                            && !initialLocation.fragment!!.startsWith("-acs-position-")) {
                            stripped.path
                        } else {
                            stripped.toString()
                        }
                    }
                    // A location that cannot be normalized raises ViewerException, which the catch
                    // below turns into the default open command.
                    if (target == null) {
                        throw ViewerException(10, null)
                    }
                    // 位置の種類: 1=href, 2=CFI, 3=ACS位置, 4=ページ位置, 5=スパイン番号
                    val value: String
                    val kind: Int
                    val position: MarsView.Position?
                    if (target.startsWith("epubcfi(") && target.endsWith(")")) {
                        // CFI targets are simplified and merged before they are sent to the
                        // engine; kind 2 carries no Position.
                        value = EpubCfiUtils.mergeCfi(EpubCfiUtils.simplifyCfi(target))
                        kind = 2
                        position = null
                    } else if (!target.contains("#-acs-position-")) {
                        if (PageLinkUtils.isCharIndex(target)) {
                            position = PageLinkUtils.parseCharIndex(target)
                            if (position == null) {
                                throw ViewerException(10, null)
                            }
                            kind = 4
                            value = target
                        } else if (!target.startsWith("spine-index:")) {
                            // For a plain href the value is the decoded original location string,
                            // not the stripped target, so any fragment is kept.
                            value = Uri.decode(initialLocation.toString())
                            kind = 1
                            position = null
                        } else {
                            position = if (!target.startsWith("spine-index:")) {
                                null
                            } else {
                                MarsView.Position(PageLinkUtils.parseIndex(target) - 1, 0)
                            }
                            if (position == null) {
                                throw ViewerException(10, null)
                            }
                            kind = 5
                            value = target
                        }
                    } else {
                        kind = 3
                        value = target
                        position = null
                    }
                    // The kind is passed through Enums.ordinal to choose the engine command and
                    // its argument, either the value, the target or the position; a result with no
                    // branch throws and falls back below.
                    openLocation = when (Enums.ordinal(kind)) {
                        1 -> MarsView.Command(2, value, null)
                        0, 2 -> MarsView.Command(3, target, null)
                        3, 4 -> MarsView.Command(4, null, position)
                        else -> throw ViewerException(10, null)
                    }
                } catch (e: ViewerException) {
                    // Any ViewerException from parsing the saved position opens the book at the
                    // default location instead of failing the whole open.
                    openLocation = MarsView.Command(1, null, null)
                }
            } else {
                openLocation = MarsView.Command(1, null, null)
            }

            // A new engine view is built on every open and inserted at child index 0, under the
            // page view's other children, filling it with MATCH_PARENT (-1) in both directions.
            val marsView = MarsView(pageView.context, null)
            pageView.marsView = marsView
            val pageConfiguration = pageView.configuration
            // The three font families copied here are the string resources set in onCreate; the
            // other families stay empty, and font embedding is on.
            val params = MarsInitParams()
            params.standardFontFamily = pageConfiguration.standardFontFamily
            params.serifFontFamily = pageConfiguration.serifFontFamily
            params.sansSerifFontFamily = pageConfiguration.sansSerifFontFamily
            params.cursiveFontFamily = ""
            params.fantasyFontFamily = ""
            params.monospaceFontFamily = ""
            params.isFontEmbeddingEnabled = true
            marsView.initialize(params)
            pageView.addView(pageView.marsView, 0, ViewGroup.LayoutParams(-1, -1))
            // Scale and animation limits, and every gesture, page, error and navigation callback,
            // are copied from or routed back to the BookPageView, so the engine reports through
            // the page view's own handlers.
            marsView.setMaxScale(pageView.maxClampedScale)
            marsView.setSlideAnimationDuration(pageView.slideAnimationDuration)
            marsView.setCurlAnimationDuration(pageView.curlAnimationDuration)
            marsView.setPageTransitionThreshold(pageView.pageTransitionThreshold)
            val applicationContext = pageView.context.applicationContext
            val gestureListener = pageView.GestureHandler()
            marsView.setGestureDetector(GestureDetector(applicationContext, gestureListener))
            pageView.blockNavigator = widget.BlockNavigator(marsView)
            marsView.setOnRequestMovingBlockListener(pageView.MovingBlockHandler())
            marsView.setOnAnalysisListener(pageView.analysisListener)
            marsView.addPageListener(pageView.pageListener)
            marsView.setOnDrawListener(pageView.DrawListener())
            marsView.setSelectionEventListener(pageView.NoopHighlightListener())
            marsView.setOnPageChangedListener(pageView.pageChangeNotifier)
            marsView.setTouchEventWithSelectingListener(pageView.TouchState())
            marsView.setDefaultVideoPosterProvider(pageView.defaultVideoPosterProvider)
            marsView.setKeepScale(pageView.keepScale)
            marsView.setOnAccessScrollListener(pageView.AccessScrollHandler())
            marsView.setPinchGestureListener(pageView.PinchGestureListener())
            marsView.setPageManipulationCompleteListener(pageView.MarsPageStatusConverter())
            pageView.applyMediaPlaybackPolicy()
            marsView.setPageCountsCacheChangeListener(pageView.noopListener)
            marsView.setOpfErrorHandler(pageView.opfErrorHandler)
            marsView.setNavErrorHandler(pageView.navErrorHandler)
            marsView.setDisplayablePageRestrictor(pageView.displayablePageProvider)
            marsView.addViewerListener(pageView.pageNavigationListener)
            marsView.addViewerListener(pageView.searchResultListener)

            // 保存されているマーカーを "rgba(r, g, b, a)" 形式の色とともに復元する
            val markerStore = pageView.textHighlightData
            // Markers are restored from stored JSON with an id, a type (default "normal"), a
            // colour and the first entry of "ranges"; entries missing the id, colour or range are
            // skipped.
            val markers = ArrayList<MarkerEntry>()
            for (json in markerStore.values) {
                val id = json.optString("id", null)
                val type = json.optString("type", "normal")
                val color = json.optString("color", null)
                val range = json.optJSONArray("ranges").optString(0, null)
                if (id != null && color != null && range != null) {
                    var argb: Int?
                    try {
                        // Example: "rgba(255, 200, 0, 0.5)" loses its spaces, the text between the
                        // parentheses is split into four parts, and the result is Color.argb(127,
                        // 255, 200, 0), since 0.5 * 255 truncates to 127. A colour without
                        // parentheses or with fewer than four parts throws an
                        // IndexOutOfBoundsException subclass, and a non-numeric part throws
                        // NumberFormatException; both drop that marker.
                        val parts = color.replace(" ", "")
                            .let { it.substring(it.indexOf("(") + 1, it.indexOf(")")) }.split(",")
                        val red = parts[0].toInt()
                        val green = parts[1].toInt()
                        val blue = parts[2].toInt()
                        argb = Color.argb((parts[3].toDouble() * 255.0).toInt(), red, green, blue)
                    } catch (e: IndexOutOfBoundsException) {
                        argb = null
                    } catch (e: NumberFormatException) {
                        argb = null
                    }
                    if (argb != null) {
                        markers.add(MarkerEntry(id, range, type, argb))
                    }
                }
            }
            // The engine receives markers only when at least one parsed; each colour is split into
            // channels and rebuilt as a ColorValue.
            if (!markers.isEmpty()) {
                val targetView = marsView
                val highlightMarkers = ArrayList<FontInfo>(markers.size)
                for (marker in markers) {
                    val alpha = Color.alpha(marker.color)
                    val red = Color.red(marker.color)
                    val green = Color.green(marker.color)
                    val blue = Color.blue(marker.color)
                    val markerColor = ColorValue(Color.argb(alpha, red, green, blue))
                    highlightMarkers.add(FontInfo(marker.id, marker.range, markerColor))
                }
                targetView.setMarkers(highlightMarkers)
            }
            pageView.applyPageTransitionAnimation()
            pageView.applyPageChangingGesture()
            pageView.applyScrollIndicators()
            pageView.applyMarsViewStyle()

            // The injected script declares a _PUBLUS_READER object with an empty
            // externalPlayerMedia array, then appends the bundled media_controller.js asset line
            // by line. Failing to read or close that asset turns into a RuntimeException that
            // aborts the open.
            val builder = StringBuilder("var _PUBLUS_READER = {};\n")
            builder.append("_PUBLUS_READER.externalPlayerMedia = [")
            builder.append("];\n")
            var reader: BufferedReader? = null
            try {
                val stream = pageView.context.assets.open("publus_reader/media_controller.js")
                reader = BufferedReader(InputStreamReader(stream))
                while (true) {
                    val line = reader.readLine() ?: break
                    builder.append(line)
                    builder.append('\n')
                }
            } catch (e: IOException) {
                throw RuntimeException(e)
            } finally {
                if (reader != null) {
                    try {
                        reader.close()
                    } catch (e: IOException) {
                        throw RuntimeException(e)
                    }
                }
            }
            // The message listener is installed before the script is set.
            marsView.setJavaScriptMessageListener(pageView.jsonEventListener)
            marsView.setInjectingJavaScript(builder.toString())
            if (pageView.marsView != null) {
                // The parked page count cache is applied to the engine only when its JSON
                // "version" field equals 105 and the caches parse. In every case it then moves
                // into cacheData, which onPause saves back for non-sample content.
                val pendingCache = pageView.fallbackCacheData
                if (pendingCache != null) {
                    var isSupportedVersion: Boolean
                    try {
                        isSupportedVersion = JSONObject(pendingCache).getInt("version") == 105
                    } catch (e: JSONException) {
                        isSupportedVersion = false
                    }
                    if (isSupportedVersion) {
                        var pageCountCaches: Array<PageCacheEntry>? = null
                        try {
                            pageCountCaches = PageCacheParser.parsePageCaches(JSONObject(pageView.fallbackCacheData))
                        } catch (e: JSONException) {
                        }
                        if (pageCountCaches != null) {
                            marsView.setPageCountCaches(pageCountCaches)
                        }
                    }
                    pageView.cacheData = pageView.fallbackCacheData
                    pageView.fallbackCacheData = null
                }
            }
            val openingView = pageView.marsView!!
            // The listener is not kept by the file provider.
            openingView.openPage(epub.nav.BookFileProvider(contentParser, null), pageView.fileScrambleKey,
                openLocation, direction, Enums.ordinal(contentParser.mode))
            // The core reports the book's page progression once it is ready; the seek bar follows it.
            openingView.addViewerListener(app.bookreader.PageProgressionListener(pageView,
                app.epub.viewer.PageDirectionConsumer<ProgressionDirection>(this, 1)))
        } else {
            // The non-EpubBook path supports only AbstractBookSource; any other source type aborts
            // with ClassCastException.
            if (contentParser !is epub.nav.AbstractBookSource) {
                throw ClassCastException()
            }
            // The labelled run lets a failed book open return from this block alone, so the
            // showcase, table of contents and buy button steps after it still run.
            run openImage@{
                val imageSource: epub.nav.AbstractBookSource = contentParser
                val location = PageLinkUtils.normalizeUri(initialLocation)
                BookPageView.LoadingState.onLoadStarted(pageView.loadingState, true)
                // The opened book is cached on the source, so a reopen reuses it; a BookException
                // ends loading as failed and skips the page layout.
                val book: pagerender.PageLayout = try {
                    if (imageSource.book == null) {
                        imageSource.book = imageSource.openBook()
                    }
                    imageSource.book!!
                } catch (e: error.BookException) {
                    BookPageView.LoadingState.onLoadFinished(pageView.loadingState, false)
                    return@openImage
                }
                if (book.pageCount > 1) {
                    val spreadObservers = pageView.bookView?.pager
                    if (spreadObservers != null) {
                        for (observer in spreadObservers.observers) {
                        }
                    }
                }
                // The visible range always covers the whole book, from 0 to pageCount; a book with
                // zero pages throws IllegalArgumentException.
                val endPageIndex = book.pageCount
                if (endPageIndex > book.pageCount) {
                    throw IndexOutOfBoundsException("endPageIndex($endPageIndex) > getPageCount(${book.pageCount})")
                }
                if (endPageIndex <= 0) {
                    throw IllegalArgumentException("beginIndex(0) >= endPageIndex($endPageIndex)")
                }
                book.leftPage = 0
                book.rightPage = endPageIndex
                pageView.applyPaginationMode(book)
                // Only a CachedBook with a manifest fills page markers, keyed by 1-based item
                // index. Items with a locale go into pageViews; the others get running page
                // numbers. Example: items A (no locale), B (locale), C (no locale) give
                // pageIndexes {1→1, 3→2} and pageViews {2→B's locale}.
                if (imageSource is epub.nav.CachedBook) {
                    if (imageSource.contentSource.manifest != null) {
                        val spineItems = imageSource.contentSource.manifest!!.pageItems
                        var pageNumber = 1
                        for (index in spineItems.indices) {
                            if (spineItems[index].locale != null) {
                                val pageNumberMap = pageView.pageMarkers
                                val reference = spineItems[index].locale
                                pageNumberMap.pageViews.put(index + 1, reference)
                            } else {
                                pageView.pageMarkers.pageIndexes.put(index + 1, pageNumber)
                                pageNumber++
                            }
                        }
                    }
                }
                // With no saved location the book view just receives the book and keeps its own
                // starting page.
                if (location == null) {
                    pageView.createBookView().setContent(book)
                } else if (location.toString().startsWith("spine-index:")) {
                    // The spine index goes through pageMarkers.findPosition, is made zero-based,
                    // then clamped to the pager. Example: with 10 items and findPosition returning
                    // 12, the index becomes 11 and is clamped to 9.
                    val spineIndex = PageLinkUtils.parseIndex(location.toString())
                    val bookView = pageView.createBookView()
                    var pageIndex = pageView.pageMarkers.findPosition(spineIndex) - 1
                    val controller: jp.welvimex.android.chogazo.core.SheetLayout? = bookView.run { setContent(book); pager }
                    if (controller != null) {
                        if (pageIndex < 0) {
                            pageIndex = 0
                        } else if (pageIndex >= controller.itemCount) {
                            pageIndex = controller.itemCount - 1
                        }
                        controller.currentPage = pageIndex
                        controller.startWorkers()
                        // The page size is pushed and refreshed only when the view already knows
                        // its size; a render request is made either way.
                        val viewportSize = bookView.viewSize
                        if (viewportSize != null) {
                            controller.setPageSize(viewportSize.width, viewportSize.height)
                            controller.refreshPage(true)
                        }
                    }
                    bookView.requestRender()
                } else {
                    val bookView = pageView.createBookView()
                    val locationString = location.toString()
                    // Other locations are tried first as a sheet key, then as a location; a miss
                    // on both opens page 0, and the index is clamped like the spine case.
                    val target = if (locationString.startsWith("#epubcfi(")) {
                        locationString.substring(1)
                    } else {
                        Uri.decode(locationString)
                    }
                    val controller: jp.welvimex.android.chogazo.core.SheetLayout? = bookView.run { setContent(book); pager }
                    if (controller != null) {
                        var pageIndex = controller.indexOfKey(target)
                        if (pageIndex == -1) {
                            pageIndex = controller.indexOfLocation(target)
                        }
                        if (pageIndex == -1) {
                            pageIndex = 0
                        }
                        if (pageIndex < 0) {
                            pageIndex = 0
                        } else if (pageIndex >= controller.itemCount) {
                            pageIndex = controller.itemCount - 1
                        }
                        controller.currentPage = pageIndex
                        controller.startWorkers()
                        val viewportSize = bookView.viewSize
                        if (viewportSize != null) {
                            controller.setPageSize(viewportSize.width, viewportSize.height)
                            controller.refreshPage(true)
                        }
                    }
                    bookView.requestRender()
                }
            }
        }

        // The showcase task is posted to the main looper, so it runs after this open returns;
        // without a showcase the bar waits in PageNotFixed until the viewer reports a fixed page.
        if (showcaseStep != null) {
            Handler(Looper.getMainLooper()).post(app.epub.viewer.EpubViewerTask(this, 0))
        } else {
            navigationBar.applyMode(NavigationBarMode.PageNotFixed)
        }

        // A table of contents that was showing before recreation is shown again for the new book.
        if (tocPanel.tableOfContentsShown) {
            showTableOfContents()
        }

        // The buy button is enabled only when the manifest has at least one item, and samples are
        // never touched here.
        val hasFollowingBook = contentParser.manifest?.items?.isNotEmpty() ?: false
        if (navigationBar.contentType != ContentType.SAMPLE) {
            (navigationBar.buyButton.value as View).isEnabled = hasFollowingBook
        }
    }

    /**
     * A null argument clears contentBody but leaves the current title and toolbar title as they
     * were.
     */
    fun updateContent(contentBody: Content?) {
        this.contentBody = contentBody
        contentBody?.let {
            contentTitle = it.title
            navigationBar.setTitle(it.title)
        }
    }

    /**
     * Showing the progress bar forces the ContentNotShown bar mode; hiding it leaves the bar mode
     * as it was.
     */
    fun showProgress(enabled: Boolean) {
        val onVisibilityChanged: (Boolean) -> Unit = { isShown ->
            if (isShown) {
                navigationBar.applyMode(NavigationBarMode.ContentNotShown)
            }
        }
        progressBar.visibility = if (enabled) View.VISIBLE else View.GONE
        onVisibilityChanged(enabled)
    }

    /**
     * The seek bar is zero-based: with 200 pages on page 37, max becomes 199 and progress 36.
     */
    fun setPageProgress(to: Int, from: Int) {
        navigationBar.run {
            seekBarView().max = to - 1
            seekBarView().progress = from - 1
        }
    }

    /**
     * ViewerUtils maps the error to a message; when it has none, the generic invalid-content
     * dialog is shown. Both dialogs use the OPEN_BOOK_FAILED tag, so their positive button closes
     * the viewer.
     */
    fun showOpenError(exception: ApiResult) {
        val message = app.bookshelf.series.ViewerUtils.getAlertMessage(exception, resources)
        if (message != null) {
            val dialogFragment = createErrorDialog(message)
            app.ui.util.ActivityUtils.showDialogSafely(this, dialogFragment, FragmentTag.OPEN_BOOK_FAILED.name)
        } else {
            showInvalidContentError()
        }
    }

    /**
     * viewerで本が開けない場合の処理
     */
    fun showInvalidContentError() {
        // The OPEN_BOOK_FAILED tag makes the positive button finish the activity.
        val message = getString(R.string.error_invalid_viewer_content)
        val dialogFragment = createErrorDialog(message)
        app.ui.util.ActivityUtils.showDialogSafely(this, dialogFragment, FragmentTag.OPEN_BOOK_FAILED.name)
    }

    /**
     * 閲覧不可の場合にエラーダイアログを表示する
     * @param result
     */
    fun showAvailabilityError(result: ContentAvailabilityResult) {
        // Only blocked results show a dialog; any other result does nothing.
        if (Availability.isBlocked(result)) {
            val stringId = Availability.messageResId(result)
            val message = getString(stringId)
            val dialogFragment = createErrorDialog(message)
            app.ui.util.ActivityUtils.showDialogSafely(this, dialogFragment, FragmentTag.OPEN_BOOK_FAILED.name)
        }
    }

    /**
     * 目次パネルを表示する
     */
    fun showTableOfContents() {
        // Without manifest items the call returns and the panel stays hidden. Otherwise the
        // adapter is built and the panel shown only once the viewer has reported the current page,
        // which is also fed to setPageProgress while the seek bar is hidden.
        val contentBlocks = contentSource?.manifest?.items ?: return

        viewer.fetchCurrentPageNumbers(app.epub.viewer.PageDirectionConsumer({ page: Int ->
            val toc = tocPanel
            val navigationItems = contentBlocks.toList()
            toc.tableOfContentsShown = false
            val recyclerView = toc.tocRecyclerView.value
            val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder> =
                app.epub.viewer.TableOfContentsAdapter(toc.activity, navigationItems, tocListener)
            adapter.setHasStableIds(true)
            recyclerView.adapter = adapter
            toc.tocLayout.value.visibility = View.VISIBLE
            navigationBar.switchMode(NavigationBarMode.TableOfContent)
            setPageProgress(viewer.totalPageCount, page)
            navigationBar.setSeekBarVisible(false)
            Unit
        }, 0))
    }

    /**
     * Auth results go to handleSyncError; a result caused by CancellationException is only logged;
     * everything else gets the open-error dialog.
     */
    fun handleError(exception: ApiResult) {
        app.log.LogUtils.logError("エラー ${exception.cause ?: exception}")
        if (exception is ApiAuthResult) {
            handleSyncError(exception)
        } else if (exception.cause !is CancellationException) {
            showOpenError(exception)
        }
    }

    /**
     * Attaches a DownloadProgressConsumer for this body, a SwitchCallback and a ResultCallback to
     * the download promise.
     */
    fun observeDownload(contentBody: ContentBody, promise: h6.i_2<ContentBody, Throwable, DownloadProgress>) {
        promise.e(app.epub.viewer.DownloadProgressConsumer(this, contentBody))
        promise.b(app.bookshelf.SwitchCallback(this, 6))
        promise.c(app.bookshelf.ResultCallback(this, 4))
    }

    /**
     * Only FULL content, judged by the screen's type or the loaded body's type, is marked; samples
     * leave the repository untouched.
     */
    fun markAsReading(content: Content) {
        if (contentType != ContentType.FULL && contentItem?.contentType != ContentType.FULL) {
            return
        }

        // ステータスがデフォルトのUNREADの場合はREADINGに変更する
        if (content.readingProgressStatus === ReadingProgressStatus.UNREAD) {
            // Only UNREAD moves to READING; READING and any other status are kept.
            content.readingProgressStatus = ReadingProgressStatus.READING
        }

        // The record is saved with the new read time before the progress entry is queued.
        content.lastReadAt = Date()

        contentRepository.save(listOf(content))

        enqueueReadingProgress(content)
    }

    /**
     * Content that is not yet loaded is reported AVAILABLE without consulting the rental
     * validator.
     */
    fun checkAvailability(content: Content): ContentAvailabilityResult {
        return if (app.bookshelf.series.ViewerUtils.isContentLoaded(content)) {
            rentalContentExpirationValidator.checkContent(content)
        } else {
            ContentAvailabilityResult.AVAILABLE
        }
    }

    /**
     * Failures for a sample that is already finishing are ignored, so closing a sample does not
     * pop up an error dialog.
     */
    override fun onFailure(path: String) {
        if (contentItem?.contentType == ContentType.SAMPLE && this.isFinishing) {
            return
        }
        showInvalidContentError()
    }

    /**
     * 読み込みが終わったファイルを表示しているページを再描画する
     */
    override fun onPriorityRaised(path: String) {
        // Redraws pages whose file has just been fetched. When the pager is ready, the visible
        // pages are searched for one whose location or key matches path, and the method returns if
        // none does. When the pager is not ready, matchedPath stays null and every loaded tile is
        // refreshed below.
        val pageView = viewer
        var matchedPath: String? = null
        val bookView = pageView.bookView
        if (bookView != null) {
            val controller = bookView.pager
            if (!(controller != null && !controller.isReady())) {
                val currentBookView = pageView.bookView
                if (currentBookView != null) {
                    val connectedPageIndexes = currentBookView.currentPageIndexes
                    if (connectedPageIndexes != null) {
                        val isEpubImageBook = currentBookView.book is app.epub.EpubBook
                        for (index in connectedPageIndexes) {
                            val locationController = currentBookView.pager
                            val location = locationController?.getSheetItem(index)?.let { it.source.location }
                            if (path == location) {
                                matchedPath = location
                                break
                            }
                            val keyController = currentBookView.pager
                            val key = keyController?.getSheetItem(index)?.let { it.source.key }
                            // For app.epub.EpubBook pages, the key is compared by its "//XHTML:",
                            // "//IMAGE:" or "//PDF:" segment rather than as a whole string.
                            if (key == null || (if (isEpubImageBook)
                                    path != app.epub.StringExtractor.extractBetween(key, "//XHTML:")
                                        && path != app.epub.StringExtractor.extractBetween(key, "//IMAGE:")
                                        && path != app.epub.StringExtractor.extractBetween(key, "//PDF:")
                                else path != key)) {
                                continue
                            }
                            matchedPath = key
                            break
                        }
                    }
                }
                if (matchedPath == null) {
                    return
                }
            }
            val targetView = bookView
            val targetController = targetView.pager
            if (targetController != null) {
                // In spread mode with spreads enabled, re-setting the current page refreshes the
                // spread; otherwise individual tiles are reloaded.
                if (targetController.isSpreadMode() && targetView.isSpreadEnabled()) {
                    targetController.setCurrentPageAt(targetController.currentPage)
                } else {
                    for (group in targetController.sheetSlots) {
                        for (tile in group.pages) {
                            // Each tile is locked while its request id, source and loadedPath are
                            // read and written, so these updates are not interleaved with other
                            // code that locks the same tile.
                            synchronized(tile) {
                                if (tile.requestId != -1) {
                                    val source = tile.source
                                    if (source != null && (matchedPath == null
                                                || source.location == matchedPath || source.key == matchedPath)) {
                                        // Depending on the tile document's decremented state, the
                                        // page is either reloaded through a PageLoadTask under a
                                        // "requestId_key" string stored in loadedPath, or its
                                        // tiles are redrawn at the current position and scale;
                                        // other states are left alone.
                                        val zoomState = app.epub.toc.ArrayUtils.decrement(tile.document.state)
                                        if (zoomState != 2) {
                                            if (zoomState == 3 || zoomState == 4 || zoomState == 5) {
                                                val zoom = tile.document
                                                zoom.drawTiles(zoom.scratchA.x, zoom.scratchA.y, zoom.scaleX, false)
                                            }
                                        } else {
                                            val requestKey = "${tile.requestId}_${tile.source.key}"
                                            tile.loadedPath = requestKey
                                            tile.handler.post(PageLoadTask(tile, requestKey))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                targetView.requestRenderIfIdle()
            }
        }
    }

    override fun onOpen(path: String) {
    }

    override fun onSize(path: String) {
    }

    /**
     * The new style is persisted and applied right away; style 1 gives a slide duration of 0, the
     * same rule openContentBody applies on open.
     */
    override fun onStyleChanged(viewerStyle: Int) {
        navigationBar.showBarsTemporarily()
        settingsRepository.prefs.edit().putInt("VIEWER_STYLE", viewerStyle).apply()
        val duration = if (viewerStyle == 1) 0 else resources.getInteger(R.integer.viewer_pageanim_speed_normal)
        viewer.setSlideAnimationDuration(duration)
        settingsRepository.prefs.edit().putInt("VIEWER_STYLE", viewerStyle).apply()
    }

    /**
     * The face is stored by its raw value, mapped to the same family integer openContentBody uses,
     * and the layout is refreshed so the open book reflows at once.
     */
    override fun onFontFaceChanged(fontFace: EpubViewerSettingRepository.FontFace) {
        navigationBar.showBarsTemporarily()
        settingsRepository.prefs.edit().putString("VIEWER_FONT_FACE", fontFace.rawValue).apply()
        viewer.configuration.run {
            fontFamily = when (fontFace) {
                EpubViewerSettingRepository.FontFace.SERIF -> 2
                EpubViewerSettingRepository.FontFace.SANS_SERIF -> 3
                else -> 1
            }
        }
        viewer.refreshLayout(true)
    }

    /**
     * The float is persisted as given, then rounded like openContentBody, so 14.6 applies as 15; a
     * value under 0.5 throws after it has been saved.
     */
    override fun onFontSizeChanged(fontSize: Float) {
        navigationBar.showBarsTemporarily()
        settingsRepository.prefs.edit().putFloat("VIEWER_FONT_SIZE", fontSize).apply()

        viewer.configuration.run {
            val roundedSize = Math.round(fontSize)
            if (roundedSize <= 0) {
                throw IllegalArgumentException()
            }
            this.alpha = roundedSize
        }
        viewer.refreshLayout(true)
    }

    /**
     * A pending license fetch is cancelled first. For FULL content the result carries the id and
     * type, and is RESULT_CANCELED unless the download has FINISHED; samples add
     * SAMPLE_CONTENT_ID. The failover and new-content flags are added whenever they apply, and
     * with no loaded body the result is RESULT_OK with only those flags.
     */
    override fun finish() {
        fetchTask?.cancel()
        val intent: Intent
        var resultType: Int = Activity.RESULT_OK

        if (contentItem?.contentType == ContentType.FULL) {
            if (contentItem?.contentDownloadStatus !== ContentDownloadStatus.FINISHED) {
                resultType = Activity.RESULT_CANCELED
            }
            val resBundle = Bundle()
            resBundle.putLong(ResultBundleKey.CONTENT_ID.name, contentId)
            resBundle.putInt(ResultBundleKey.CONTENT_TYPE.name, (contentItem?.contentType
                ?: contentType).rawValue)
            intent = Intent().putExtras(resBundle)
        } else {
            intent = Intent()
        }
        if (contentItem?.contentType == ContentType.SAMPLE) {
            intent.putExtra(ResultBundleKey.SAMPLE_CONTENT_ID.name, contentId)
        }
        if (app.bookshelf.series.AppFiles.needsFailoverSave(this)) {
            intent.putExtra(ResultBundleKey.SAVE_LOCATION_FAILOVER.name, true)
        }
        if (isNewContent) {
            intent.putExtra(ResultBundleKey.IS_NEW_CONTENT_ADDED.name, true)
        }
        this.setResult(resultType, intent)

        super.finish()
    }

    override fun onBackPressed() {
        // Back first closes an open panel and puts the bar back to Normal; with no panel open it
        // leaves the viewer.
        if (tocPanel.tocLayout.value.visibility == View.VISIBLE) {
            // 目次を閉じる
            tocPanel.tocLayout.value.visibility = View.GONE
        } else if (bookmarkPanel.tocContainer.value.visibility == View.VISIBLE) {
            // ブックマークリストを閉じる
            bookmarkPanel.tocContainer.value.visibility = View.GONE
        } else {
            super.onBackPressed()
            return
        }
        navigationBar.applyModeOrDefault(NavigationBarMode.Normal)
    }

    /**
     * After reading the intent, the viewer is configured before containerLoader and the validator
     * are created, and the stored content is marked as read if available; loading itself waits for
     * onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_epub_viewer)

        if (intent == null) {
            finish()
        }
        val bundle: Intent = intent
        contentId = bundle.getLongExtra(Companion.ExtraKey.CONTENT_ID.name, -1)
        // A missing type extra means SAMPLE, and an unknown format value stops the activity with
        // AssertionError.
        val typeInt = bundle.getIntExtra(Companion.ExtraKey.CONTENT_TYPE.name, ContentType.SAMPLE.rawValue)
        contentType = if (typeInt == ContentType.FULL.rawValue) ContentType.FULL else ContentType.SAMPLE
        val formatInt = bundle.getIntExtra(Companion.ExtraKey.CONTENT_FORMAT.name, ContentFormat.defaultFormat.rawValue)
        contentFormat = when (formatInt) {
            ContentFormat.FIXED_LAYOUT.rawValue -> ContentFormat.FIXED_LAYOUT
            ContentFormat.REFLOWABLE.rawValue -> ContentFormat.REFLOWABLE
            ContentFormat.OMF.rawValue -> ContentFormat.OMF
            else -> throw AssertionError("unknown content format")
        }

        // For a negative id only the error dialog is shown: the toolbar setup is skipped and
        // contentTitle is never assigned, so onResume must return early for this case.
        if (contentId < 0) {
            showInvalidContentError()
        } else {
            val titleKey = Companion.ExtraKey.CONTENT_TITLE.name
            // A missing or null title extra falls back to the title_epub_viewer string.
            val title = (if (!bundle.hasExtra(titleKey)) null else bundle.getStringExtra(titleKey))
                ?: getString(R.string.title_epub_viewer)
            contentTitle = title

            // 下部NavigationBarに本の情報を入れる
            navigationBar.run {
                (backButton.value as View).setOnClickListener(app.epub.toc.ActionClickListener(this@EpubViewerActivity, 3))
                (buyButton.value as View).setOnClickListener(app.epub.viewer.ViewClickListener(this@EpubViewerActivity, 0))
                (lazyTitleView.value as View).setOnClickListener(app.epub.viewer.ViewerClickListener(this@EpubViewerActivity, 0))
                // contentBody is still null this early, so the intent title or its fallback is
                // shown until updateContent runs.
                setTitle(contentBody?.title ?: title)  // 本のタイトル
                (pageCounterLabel.value as View).setOnClickListener(app.epub.viewer.ViewerClickListener2(this@EpubViewerActivity, 1))
                setContentType(this@EpubViewerActivity.contentType)
                (lazyToolBarHost.value as View).visibility = View.VISIBLE
                // The settings and bookmark buttons stay disabled until a book has been opened
                // (ViewerControlsListener enables them).
                if ((lazyToolBarHost.value as View).visibility == View.VISIBLE) {
                    (lazyToolBarHost.value as View).isEnabled = false
                }
                if ((lazyTitleView.value as View).visibility == View.VISIBLE) {
                    (lazyTitleView.value as View).isEnabled = false
                }
            }
            // isNewContent changes only when the extra is present; otherwise it keeps false or its
            // restored value.
            if (bundle.hasExtra(Companion.ExtraKey.WAS_NEW_CONTENT_ADDED.name)) {
                isNewContent = bundle.getBooleanExtra(Companion.ExtraKey.WAS_NEW_CONTENT_ADDED.name, false)
            }
            isSyncContentDescriptionRequired = bundle.getBooleanExtra(Companion.ExtraKey.IS_SYNC_CONTENT_DESCRIPTION_REQUIRED.name, false)
        }

        // These font family strings are the ones openContentBody later copies into MarsInitParams,
        // and the OMF background colour here is overridden again in openContentBody.
        val viewer = findViewById<View>(R.id.epub_engine_viewer) as BookPageView

        viewer.configuration.offset =
            if (contentFormat == ContentFormat.OMF) ContextCompat.getColor(this, R.color.viewer_epub_omf_default_color) else Color.WHITE
        viewer.setPageAnimationType(BookPageView.PageAnimationType.SLIDE)
        viewer.setSlideAnimationDuration(resources.getInteger(R.integer.viewer_pageanim_speed_normal))
        viewer.configuration.gravity = 1
        viewer.configuration.run {
            ResourcesCompat.getDrawable(resources, R.drawable.viewer_scroll_v_a, null)?.let { startIcon = it }
            ResourcesCompat.getDrawable(resources, R.drawable.viewer_scroll_h_a, null)?.let { endIcon = it }
        }
        // ViewerControlsListener is the analysis listener that later enables the toolbar buttons
        // disabled above.
        viewer.setAnalysisListener(app.epub.viewer.ViewerControlsListener(this))
        viewer.setPageChangeListener(app.epub.viewer.PageEventListener(this, viewer))
        viewer.setEndOfBookListener(app.epub.viewer.EndGuideListener(this))
        viewer.setDrawListener(PageDrawHandler(this, viewer))
        viewer.setTapEventListener(app.epub.viewer.TapGestureListener(this, viewer))
        viewer.setMaxClampedScale(maxClampedScale)
        viewer.configuration.let {
            it.zoomMode = 3
            it.fitMode = 0

            it.standardFontFamily = getString(R.string.standard_font_family)
            it.serifFontFamily = getString(R.string.serif_font_family)
            it.sansSerifFontFamily = getString(R.string.sans_serif_font_family)
        }

        this.viewer = viewer

        // The loader's page count cache is stored in Realm; onPause saves into it and
        // openContentBody reads from it.
        val cacheDataStore = app.content3.RealmContentCache2(ContentStorage.getRealmConfiguration(this))
        containerLoader = ContainerLoader(this, cacheDataStore)
        rentalContentExpirationValidator = app.rental.expiry.RentalContentExpirationValidator(this)
        tocPanel.closeListener = app.epub.viewer.ViewerClickListener2(this, 0)
        bookmarkPanel.closeClickListener = ui.handlers.BackClickListener(this, 2)

        // A lookup failure is swallowed, leaving post null; only available content is marked as
        // reading.
        var post: Content? = null
        try {
            post = contentRepository.getContent(contentId, true)
        } catch (e: ApiResult) {
        }

        if (post != null) {
            val availabilityResult = checkAvailability(post)
            if (availabilityResult == ContentAvailabilityResult.AVAILABLE) {
                markAsReading(post)
            }
        }

        // StartupTimerTask runs once after 1500 ms on the Timer's own background thread, not on
        // the UI thread.
        Timer().schedule(StartupTimerTask(this), 1500L)
    }

    /**
     * The viewer is reset before the superclass tears the activity down.
     */
    override fun onDestroy() {
        viewer.reset()

        super.onDestroy()

        requestedOrientation = if (Build.VERSION.SDK_INT == 26) { // Android 8.0
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Pauses this content's download task, closes the panels' state through the observers, queues
     * reading progress, flushes the queue when a load is pending, and saves the page count cache
     * for non-sample content, all before super.onPause.
     */
    override fun onPause() {
        val downloadTask = app.download.ContentDownloader.DEFAULT.tasks[contentId]
        if (downloadTask != null) {
            downloadTask.fileTask.pause()
        }

        observers.forEach { it.onDestroy() }
        contentBody?.run {
            enqueueReadingProgress(this)
            if (isLoadPending.get() && app.bookshelf.series.ViewerUtils.isContentLoaded(this)) {
                val requestQueue = Environment.requestQueue(this@EpubViewerActivity)
                requestQueue.execute(FlushTask(requestQueue))
            }
        }
        viewer.cacheData?.let {
            val loader = containerLoader
            loader.contentBody?.let { cacheData ->
                if (cacheData.contentType != ContentType.SAMPLE) {
                    loader.contentCacheRepository.saveCache(cacheData.contentId, it)
                }
            }
        }

        super.onPause()
    }

    override fun onRestart() {
        super.onRestart()
        this.restarted = true
    }

    /**
     * Runs after onCreate and before onResume, so the restored expiry and sync flags already steer
     * the load that onResume starts.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        contentId = savedInstanceState.getLong(SavedInstanceStateKey.CONTENT_ID.name, -1)

        // Saved values 1 to 3 restore a showcase step; -1, written when the showcase had finished,
        // and any other value give null.
        showcaseStep = when (savedInstanceState.getInt(SavedInstanceStateKey.SHOWCASE_STEP.name, -1)) {
            1 -> EpubViewerShowcaseView.Step.First
            2 -> EpubViewerShowcaseView.Step.Second
            3 -> EpubViewerShowcaseView.Step.Third
            else -> null
        }
        openedPositionForSample = savedInstanceState.getString(SavedInstanceStateKey.OPENED_POSITION_FOR_SAMPLE.name, null)
        // A missing saved UUID keeps the random one created for this instance.
        requestUuid = savedInstanceState.getString(SavedInstanceStateKey.REQUEST_QUEUE_ITEM_UUID.name, null) ?: requestUuid
        observers.forEach { it.onCreate(savedInstanceState) }
        isRentalContentExpirationChecked = savedInstanceState.getBoolean(SavedInstanceStateKey.IS_RENTAL_CONTENT_EXPIRATION_CHECKED.name)
        isExpiredContent = savedInstanceState.getBoolean(SavedInstanceStateKey.IS_EXPIRED_CONTENT.name)
        isNewContent = savedInstanceState.getBoolean(SavedInstanceStateKey.IS_NEW_CONTENT_ADDED.name)
        isSyncContentDescriptionRequired = savedInstanceState.getBoolean(SavedInstanceStateKey.IS_SYNC_CONTENT_DESCRIPTION_REQUIRED.name)
    }

    override fun onResume() {
        super.onResume()
        // An invalid content id has shown its error dialog; resuming does nothing more.
        if (contentId < 0) {
            // onResume has no other guard, so returning from the background reloads the book every
            // time.
            return
        }
        if (isExpiredContent) {
            return
        }
        // With the sync flag set, post stays null and a FULL book is always fetched again through
        // the license repository.
        var post: Content?
        if (isSyncContentDescriptionRequired) {
            post = null
        } else {
            try {
                post = contentRepository.getContent(contentId, true)
            } catch (e: ApiResult) {
                post = null
            }
        }
        var availabilityResult: ContentAvailabilityResult? = null
        // The rental check runs at most once per screen, because the flag is saved across
        // recreation; a blocked result is remembered in isExpiredContent, which stops later
        // resumes early.
        if (post != null && app.bookshelf.series.ViewerUtils.isContentLoaded(post) && !isRentalContentExpirationChecked) {
            isRentalContentExpirationChecked = true
            availabilityResult = checkAvailability(post)
            isExpiredContent = Availability.isBlocked(availabilityResult)
        }

        // FULL path: a stored record is opened unless the check blocked it, in which case the
        // availability dialog is shown; without a record the body is fetched and progress is shown
        // meanwhile.
        if (contentType == ContentType.FULL) {
            if (post != null) {
                if (availabilityResult != null && Availability.isBlocked(availabilityResult)) {
                    showAvailabilityError(availabilityResult)
                } else {
                    updateContent(post)
                    navigationBar.setContentType(ContentType.FULL)
                    loadContent(post, ContentType.FULL)
                }
            } else {
                val id = contentId
                showProgress(true)
                val fetcher = ContentStorage.createLicenseRepository(this)
                fetchTask = fetcher
                val fetch = fetcher.fetchContentBody(id, ContentType.FULL, ContentFileFormat.values().toList())
                fetch.a(app.error.StartupCallback(this, 1))

                // The fetch result is chained into a ContentLoadFunction for this id, with a
                // ContentLoadCallback and a ContentBodyErrorCallback attached to the chained task.
                val task = j6.k_2(fetch as h6.i_2<Any?, Any?, Any?>, app.epub.viewer.ContentLoadFunction(this, id))
                task.b(app.bookshelf.ContentLoadCallback(this, ContentType.FULL, 1))
                task.c(app.epub.viewer.ContentBodyErrorCallback(this, 0))
            }
        } else {
            // Sample path: if loaded content for this id is stored locally and not blocked, it
            // opens as FULL instead of as a sample.
            if (post != null) {
                if (!isExpiredContent && (availabilityResult == null || !Availability.isBlocked(availabilityResult))) {
                    // 手元にある本はフルとして開く
                    updateContent(post)
                    navigationBar.setContentType(ContentType.FULL)
                    loadContent(post, ContentType.FULL)
                    return
                }
                // A blocked FULL body is cancelled and deleted from storage, and
                // OpenContentConsumer receives the id, title and format once deletion succeeds;
                // this path returns before openSample.
                val contentToOpen = ContentStorage.getContentBody(this, contentId)
                if (contentToOpen != null && contentToOpen.contentType == ContentType.FULL) {
                    val id = contentId
                    val title = contentTitle
                    val format = contentFormat
                    app.rental.expiry.Diagnostics.cancelDownload(id)
                    val deletion = ContentStorage.deleteContentsAsync(this, AppFiles.getStorageRoot(this), listOf(id))
                    deletion.b(app.epub.viewer.OpenContentConsumer(this, id, title, format))
                    deletion.c(app.epub.viewer.ContentBodyErrorCallback(this, 3))
                    return
                }
            }

            // Reached with no stored record, or with a blocked record whose stored body is not
            // FULL.
            openSample(contentId, contentTitle, contentFormat)
        }
    }

    /**
     * The sample position is taken from contentBody, so it is null when nothing is loaded; a
     * finished showcase is saved as -1.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(SavedInstanceStateKey.CONTENT_ID.name, contentId)
        outState.putInt(SavedInstanceStateKey.SHOWCASE_STEP.name, showcaseStep?.rawValue ?: -1)
        outState.putString(SavedInstanceStateKey.OPENED_POSITION_FOR_SAMPLE.name, contentBody?.lastOpenedPosition)
        outState.putString(SavedInstanceStateKey.REQUEST_QUEUE_ITEM_UUID.name, requestUuid)
        outState.putBoolean(SavedInstanceStateKey.IS_RENTAL_CONTENT_EXPIRATION_CHECKED.name, isRentalContentExpirationChecked)
        outState.putBoolean(SavedInstanceStateKey.IS_EXPIRED_CONTENT.name, isExpiredContent)
        outState.putBoolean(SavedInstanceStateKey.IS_NEW_CONTENT_ADDED.name, isNewContent)
        outState.putBoolean(SavedInstanceStateKey.IS_SYNC_CONTENT_DESCRIPTION_REQUIRED.name, isSyncContentDescriptionRequired)
        observers.forEach { it.onSaveInstanceState(outState) }
    }

    /**
     * Visible bars keep only the layout-fullscreen flag; hidden bars switch to sticky immersive
     * fullscreen, which hides the system bars.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            val state = if (navigationBar.toolBarState.isVisible()) {
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            } else {
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN
            }

            window.decorView.systemUiVisibility = state
        }
    }

    /**
     * OPEN_BOOK_FAILED closes the viewer; END_GUIDE_OPERATIONS requires a loaded contentBody and
     * closes only for dialogType 0; OPEN_ANOTHER_BOOK_FAILED and MINI_STORE_WEB_VIEW do nothing.
     */
    override fun onPositiveClick(dialogType: Int, tag: String, extra: Bundle) {
        when (tag) {
            FragmentTag.OPEN_BOOK_FAILED.name -> finish()
            FragmentTag.END_GUIDE_OPERATIONS.name -> {
                contentBody!!
                if (dialogType == 0) {
                    finish()
                }
            }
            FragmentTag.OPEN_ANOTHER_BOOK_FAILED.name, FragmentTag.MINI_STORE_WEB_VIEW.name -> {}
            // The forced-logout result is RESULT_CANCELED with IS_FORCED_LOGOUT set. Content that
            // is not FULL also has its download cancelled and its pages synced.
            GenericPublusApplicationActivity.FragmentTag.FORCE_LOGOUT.name -> {
                val resIntent = Intent()
                val resExtras = Bundle()
                resExtras.putBoolean(ResultBundleKey.IS_FORCED_LOGOUT.name, true)
                setResult(Activity.RESULT_CANCELED, resIntent.putExtras(resExtras))
                if (contentItem?.contentType != ContentType.FULL) {
                    app.rental.expiry.Diagnostics.cancelDownload(contentId)
                    app.tasks.SyncThread(applicationContext).syncPages(contentId)
                }
                // super.finish() skips this class's finish(), which would otherwise replace the
                // forced-logout result with the normal result intent.
                super.finish()
                // ログイン状態でなければログイン画面を開く
                val cookieURI = app.error.SessionInitializer.getWebViewUrlParser().baseUrl.toURI()
                val cookieStore = app.error.EbookCookieManager.getInstance()
                // The login screen opens unless the cookies for the web view base URL hold "login"
                // equal to "true".
                if (cookieStore.parseCookies(cookieURI)["login"] != "true") {
                    startActivity(Intent(this, LoginWebViewActivity::class.java))
                }
            }
            else -> super.onPositiveClick(dialogType, tag, extra)
        }
    }

    /**
     * When settings close while the page is still loading, the remembered previous mode is cleared
     * so the bar stays in PageNotFixed; otherwise the default mode returns.
     */
    override fun onNegativeClick(dialog: Bundle, tag: String) {
        if (tag == FragmentTag.SETTINGS.name) {
            if (viewer.loadingState.loading) {
                navigationBar.toolBarState.previousMode = null
                navigationBar.applyMode(NavigationBarMode.PageNotFixed)
            } else {
                navigationBar.restoreDefaultMode()
            }
        } else {
            super.onNegativeClick(dialog, tag)
        }
    }

    /**
     * 閲覧状況の送信リクエストをキューに登録する
     */
    fun enqueueReadingProgress(content: Content) {
        // Same FULL-only guard as markAsReading, so samples never queue progress.
        if (contentType != ContentType.FULL &&
                contentItem?.contentType != ContentType.FULL) {
            return
        }

        // The queued entry pairs the content id with this screen's requestUuid; repeated calls
        // from one screen, including after recreation, use the same UUID.
        val entryKey = content.id
        val uuidString = requestUuid
        val realmConfiguration = app.error.SessionInitializer.buildRealmConfiguration(this)
        val deferred = app.deferred.Promise<Boolean>()
        var transactionAsyncTask: RealmAsyncTask? = null
        try {
            val realm = Realm.getInstance(realmConfiguration)
            // The insert runs as an asynchronous Realm transaction, whose success and error
            // handlers receive the realm and the shared deferred.
            transactionAsyncTask = realm.executeTransactionAsync(
                app.velririo.ContentInsertTransaction(entryKey, uuidString),
                app.velririo.DeleteSuccess(realm, deferred),
                app.velririo.DeleteError(realm, deferred))
        } catch (e: Throwable) {
            // Any Throwable from opening Realm or starting the transaction is wrapped in
            // ApiUnexpectedErrorResult and passed to the deferred, so the handlers below still see
            // a result.
            deferred.m(ApiUnexpectedErrorResult(e))
        }
        // The registered handler cancels the transaction task when it exists; it is null if Realm
        // failed to open.
        deferred.a(h6.a_2 { _, _, _ -> transactionAsyncTask?.cancel() })
        deferred.b(app.epub.viewer.LoadOnEventConsumer(this))
    }

    /**
     * Goes through finish(), so the normal result intent is built.
     */
    fun onCloseRequested() {
        finish()
    }

}
