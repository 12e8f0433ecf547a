/*
 * Hosts a book reader inside a FrameLayout. A MarsView or a BookView lays out the pages, and a
 * full-size selection overlay and a scroll-indicator view sit above it. Settings such as
 * animation, gesture, scale and colors are kept in fields and pushed into whichever engine exists,
 * MarsView first when both do; createBookView copies them onto each new BookView. Navigation and
 * page queries turn 1-based page numbers and location URIs into engine calls, and answer through
 * callbacks, some at once and some when an engine reports back. For BookView, refreshLayout opens
 * a loading state that ViewerStageListener closes, and work queued meanwhile in pendingRunnables
 * runs at that point; reset tears down both engines, their caches and all pending state.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.welvimex.android.chogazo.core.BookView;
import jp.welvimex.android.chogazo.core.ImageMap;
import jp.welvimex.android.chogazo.core.LoadExecutor;
import jp.welvimex.android.chogazo.core.SheetLayout;
import jp.welvimex.android.mars.core.BooleanCallback;
import jp.welvimex.android.mars.core.ContentEvent;
import jp.welvimex.android.mars.core.ContentEventListener;
import jp.welvimex.android.mars.core.DisplayablePageProvider;
import jp.welvimex.android.mars.core.MainThreadTask;
import jp.welvimex.android.mars.core.MarsView;
import jp.welvimex.android.mars.core.NavErrorHandler;
import jp.welvimex.android.mars.core.NavigationNotificationListener;
import jp.welvimex.android.mars.core.OpfErrorHandler;
import jp.welvimex.android.mars.core.Orientation;
import jp.welvimex.android.mars.core.PageFlags;
import jp.welvimex.android.mars.core.PageLayoutController;
import jp.welvimex.android.mars.core.ShowMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pagerender.PageKey;
import pagerender.PageLayout;
import pagerender.PagePlacement;
import app.epubcfi.EpubCfiUtils;
import app.color.ColorValue;
import app.epub.EpubBook;
import app.epub.StringExtractor;
import error.BitmapLoadException;
import error.DocumentException;
import error.PageLoadException;
import reader.Advertisement;
import reader.AdvertisementViewProvider;
import app.bookreader.ClearTask;
import reader.CustomViewListener;
import jp.welvimex.android.mars.core.MarsView.DefaultVideoPosterProvider;
import app.bookreader.DrawableView;
import app.bookreader.ErrorListener;
import reader.ExternalMediaPlayerListener;
import app.bookreader.FadeDrawable;
import reader.FileScrambleListener;
import app.bookreader.ViewPoolContract;
import app.bookreader.Index;
import app.bookreader.JsonObjectList;
import reader.MessageListener;
import app.bookreader.OverlayView;
import app.bookreader.PageBounds;
import app.bookreader.PageLinkUtils;
import app.bookreader.PageMap;
import app.bookreader.PageStateListener;
import app.bookreader.PageStateListener2;
import app.bookreader.PageViewManager;
import widget.BlockNavigator;
import reader.ScaleListener;
import app.bookreader.ScrollListener;
import app.bookreader.SelectionHandle;
import app.bookreader.HandleRenderer;
import reader.SelectionListener;
import app.bookreader.ValueCallback2;
import app.bookreader.ViewConfig;
import app.bookreader.ViewerException;
import sdk.util.SdkHelper;
import app.texture.QueueWorker;
import util.Enums;

public class BookPageView extends FrameLayout {

    /* UTILITY */

    public static final IndexComparator indexComparator = new IndexComparator();

    /**
     * Layout and display settings read by applyMarsViewStyle, applyBookViewSettings and
     * applyPaginationMode; a changed field reaches the engines only when one of those methods
     * runs, as refreshLayout and onSizeChanged make them do.
     */
    public final ViewConfig configuration;

    /**
     * Checked before bookView by every method that can serve either engine, so it takes priority
     * when both are set; reset releases it and removes it from this layout.
     */
    @Nullable
    public MarsView marsView;
    /**
     * Created by createBookView and inserted as the bottom child; reset pauses it, stops its
     * loader workers, releases its pager and removes it.
     */
    @Nullable
    public BookView bookView;
    /**
     * Registered as the page-changed listener of both engines; it keeps the last page, page
     * numbers and time used to build each PageChangeEvent, and resetAnalysis clears them.
     */
    public final PageChangeNotifier pageChangeNotifier;

    public final AccessScrollHandler accessScrollHandler;
    public final ViewerStageListener viewerStageListener;
    /**
     * Tracks whether a BookView load is in progress; while it is, getCurrentPageNumbers returns
     * null and fetchCurrentPageNumbers queues its answer in pendingRunnables.
     */
    public final LoadingState loadingState = new LoadingState();
    /**
     * Backed by a ConcurrentHashMap, so adding a task while LoadingState drains the set cannot
     * throw ConcurrentModificationException; reset clears it, and tasks queued at that moment are
     * never run.
     */
    public final Set<Runnable> pendingRunnables;
    public final NoopPageListener pageListener;
    public final PageManipulationListener pageManipulationListener;
    /**
     * One PageFlags object that applyMediaPlaybackPolicy rewrites in place and hands to MarsView
     * each time a media type changes.
     */
    public final PageFlags mediaPlaybackPolicy;
    public final NoopListener noopListener;
    public final LenientOpfErrorHandler opfErrorHandler;
    public final LenientNavErrorHandler navErrorHandler;
    public final DisplayablePageProviderImpl displayablePageProvider;
    public final ArrayList<Object> pendingActions;
    /**
     * Holds page-number callbacks waiting for MarsView to evaluate a navigation point, keyed by
     * request id; resetAnalysis answers every waiting one with -1.
     */
    public final PageNavigationListener pageNavigationListener;
    /**
     * Tracks the pages BookView shows: it is paused while a finger is down, fed the current page
     * statuses after touch-up and after each jump, and reset whenever the page layout is rebuilt.
     */
    public final PageViewManager viewController;

    /**
     * Read by ordinal in applyPageTransitionAnimation, and by PageChangeNotifier, where SCROLL
     * without a tap turns off the filter for repeated page numbers.
     */
    public PageAnimationType pageAnimationType = PageAnimationType.SLIDE;
    public JsonEventListener jsonEventListener = new JsonEventListener();
    /**
     * Spine-to-page positions used by navigateTo for spine-index URIs with BookView; the size of
     * its pageViews list is subtracted in getPageCountWithoutAdvertisement, and reset empties both
     * lists.
     */
    @NonNull
    public PageMap pageMarkers = new PageMap();
    public PageChangingGesture pageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;
    /**
     * BACKGROUND_COLOR selects BookView's PER_LAYER drawing and any other value ALL_AT_ONCE, both
     * here in effect and in createBookView.
     */
    public DrawingColorStyle drawingColorOnLoading = DrawingColorStyle.BLANK_SPACE_COLOR;
    /**
     * Only compared with PAUSE_ON_FILE_CHANGE, in applyMediaPlaybackPolicy.
     */
    public MediaPlayingType videoPlayingType = MediaPlayingType.PAUSE_ON_PAGE_CHANGE;

    /**
     * 広告のライフサイクルを管理する
     */
    @Nullable
    public AdvertisementManager advertisements = null;
    /**
     * Replaced as a whole by setTextHighlightData and returned as JSON text by
     * getTextHighlightData.
     */
    @NonNull
    public JsonObjectList textHighlightData = new JsonObjectList();

    /**
     * getCacheData returns this value when it is set and fallbackCacheData otherwise; reset clears
     * only this one, so the fallback is served afterwards.
     */
    @Nullable
    public String cacheData = null;
    @Nullable
    public String fallbackCacheData = null;
    /**
     * When set, reset removes this book's entries from OcfContentProvider's book and file caches,
     * deletes the cached files, and then clears the field.
     */
    @Nullable
    public ContentDecrypter contentSource;
    /**
     * A single view draws both scroll indicators: its primary drawable is configuration.startIcon
     * (vertical) and its secondary one is configuration.endIcon (horizontal).
     */
    @NonNull
    public DrawableView scrollIndicatorView;
    /**
     * Turns the Mars view's spreads when a page turn asks for the next or previous block; set by
     * the reader when it opens a reflowable book.
     */
    @Nullable
    public BlockNavigator blockNavigator;

    /* SELECTION STATE */

    /**
     * 選択マーカーの始点をハンドリングするリスナー
     */
    @Nullable
    public HandleRenderer startSelectionHandle;
    /**
     * 選択マーカーの終点をハンドリングするリスナー
     */
    @Nullable
    public HandleRenderer endSelectionHandle;
    /**
     * Added in the constructor before the selection handles are built, because the default
     * SelectionHandle objects draw on it.
     */
    @Nullable
    public OverlayView selectionView;
    @Nullable
    public PageBounds startSelectionCursor;
    @Nullable
    public PageBounds endSelectionCursor;
    /**
     * The selection rectangles and points are final and reused, so their values are updated in
     * place rather than replaced.
     */
    @NonNull
    public final RectF startSelectionRect = new RectF();
    @NonNull
    public final RectF endSelectionRect = new RectF();
    @NonNull
    public final PointF startSelectionPoint = new PointF();
    @NonNull
    public final PointF endSelectionPoint = new PointF();
    /**
     * Holds at most one pending search callback, placed there by setStartSearchCallback.
     */
    @NonNull
    public final SearchResultListener searchResultListener = new SearchResultListener();
    /**
     * 最後のマルチタッチイベント
     */
    @Nullable
    public MotionEvent lastMultiTouchEvent;
    @Nullable
    public View videoLoadingProgressView = null;

    /* CUSTOM LISTENER */

    @Nullable
    public PageChangeListener pageChangeListener;
    /**
     * Not marked nullable, yet nothing sets it by default; PageChangeNotifier checks it for null
     * before each use.
     */
    public ScrollListener endOfBookListener;
    @Nullable
    public PageStateListener analysisListener;
    @Nullable
    public PageStateListener2 drawListener;
    @Nullable
    public TapEventListener tapEventListener;

    /* DEFAULT SHARED CONFIGURATION */

    public float maxClampedScale = 4.0f;
    public int slideAnimationDuration = 250;
    public int curlAnimationDuration = 250;
    /**
     * The setter clamps the threshold to 0.01 to 0.99 and truncates it to two decimals; this
     * initial value does not pass through the setter.
     */
    public float pageTransitionThreshold = 0.5f;
    public boolean keepScale = false;
    /**
     * An alpha of 128 out of 255 makes link rectangles about half transparent; only BookView is
     * given this color.
     */
    public int linkRectColor = Color.argb(128, 0xFF, 0x99, 0x00);
    public int fileScrambleKey = 0;
    public MediaPlayingType audioPlayingType;

    public BookPageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        configuration = new ViewConfig();
        pageChangeNotifier = new PageChangeNotifier();
        accessScrollHandler = new AccessScrollHandler();
        viewerStageListener = new ViewerStageListener();
        // Collections.newSetFromMap gives a Set view with the concurrency of the ConcurrentHashMap
        // behind it.
        pendingRunnables = Collections.newSetFromMap(new ConcurrentHashMap<Runnable, Boolean>());
        pageListener = new NoopPageListener();
        pageManipulationListener = new PageManipulationListener();
        mediaPlaybackPolicy = new PageFlags();
        audioPlayingType = MediaPlayingType.PAUSE_ON_PAGE_CHANGE;
        videoPlayingType = MediaPlayingType.PAUSE_ON_PAGE_CHANGE;
        noopListener = new NoopListener();
        opfErrorHandler = new LenientOpfErrorHandler();
        navErrorHandler = new LenientNavErrorHandler();
        displayablePageProvider = new DisplayablePageProviderImpl();
        pendingActions = new ArrayList<>();
        pageNavigationListener = new PageNavigationListener();
        viewController = new PageViewManager(this);

        // Added before the default selection handles are created, since they are built on
        // selectionView.
        selectionView = new OverlayView(context);
        addView(selectionView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Passing null installs the default SelectionHandle objects for the start and end of a
        // selection.
        setStartSelectionHandle(null);
        setEndSelectionHandle(null);
        // Both icons must be non-null, because applyScrollIndicators calls setCallback on them
        // without a check.
        configuration.startIcon = getDefaultVerticalScrollIndicator();
        configuration.endIcon = getDefaultHorizontalScrollIndicator();
        // Added after selectionView, so it draws above it and above the BookView that
        // createBookView inserts at index 0.
        scrollIndicatorView = new DrawableView(context);
        addView(scrollIndicatorView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * 検索結果を受け取るコールバックを設定する。
     * 待機中のコールバックがあれば先に結果を通知する。
     * @param callback 検索結果を受け取るコールバック
     */
    private void setStartSearchCallback(@NonNull ValueCallback2<SdkHelper> callback) {
        // Without a MarsView the new callback is dropped and never called.
        if (marsView == null) {
            return;
        }
        SearchResultListener listener = searchResultListener;
        // A callback still waiting is answered before being replaced, so at most one is pending
        // and none is left without an answer.
        ValueCallback2<SdkHelper> previous = listener.searchCallback;
        if (previous != null) {
            listener.searchCallback = null;
            previous.accept(SdkHelper.INSTANCE);
        }
        listener.searchCallback = callback;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // With a BookView, the page tracker is paused while a finger is down, and ACTION_DOWN also
        // posts a ClearTask to the tracker's handler.
        if (bookView != null) {
            PageViewManager vc = this.viewController;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    vc.paused.set(true);
                    vc.handler.post(new ClearTask(vc));
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // UP and CANCEL both resume the tracker, so an interrupted gesture does not
                    // leave it paused.
                    vc.paused.set(false);
                    break;
            }
        }

        boolean result = super.dispatchTouchEvent(ev);

        // Each multi-touch event is copied, because the framework may reuse ev after dispatch; the
        // previous copy is recycled first so the pooled event goes back.
        if (ev.getPointerCount() >= 2) {
            if (lastMultiTouchEvent != null) {
                lastMultiTouchEvent.recycle();
                lastMultiTouchEvent = null;
            }
            lastMultiTouchEvent = MotionEvent.obtain(ev);
        }
        /* 処理されなかった移動イベントは DOWN として再送する */
        if (!result && ev.getAction() == MotionEvent.ACTION_MOVE) {
            MotionEvent down = MotionEvent.obtain(ev);
            down.setAction(MotionEvent.ACTION_DOWN);
            super.dispatchTouchEvent(down);
        }

        if (bookView != null) {
            switch (ev.getAction()) {
                // After a touch-up the tracker gets the pages now shown, together with whether
                // BookView is still animating.
                case MotionEvent.ACTION_UP:
                    List<BookView.PageStatus> statuses = bookView.getCurrentPageStatuses();
                    if (statuses != null) {
                        viewController.updatePages(statuses, bookView.isAnimating());
                    }
                    break;
            }
        }

        return result;
    }

    /* POLICY */

    public final void reset() {
        // Drops the open book's cached data before the engines are torn down.
        if (contentSource != null) {
            String pkg = contentSource.context.getPackageName();
            OcfContentProvider.Entry entry = contentSource.source;
            // The shared static caches are changed only while their own monitor is held, so other
            // code synchronizing on them never sees a half-updated map.
            synchronized (OcfContentProvider.bookCache) {
                OcfContentProvider.bookCache.remove(entry.id);
            }

            String bookId = entry.id;
            if (bookId != null) {
                synchronized (OcfContentProvider.fileCache) {
                    // Entries are removed through the iterator, which lets the loop delete while
                    // walking the map without ConcurrentModificationException.
                    for (Iterator<Map.Entry<String, File>> iterator = OcfContentProvider.fileCache
                            .entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry<String, File> cacheEntry = iterator.next();
                        String path = cacheEntry.getKey();
                        String key = null;
                        // The key is the path up to and including the first '/' found at or after
                        // the base path's length. For example, with a base path of length 10 and
                        // the next '/' at index 17, the key is the first 18 characters; a path
                        // with no such slash gets a null key and is kept.
                        int start = path.indexOf('/', OcfContentProvider.basePath(pkg).length());
                        if (start >= 0) {
                            key = path.substring(0, start + 1);
                        }
                        // An entry matches only when bookId equals that prefix, trailing slash
                        // included; its file is then deleted along with the entry.
                        if (bookId.equals(key)) {
                            iterator.remove();
                            cacheEntry.getValue().delete();
                        }
                    }
                }
            }

            contentSource = null;
        }

        if (advertisements != null) {
            advertisements.reset();
        }

        // Recycled so the pooled copy goes back before the field is cleared.
        if (lastMultiTouchEvent != null) {
            lastMultiTouchEvent.recycle();
            lastMultiTouchEvent = null;
        }

        // Released before it is removed from the view hierarchy.
        if (marsView != null) {
            marsView.release();
            removeView(marsView);
            marsView = null;
        }

        if (bookView != null) {
            bookView.onPause();
            LoadExecutor executor = bookView.loadExecutor;
            // Each worker is flagged cancelled and interrupted, and the queue is then emptied, so
            // loads stop and nothing queued is picked up afterwards.
            for (QueueWorker worker : executor.workers) {
                if (worker != null) {
                    worker.cancelled = true;
                    worker.interrupt();
                }
            }
            executor.queue.clear();
            bookView.releasePager();
            removeView(bookView);
            bookView = null;
        }

        // Tasks waiting for the end of a load are dropped without running, so their callbacks are
        // never answered.
        pendingRunnables.clear();
        resetAnalysis();

        // The indicator slots go back to a single null entry, and drawn is cleared so the next
        // frame redraws from scratch.
        DrawableView indicatorView = scrollIndicatorView;
        indicatorView.slots.clear();
        indicatorView.slots.add(null);
        indicatorView.drawn = false;

        pendingActions.clear();
        cacheData = null;

        pageMarkers.pageIndexes.clear();
        pageMarkers.pageViews.clear();
        viewController.reset();
    }

    /**
     * What holds the book's pagination, dropped when the core starts counting pages again (and
     * on reset): the last page reported, and the page-number requests still waiting.
     */
    public final void resetAnalysis() {
        // Restores the values PageChangeNotifier starts with, so the next page change reports
        // fromPage and elapsed time as -1.
        PageChangeNotifier notifier = pageChangeNotifier;
        notifier.lastPage = -1;
        notifier.lastPageNumbers = null;
        notifier.lastTimestamp = -1L;

        PageNavigationListener navigationListener = this.pageNavigationListener;
        // The callbacks are copied and the map cleared before any is called, so a callback that
        // registers a new request is neither wiped nor answered in this pass; each waiting request
        // gets -1.
        if (navigationListener.blankPages.size() != 0) {
            SparseArray<ValueCallback2<Integer>> callbacks = navigationListener.blankPages.clone();
            navigationListener.blankPages.clear();
            for (int i = 0; i < callbacks.size(); i++) {
                callbacks.valueAt(i).accept(-1);
            }
        }
    }

    /**
     * 指定された位置へ移動する。
     * @param uri 位置を示す {@link Uri}
     * @param callback 遷移可否
     */
    public final void navigateTo(@NonNull Uri uri, @Nullable ValueCallback2<Boolean> callback) {
        // Stays -1 unless the BookView branch resolves a page.
        int pageIndex = -1;
        Boolean result;
        if (marsView != null) {
            BooleanResultCallback resultCallback = null;
            String text;
            int mode;
            MarsView.Position point;
            try {
                if (uri != null) {
                    String uriString = uri.toString();
                    // For a '#epubcfi(' link only the leading '#' is dropped.
                    if (uriString.startsWith("#epubcfi(")) {
                        text = uriString.substring(1);
                    } else {
                        Uri normalizedUri = PageLinkUtils.normalizeUri(uri);
                        if (normalizedUri != null) {
                            // A fragment other than an '-acs-position-' one is dropped by taking
                            // only the normalized path; an acs-position fragment is kept in the
                            // full normalized string.
                            if (uri.getFragment() != null && !uri.getFragment().startsWith("-acs-position-")) {
                                text = normalizedUri.getPath();
                            } else {
                                text = normalizedUri.toString();
                            }
                        } else {
                            text = null;
                        }
                    }
                } else {
                    text = null;
                }
                // Input that cannot be resolved throws ViewerException, which is caught below and
                // answered with false.
                if (text == null) {
                    throw new ViewerException(10, null);
                }
                // The tests run in order: a CFI in parentheses first (simplified, then merged),
                // then an acs-position fragment, then a char index, then a spine index; anything
                // else falls to the decoded original URI.
                if (text.startsWith("epubcfi(") && text.endsWith(")")) {
                    String simplified = EpubCfiUtils.simplifyCfi(text);
                    text = EpubCfiUtils.mergeCfi(simplified);
                    mode = 2;
                    point = null;
                } else if (text.contains("#-acs-position-")) {
                    mode = 3;
                    point = null;
                } else if (PageLinkUtils.isCharIndex(text)) {
                    point = PageLinkUtils.parseCharIndex(text);
                    if (point == null) {
                        throw new ViewerException(10, null);
                    }
                    mode = 4;
                } else if (text.startsWith("spine-index:")) {
                    if (!text.startsWith("spine-index:")) {
                        point = null;
                    } else {
                        point = new MarsView.Position(PageLinkUtils.parseIndex(text) - 1, 0);
                    }
                    if (point == null) {
                        throw new ViewerException(10, null);
                    }
                    mode = 5;
                } else {
                    // The fallback uses the decoded original URI, not the normalized one.
                    text = Uri.decode(uri.toString());
                    mode = 1;
                    point = null;
                }
            } catch (ViewerException e) {
                notifyResult(callback, Boolean.FALSE);
                return;
            }

            // Without a callback MarsView is given null and no result is reported.
            if (callback != null) {
                resultCallback = new BooleanResultCallback(callback);
            }
            // The switch compares the value of Enums.ordinal(mode), not mode itself; each matched
            // engine call returns at once, and MarsView reports the outcome later through
            // resultCallback.
            switch (Enums.ordinal(mode)) {
                case 0:
                    marsView.moveToHref(text, resultCallback);
                    return;
                case 1:
                    marsView.moveToCfi(text, resultCallback);
                    return;
                case 2:
                    marsView.moveToPosition(text, resultCallback);
                    return;
                case 3:
                    marsView.moveToSpineItem(point != null ? point.x : -1,
                            point != null ? point.y : pageIndex, resultCallback);
                    return;
                case 4:
                    marsView.moveToSpineItem(point != null ? point.x : pageIndex, 0, resultCallback);
                    return;
                // Any other value is answered with false.
                default:
                    result = Boolean.FALSE;
                    break;
            }
        } else if (bookView != null) {
            // With BookView, a spine-index URI goes through pageMarkers, and findPosition's result
            // minus one is the page index, so a result of 0 gives -1 and a false answer.
            if (uri.toString().startsWith("spine-index:")) {
                int spineIndex = PageLinkUtils.parseIndex(uri.toString());
                pageIndex = -1 + pageMarkers.findPosition(spineIndex);
            } else {
                // A char-index URI is accepted only when its first coordinate is inside the
                // non-blank page count; with 100 such pages, 0 to 99 pass.
                MarsView.Position position = PageLinkUtils.parseCharIndex(uri.toString());
                if (position != null) {
                    int index = position.x;
                    if (index >= 0 && index < bookView.getPageCountWithoutBlankPage()) {
                        pageIndex = index;
                    }
                } else {
                    // Other URIs are looked up first as a sheet key and, when that gives -1, as a
                    // sheet location.
                    Uri normalizedUri = PageLinkUtils.normalizeUri(uri);
                    if (normalizedUri != null) {
                        String uriString = normalizedUri.toString();
                        String cfi;
                        if (uriString.startsWith("#epubcfi(")) {
                            cfi = uriString.substring(1);
                        } else {
                            cfi = Uri.decode(uriString);
                        }
                        if (cfi == null) {
                            throw new IllegalArgumentException("cfi is null");
                        }
                        SheetLayout sheetLayout = bookView.pager;
                        int keyIndex;
                        if (sheetLayout == null) {
                            keyIndex = -1;
                        } else {
                            keyIndex = sheetLayout.indexOfKey(cfi);
                        }
                        if (keyIndex == -1) {
                            SheetLayout locationLayout = bookView.pager;
                            if (locationLayout != null) {
                                pageIndex = locationLayout.indexOfLocation(cfi);
                            }
                        } else {
                            pageIndex = keyIndex;
                        }
                    }
                }
            }
            // A jump resets the tracker before feeding it the new pages, since its old pages no
            // longer apply; the answer is true at once, without waiting for the pages to draw.
            if (pageIndex >= 0) {
                bookView.jumpToPage(pageIndex);
                List<BookView.PageStatus> statuses = bookView.getCurrentPageStatuses();
                if (statuses != null) {
                    viewController.reset();
                    viewController.updatePages(statuses, bookView.isAnimating());
                }
                result = Boolean.TRUE;
            } else {
                result = Boolean.FALSE;
            }
        } else {
            result = Boolean.FALSE;
        }
        notifyResult(callback, result);
    }

    /**
     * 現在開いているページのページ番号列を取得する。
     *
     * @return ページ番号列
     */
    @Nullable
    public int[] getCurrentPageNumbers() {
        // Answers the shown pages as sorted 1-based numbers; null comes back when MarsView has no
        // index list, when BookView is loading or has none, and when neither engine exists.
        int[] positions = null;
        if (marsView != null) {
            List<Integer> indexes = marsView.getCurrentPageIndexes();
            if (indexes == null) {
                return null;
            }
            positions = toPageNumbers(indexes);
        } else if (bookView != null) {
            if (loadingState.loading) {
                return null;
            }
            List<Integer> indexes = bookView.getCurrentPageIndexes();
            if (indexes == null) {
                return null;
            }
            positions = toPageNumbers(indexes);
        }
        return positions;
    }

    /**
     * 広告を除いたページ数を取得する。
     *
     * @return ページ数
     */
    public int getPageCountWithoutAdvertisement() {
        // For example, with an advertisement manager, 120 non-blank BookView pages and 2 entries
        // in pageMarkers.pageViews, the result is 118. Without a manager the total page count is
        // used before subtracting, and with only a MarsView its count is returned unchanged.
        int pageCount = getTotalPageCount();
        if (bookView != null) {
            if (advertisements != null) {
                pageCount = bookView.getPageCountWithoutBlankPage();
                if (pageCount <= 0) {
                    return -1;
                }
            }
            pageCount = pageCount - pageMarkers.pageViews.size();
        }
        return pageCount;
    }

    /**
     * 選択テキストの範囲を取得する。
     * @return 範囲を示す {@link Uri}。取得できない場合は {@code null}
     */
    @Nullable
    public Uri getSelectionRange() {
        // Only a CFI that EpubCfiUtils.splitCfi splits into exactly three parts is returned, with
        // '#' put in front; any other CFI, or no MarsView, gives null.
        String cfi = marsView != null ? marsView.getCfiFromPreviousSelection() : null;
        String normalizedCfi;
        if (cfi != null && EpubCfiUtils.splitCfi(cfi).size() == 3) {
            normalizedCfi = "#" + cfi;
        } else {
            normalizedCfi = null;
        }
        return normalizedCfi != null ? Uri.parse(normalizedCfi) : null;
    }

    /* CREATE */

    @NonNull
    public final BookView createBookView() {
        PageKey[] keys = null;
        // Inserted at child index 0 so that selectionView and scrollIndicatorView, added in the
        // constructor, draw over it.
        bookView = new BookView(getContext(), null);
        addView(bookView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Stored settings are copied onto the new view, since the setters reach only an engine
        // that exists when they run.
        bookView.setMaxScale(maxClampedScale);
        bookView.setKeepScale(keepScale);
        bookView.setSlideAnimationDuration(slideAnimationDuration);
        bookView.setLinkRectColor(linkRectColor);
        bookView.setPageTransitionThreshold(pageTransitionThreshold);
        bookView.setTapEventListener(new TapLinkResolver());
        bookView.setOnDrawListener(new DrawListener());
        bookView.setOnPageChangedListener(pageChangeNotifier);
        bookView.setOnAccessScrollListener(new NoopScrollListener());
        bookView.pageStateListeners.add(pageManipulationListener);
        bookView.setPinchGestureListener(new PinchGestureListener());
        bookView.setPageManipulationCompleteListener(new PageStatusArrayConverter());
        // Each advertisement deployment reserves one blank page through a PageKey with page -1;
        // setBlankPageData is not called at all when no manager exists.
        if (advertisements != null) {
            BookView base = bookView;
            Advertisement[] array = advertisements.deployments.toArray(new Advertisement[0]);
            if (array != null) {
                List<PageKey> pageKeys = new ArrayList<>();

                for (Advertisement ad : array) {
                    StringBuilder builder = new StringBuilder("advertisement-");
                    String key = builder.append((String) null).toString();
                    pageKeys.add(new PageKey(key, -1));
                }

                keys = pageKeys.toArray(new PageKey[0]);
            }
            base.setBlankPageData(keys);
        }
        bookView.setOnDrawingAreaChangedListener(new NoopBookViewListener());
        bookView.setViewerStageChangeListener(viewerStageListener);
        // Same mapping as in setDrawingColorOnLoading.
        bookView.setPageDrawingStyle(drawingColorOnLoading == DrawingColorStyle.BACKGROUND_COLOR
                ? BookView.PageDrawingStyle.PER_LAYER : BookView.PageDrawingStyle.ALL_AT_ONCE);
        // These run after bookView is set, since each checks for it; the animation and gesture
        // methods configure MarsView instead when one also exists.
        applyPageTransitionAnimation();
        applyPageChangingGesture();
        applyScrollIndicators();
        applyBookViewSettings();
        return bookView;
    }

    /* UPDATE */

    public final void getCurrentLocation(@NonNull final ValueCallback2<Uri> callback) {
        // With MarsView, the answer is immediate when the navigation state matches the current
        // spread; otherwise the callback joins its URL listeners and is answered later.
        if (marsView != null) {
            PageUriCallback uriCallback = new PageUriCallback(callback);
            MarsView.PageNavigationState pageNavigationState = marsView.pageNavigationState;
            if (pageNavigationState.matchesCurrentSpread()) {
                uriCallback.accept(pageNavigationState.pages.get(pageNavigationState.index).text);
            } else {
                pageNavigationState.urlListeners.valueListeners.add(uriCallback);
            }
        } else {
            // With BookView, the current sheet's source location is parsed as a Uri; no pager, no
            // sheet or no location gives null, and the callback is answered in every branch.
            if (bookView != null) {
                int index = bookView.getCurrentPageIndex();
                SheetLayout sheetLayout = bookView.pager;
                PagePlacement sheet;
                String location;
                if (sheetLayout != null && (sheet = sheetLayout.getSheetItem(index)) != null) {
                    location = sheet.source.getLocation();
                } else {
                    location = null;
                }
                if (location != null) {
                    callback.accept(Uri.parse(location));
                    return;
                }
            }
            callback.accept(null);
        }
    }

    /**
     * レイアウトをリフレッシュする。
     */
    public final void refreshLayout(boolean keepLoadingView) {
        // The styles are applied before the rebuild, so the new sheet list is built with them.
        applyScrollIndicators();
        applyMarsViewStyle();
        applyBookViewSettings();
        if (bookView != null) {
            // Marks a load as started, so page-number queries wait until ViewerStageListener
            // reports the stage ready; the analysis listener hears onNavigate only if no load was
            // already running.
            LoadingState.onLoadStarted(loadingState, keepLoadingView);
            // The tracker is emptied because the sheets are about to be rebuilt.
            viewController.reset();

            SheetLayout sheetLayout = bookView.pager;
            if (sheetLayout != null) {
                sheetLayout.rebuildSheetList();
                sheetLayout.refreshPage(true);
            }
        }
    }

    /* PAGE EVENT NOTIFIER */

    /**
     * 現在開いているページのページ番号列を非同期で取得する。
     */
    public final void fetchCurrentPageNumbers(@NonNull final ValueCallback2<int[]> callback) {
        // With MarsView, a result with at least one page is answered at once; otherwise a one-shot
        // listener waits for the page indexes to change.
        if (marsView != null) {
            int[] positions = getCurrentPageNumbers();
            if (positions != null && positions.length > 0) {
                callback.accept(positions);
                return;
            }
            marsView.addViewerListener(new MainThreadTask() {
                @Override
                public final void onPageIndexesChanged() {
                    // A null index list leaves the listener registered, waiting for the next
                    // change.
                    List<Integer> indexes = BookPageView.this.marsView.getCurrentPageIndexes();
                    if (indexes != null) {
                        int[] positions = BookPageView.toPageNumbers(indexes);
                        callback.accept(positions);
                        BookPageView.this.marsView.removeViewerListener(this);
                    }
                }

                @Override
                public final void onContentLoadFailed() {
                    MarsView view = BookPageView.this.marsView;
                    if (view != null) {
                        view.removeViewerListener(this);
                    }
                    callback.accept(null);
                }
            });
        } else if (loadingState.loading) {
            pendingRunnables.add(new Runnable() {
                @Override
                public final void run() {
                    callback.accept(BookPageView.this.getCurrentPageNumbers());
                }
            });
        } else {
            // Otherwise the answer is immediate, and null when no engine exists.
            callback.accept(getCurrentPageNumbers());
        }
    }

    /* ADVERTISEMENT MANAGEMENT */

    public final void initAdvertisements() {
        // Any previous manager and its deployments are discarded and replaced by a new, empty one.
        if (advertisements != null) {
            advertisements = null;
        }

        AdvertisementManager manager = new AdvertisementManager(this);
        advertisements = manager;
        manager.reset();
        manager.deployments.clear();
    }

    /* RUNTIME ATTRIBUTES */

    public final void zoomTo(@FloatRange(from = 1.0) float scale, @Nullable PointF center) {
        // Without a center, zooming is focused on the middle of this view.
        float x = center != null ? center.x : getWidth() / 2.0f;
        float y = center != null ? center.y : getHeight() / 2.0f;

        if (marsView != null) {
            PageLayoutController pageLayout = marsView.pageLayout;
            // MarsView zooms only while still: no layout animation, no scroll offset and no edge
            // offset; otherwise the call does nothing.
            if (!pageLayout.animating && pageLayout.getScrollOffset() == 0 && marsView.pageViewController.getEdgeOffset() == 0f) {
                // Clamped to 1 through maxScale: with a maxScale of 4, a request of 6 becomes 4
                // and 0.5 becomes 1.
                scale = scale < 1.0f ? 1.0f : scale > marsView.maxScale ? marsView.maxScale : scale;

                // The pinch anchor is reused when its focus equals this center, and rebuilt from
                // the current page layout otherwise.
                if (marsView.pinchAnchor == null || marsView.pinchAnchor.focusX != x || marsView.pinchAnchor.focusY != y) {
                    marsView.pinchAnchor = new MarsView.PinchAnchor(x, y, marsView.pageLayout);
                }

                // Zooms around the page center through the anchor, then lets the page status
                // notifier report if anything changed.
                marsView.applyPinchZoom(marsView.pinchAnchor,
                        marsView.pageLayout.pageWidth / 2.0f, marsView.pageLayout.pageHeight / 2.0f, scale);
                marsView.pageStatusNotifier.notifyIfChanged();
            }
        } else if (bookView != null) {
            // BookView gets the scale as given; this method does not clamp it.
            bookView.zoomAt(x, y, scale, false);
        }
    }

    /**
     * BookViewの設定を更新する。
     */
    public final void applyBookViewSettings() {
        if (bookView == null) {
            return;
        }
        // The spread count comes from configuration.count via applyPaginationMode.
        applyPaginationMode(bookView.getBook());
        // Landscape means width greater than height, so a square view counts as portrait.
        bookView.updateLayoutMode(getWidth() > getHeight(), BookView.ScaleType.FIT_CENTER);
        // fitMode 2 selects vertical scrolling; a zoomMode of 1 gives a gutter scale of 1, and any
        // other value 0.
        bookView.setVerticalScroll(configuration.fitMode == 2);
        bookView.setPageGap(configuration.padding);
        // configuration.offset serves as the background color here and as the frame color in
        // applyMarsViewStyle.
        bookView.setBackgroundColor(configuration.offset);
        bookView.setPageLayoutAreaBackgroundColor(0);
        bookView.setGutterScale(configuration.zoomMode == 1 ? 1.0f : 0.0f);
        bookView.setLockScrollDirection(false);
        bookView.setErrorImages(null);
        // Turns off pageManipulationListener's error-image handling.
        pageManipulationListener.enabled = false;
    }

    public final void applyScrollIndicators() {
        DrawableView indicatorView = scrollIndicatorView;
        Drawable vertical = configuration.startIcon;
        indicatorView.drawn = false;
        Drawable oldVertical = indicatorView.primaryDrawable;
        // The replaced drawable loses its callback and scheduled frames, so it can no longer
        // invalidate or animate the indicator view.
        if (oldVertical != null) {
            oldVertical.setCallback(null);
            indicatorView.unscheduleDrawable(oldVertical);
        }
        indicatorView.primaryDrawable = vertical;
        // The new drawable is attached to the view, so its invalidations redraw the indicators.
        vertical.setCallback(indicatorView);
        indicatorView.refreshDrawables();

        DrawableView horizontalView = scrollIndicatorView;
        Drawable horizontal = configuration.endIcon;
        horizontalView.drawn = false;
        Drawable oldHorizontal = horizontalView.secondaryDrawable;
        if (oldHorizontal != null) {
            oldHorizontal.setCallback(null);
            horizontalView.unscheduleDrawable(oldHorizontal);
        }
        horizontalView.secondaryDrawable = horizontal;
        horizontal.setCallback(horizontalView);
        horizontalView.refreshDrawables();
    }

    /**
     * ビューのサイズが変更された場合、スクロールインジケータとレイアウトを更新する。
     */
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The indicator view takes the new size and is marked for a full redraw.
        DrawableView indicatorView = scrollIndicatorView;
        indicatorView.viewWidth = w;
        indicatorView.viewHeight = h;
        indicatorView.drawn = false;
        indicatorView.invalidate();
        if (advertisements != null) {
            advertisements.reset();
        }
        // refreshLayout reapplies everything that depends on orientation, such as the landscape
        // flags and BookView's layout mode, and rebuilds BookView's sheets.
        refreshLayout(false);
    }

    public final void applyPaginationMode(@Nullable PageLayout book) {
        if (book == null) {
            return;
        }
        // Ordinals 0 to 3 set spreadCount to the same number; any other ordinal leaves it
        // unchanged, and a null book is skipped.
        switch (Enums.ordinal(configuration.count)) {
            case 0:
                book.spreadCount = 0;
                break;
            case 1:
                book.spreadCount = 1;
                break;
            case 2:
                book.spreadCount = 2;
                break;
            case 3:
                book.spreadCount = 3;
                break;
        }
    }

    /**
     * MarsViewの表示スタイルを更新する。
     */
    public final void applyMarsViewStyle() {
        // The default gutter mode, kept unless the zoomMode ordinal is 0 or 2.
        ShowMode gutterMode = ShowMode.SHOW_IF_BOTH_REFLOWABLE;
        if (marsView == null) {
            return;
        }
        // The style object is edited in place and handed back by applyContentViewStyle at the end.
        MarsView.ContentViewStyle style = marsView.getContentViewStyle();
        ColorValue defaultColor = ColorValue.EMPTY;
        style.color = defaultColor;
        style.cursorColor = defaultColor;
        style.visitedLinkColor = defaultColor;
        style.selectionColor = defaultColor;
        style.highlightColor = new ColorValue(-2146991702);
        style.backgroundColor = -16777216;
        // The font size (blockSize) is configuration.alpha percent of 16, rounded, and at least 1.
        // For example, 150 gives 24, and 3 gives round(0.48) = 0, raised to 1.
        style.blockSize = Math.max(Math.round(configuration.alpha * 16 / 100.0f), 1);
        style.scale = -1.0f;
        style.marginTop = 24;
        style.marginBottom = 24;
        style.marginLeft = 10;
        style.marginRight = 10;
        // True in landscape, using the same width-versus-height test as BookView.
        style.layoutFlag = getWidth() > getHeight();
        marsView.setFitPrepaginatedToSideEdge(false);
        style.margin = configuration.padding;
        style.activeTextColor = -16711936;
        style.activeBackgroundColor = -16777216;
        style.inactiveTextColor = -256;
        style.inactiveBackgroundColor = -16777216;
        int pageColor = configuration.offset;
        // 不透明な色のみ受け付ける
        if (pageColor >>> 24 < 255) {
            // pageColor >>> 24 is the alpha byte: 0x80FFFFFF gives 128 and throws, 0xFFFFFFFF
            // gives 255 and passes. The throw comes after earlier fields are written to the style
            // and before applyContentViewStyle runs.
            throw new IllegalArgumentException();
        }
        style.frameColor = pageColor;
        style.userStylesheet = "div, p, span, img, svg { max-width: 100%; max-height: 100%; }img, svg { max-height: 95% !important; }body { margin: 0; width: auto !important; height: auto !important; }html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }pre { white-space: pre-wrap; word-break: break-all; }rt { user-select:none; }* { border-width: initial; outline-width: initial; }fieldset, input, iframe { border-width: 2px; }textarea, input[type=\"color\" i], select, hr { border-width: 1px; }input[type=\"range\" i] { border-width: initial; }";
        style.defaultStylesheet = "body { margin: 0; }html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }* { border-width: initial; outline-width: initial; }";

        // A gravity ordinal of 1 gives layoutMode 2, an ordinal of 2 gives 3, and anything else
        // gives 1.
        switch (Enums.ordinal(configuration.gravity)) {
            case 1:
                style.layoutMode = 2;
                break;
            case 2:
                style.layoutMode = 3;
                break;
            default:
                style.layoutMode = 1;
                break;
        }
        style.enableZoom = true;
        style.enableScroll = true;
        style.fontFamily = configuration.fontFamily;
        // With the setting at -1, the line height is half the base of 24, that is 12; a setting of
        // zero or more would be capped at 0.9 × 24 = 21.6.
        float lineHeightSetting = -1;
        float baseLineHeight = 24;
        float maxLineHeight = 0.9f * baseLineHeight;
        float lineHeight;
        if (lineHeightSetting < 0f) {
            lineHeight = baseLineHeight * 0.5f;
        } else {
            lineHeight = Math.min(lineHeightSetting, maxLineHeight);
        }
        style.lineHeight = lineHeight;
        // Vertical scrolling and orientation follow the same rules used for BookView.
        marsView.setVerticalScroll(configuration.fitMode == 2);
        marsView.setScreenOrientation(getWidth() > getHeight()
                ? Orientation.LANDSCAPE : Orientation.PORTRAIT);
        // A zoomMode ordinal of 0 shows the gutter and 2 hides it; any other keeps
        // SHOW_IF_BOTH_REFLOWABLE.
        switch (Enums.ordinal(configuration.zoomMode)) {
            case 0:
                gutterMode = ShowMode.SHOW;
                break;
            case 2:
                gutterMode = ShowMode.NONE;
                break;
            default:
                break;
        }
        marsView.setGutterMode(gutterMode);
        marsView.applyContentViewStyle();
    }

    public void setDrawingColorOnLoading(@NonNull DrawingColorStyle style) {
        // Stored for BookViews created later, and applied at once to an existing one.
        drawingColorOnLoading = style;
        if (bookView != null) {
            bookView.setPageDrawingStyle(style == DrawingColorStyle.BACKGROUND_COLOR
                    ? BookView.PageDrawingStyle.PER_LAYER : BookView.PageDrawingStyle.ALL_AT_ONCE);
        }
    }

    /* UTILITY */

    public static void notifyResult(@Nullable ValueCallback2 callback, @Nullable Boolean result) {
        // A null callback is skipped, so callers can pass an optional callback straight through.
        if (callback != null) {
            callback.accept(result);
        }
    }

    @NonNull
    public static int[] toPageNumbers(@NonNull List<Integer> indexes) {
        // Turns 0-based indexes into 1-based page numbers sorted ascending: [4, 2] gives [3, 5],
        // and an empty list gives an empty array.
        int[] positions = new int[indexes.size()];
        for (int i = 0, count = indexes.size(); i < count; i++) {
            positions[i] = indexes.get(i) + 1;
        }
        Arrays.sort(positions);
        return positions;
    }

    private Drawable getDefaultHorizontalScrollIndicator() {
        // Each call wraps the resource drawable in a new FadeDrawable.
        Drawable drawable = getResources().getDrawable(jp.omni7.sevennet_br.R.drawable.viewer_scroll_h_a);
        return new FadeDrawable(drawable);
    }

    private Drawable getDefaultVerticalScrollIndicator() {
        Drawable drawable = getResources().getDrawable(jp.omni7.sevennet_br.R.drawable.viewer_scroll_v_a);
        return new FadeDrawable(drawable);
    }

    public final void applyPageTransitionAnimation() {
        // MarsView maps CURL (ordinal 0) to CURL and both SLIDE and SCROLL to SLIDE, so the result
        // depends on PageAnimationType's declaration order.
        if (marsView != null) {
            marsView.setPageTransitionAnimation(pageAnimationType.ordinal() != 0
                    ? MarsView.PageTransitionAnimation.SLIDE : MarsView.PageTransitionAnimation.CURL);
        } else if (bookView != null) {
            // BookView maps SCROLL (ordinal 2) to SCROLL and both CURL and SLIDE to SLIDE.
            bookView.setPageTransitionAnimation(pageAnimationType.ordinal() != 2
                    ? BookView.PageTransitionAnimation.SLIDE : BookView.PageTransitionAnimation.SCROLL);
        }
    }

    public final void applyPageChangingGesture() {
        // The cases follow PageChangingGesture's declaration order, so reordering that enum
        // changes the mapping; ordinal 0 falls to FLICK_AND_SWIPE through the default.
        if (marsView != null) {
            MarsView.PageChangingGesture gesture;
            switch (pageChangingGesture.ordinal()) {
                case 1:
                    gesture = MarsView.PageChangingGesture.FLICK;
                    break;
                case 2:
                    gesture = MarsView.PageChangingGesture.SWIPE;
                    break;
                case 3:
                    gesture = MarsView.PageChangingGesture.DISABLE;
                    break;
                default:
                    gesture = MarsView.PageChangingGesture.FLICK_AND_SWIPE;
                    break;
            }
            marsView.setPageChangingGesture(gesture);
        } else if (bookView != null) {
            // Same mapping for BookView, used only when no MarsView exists.
            BookView.PageChangingGesture gesture;
            switch (pageChangingGesture.ordinal()) {
                case 1:
                    gesture = BookView.PageChangingGesture.FLICK;
                    break;
                case 2:
                    gesture = BookView.PageChangingGesture.SWIPE;
                    break;
                case 3:
                    gesture = BookView.PageChangingGesture.DISABLE;
                    break;
                default:
                    gesture = BookView.PageChangingGesture.FLICK_AND_SWIPE;
                    break;
            }
            bookView.setPageChangingGesture(gesture);
        }
    }

    /**
     * 指定されたページ番号（1始まり）へ移動する。
     */
    public final void moveToPage(@IntRange(from = 1L) int pageNumber, @Nullable ValueCallback2<Boolean> callback) {
        // pageNumber is 1-based: with 200 pages, 1 to 200 are accepted, while 0, 201 or an unknown
        // count of -1 are answered with false.
        int totalPageCount = getTotalPageCount();
        if (totalPageCount != -1 && pageNumber >= 1 && pageNumber <= totalPageCount) {
            if (marsView != null) {
                // MarsView answers later through BooleanResultCallback; a null callback is
                // tolerated because notifyResult skips it.
                marsView.moveToPageIndex(pageNumber - 1, new BooleanResultCallback(callback));
            } else if (bookView != null) {
                // BookView jumps at once, refreshes the tracker and answers true without waiting
                // for drawing.
                bookView.jumpToPage(pageNumber - 1);
                List<BookView.PageStatus> statuses = bookView.getCurrentPageStatuses();
                if (statuses != null) {
                    viewController.reset();
                    viewController.updatePages(statuses, bookView.isAnimating());
                }
                notifyResult(callback, Boolean.TRUE);
            }
            return;
        }
        notifyResult(callback, Boolean.FALSE);
    }

    @NonNull
    public Advertisement[] getAdvertisementDeployments() {
        // Returns a new array, empty when there is no manager, so callers cannot change the
        // deployment list through it.
        AdvertisementManager manager = advertisements;
        if (manager == null) {
            return new Advertisement[0];
        }
        return manager.deployments.toArray(new Advertisement[0]);
    }

    @Nullable
    public AdvertisementViewProvider getAdvertisementViewProvider() {
        return null;
    }

    @Nullable
    public PageStateListener getAnalysisListener() {
        return analysisListener;
    }

    @NonNull
    public MediaPlayingType getAudioPlayingType() {
        return audioPlayingType;
    }

    @Nullable
    public String getCacheData() {
        String data = cacheData;
        return data == null ? fallbackCacheData : data;
    }

    public ViewConfig getConfiguration() {
        return configuration;
    }

    public int getCurlAnimationDuration() {
        return curlAnimationDuration;
    }

    @Nullable
    public CustomViewListener getCustomViewListener() {
        return null;
    }

    @Nullable
    public DefaultVideoPosterProvider getDefaultVideoPosterProvider() {
        return null;
    }

    @Nullable
    public PageStateListener2 getDrawListener() {
        return drawListener;
    }

    @NonNull
    public DrawingColorStyle getDrawingColorOnLoading() {
        return drawingColorOnLoading;
    }

    @NonNull
    public ScrollListener getEndOfBookListener() {
        return endOfBookListener;
    }

    @Nullable
    public HandleRenderer getEndSelectionHandle() {
        return endSelectionHandle;
    }

    @Nullable
    public ExternalMediaPlayerListener getExternalMediaPlayerListener() {
        return null;
    }

    public int getFileScrambleKey() {
        return fileScrambleKey;
    }

    @Nullable
    public FileScrambleListener getFileScrambleListener() {
        return null;
    }

    public boolean getKeepScale() {
        return keepScale;
    }

    @Nullable
    public ViewPoolContract getLinkAreaHighlightViewProvider() {
        // The provider is stored on viewController, not on this view.
        return viewController.delegate;
    }

    @ColorInt
    public int getLinkRectColor() {
        return linkRectColor;
    }

    public float getMaxClampedScale() {
        return maxClampedScale;
    }

    @Nullable
    public MessageListener getMessageListener() {
        return null;
    }

    @NonNull
    public PageAnimationType getPageAnimationType() {
        return pageAnimationType;
    }

    @Nullable
    public PageChangeListener getPageChangeListener() {
        return pageChangeListener;
    }

    @NonNull
    public PageChangingGesture getPageChangingGesture() {
        return pageChangingGesture;
    }

    @FloatRange(from = 0.01, to = 0.99)
    public float getPageTransitionThreshold() {
        return pageTransitionThreshold;
    }

    public float getScale() {
        // MarsView's zoom wins, then BookView's; with no engine the scale is 1.
        if (marsView != null) {
            return marsView.getZoomScale();
        }
        if (bookView != null) {
            return bookView.getZoomScale();
        }
        return 1.0f;
    }

    @Nullable
    public ScaleListener getScaleListener() {
        return null;
    }

    @Nullable
    public ScrollListener getScrollListener() {
        return null;
    }

    @Nullable
    public SelectionListener getSelectionListener() {
        return null;
    }

    public int getSlideAnimationDuration() {
        return slideAnimationDuration;
    }

    @Nullable
    public HandleRenderer getStartSelectionHandle() {
        return startSelectionHandle;
    }

    @Nullable
    public TapEventListener getTapEventListener() {
        return tapEventListener;
    }

    @NonNull
    public String getTextHighlightData() {
        return textHighlightData.toString();
    }

    public int getTotalPageCount() {
        // A count of zero or less from one engine falls through to the other: MarsView at 0 and
        // BookView at 50 give 50. -1 means no count is known.
        if (marsView != null && marsView.getPageCount() > 0) {
            return marsView.getPageCount();
        }
        if (bookView != null && bookView.getPageCount() > 0) {
            return bookView.getPageCount();
        }
        return -1;
    }

    @Nullable
    public View getVideoLoadingProgressView() {
        return videoLoadingProgressView;
    }

    @NonNull
    public MediaPlayingType getVideoPlayingType() {
        return videoPlayingType;
    }

    @Nullable
    public ErrorListener getViewerErrorListener() {
        return null;
    }

    public final void applyMediaPlaybackPolicy() {
        MarsView view = marsView;
        if (view == null) {
            return;
        }
        // Pausing on page change is on unless the type is PAUSE_ON_FILE_CHANGE; pausing on file
        // change and when hidden is always on, for audio and video alike. Without a MarsView
        // nothing is applied.
        PageFlags policy = mediaPlaybackPolicy;
        policy.audioPauseOnPageChange = audioPlayingType != MediaPlayingType.PAUSE_ON_FILE_CHANGE;
        policy.audioPauseOnFileChange = true;
        policy.audioPauseOnHidden = true;
        policy.videoPauseOnPageChange = videoPlayingType != MediaPlayingType.PAUSE_ON_FILE_CHANGE;
        policy.videoPauseOnFileChange = true;
        policy.videoPauseOnHidden = true;
        view.setMediaPlaybackPolicy(policy);
    }

    public void setAdvertisementViewProvider(@Nullable AdvertisementViewProvider provider) {}

    public void setAnalysisListener(@Nullable PageStateListener listener) {
        analysisListener = listener;
    }

    public void setAudioPlayingType(@NonNull MediaPlayingType type) {
        // Only a real change reapplies the policy.
        if (type != audioPlayingType) {
            audioPlayingType = type;
            applyMediaPlaybackPolicy();
        }
    }

    public void setCurlAnimationDuration(@IntRange(from = 1L) int duration) {
        // Only MarsView receives the curl duration.
        curlAnimationDuration = duration;
        if (marsView != null) {
            marsView.setCurlAnimationDuration(duration);
        }
    }

    public void setCustomViewListener(@Nullable CustomViewListener listener) {}

    public void setDefaultVideoPosterProvider(@Nullable DefaultVideoPosterProvider provider) {}

    public void setDrawListener(@Nullable PageStateListener2 listener) {
        drawListener = listener;
    }

    public void setEndOfBookListener(@Nullable ScrollListener listener) {
        endOfBookListener = listener;
    }

    public void setEndSelectionHandle(@Nullable HandleRenderer handle) {
        // Null brings back a default SelectionHandle drawing on selectionView.
        endSelectionHandle = handle == null ? new SelectionHandle(selectionView, 2) : handle;
    }

    public void setExternalMediaPlayerListener(@Nullable ExternalMediaPlayerListener listener) {}

    public void setFileScrambleKey(int key) {
        fileScrambleKey = key;
    }

    public void setFileScrambleListener(@Nullable FileScrambleListener listener) {}

    @Deprecated
    public void setFlickPageChangeEnabled(boolean enabled) {
        // true maps to FLICK_AND_SWIPE and false to DISABLE.
        setPageChangingGesture(enabled ? PageChangingGesture.FLICK_AND_SWIPE : PageChangingGesture.DISABLE);
    }

    public void setFlickSwitchingEnabled(boolean enabled) {}

    public void setKeepScale(boolean keepScale) {
        this.keepScale = keepScale;
        // MarsView takes precedence; BookView gets the value only when no MarsView exists, and a
        // BookView created later picks it up in createBookView.
        if (marsView != null) {
            marsView.setKeepScale(keepScale);
        } else if (bookView != null) {
            bookView.setKeepScale(keepScale);
        }
    }

    public void setLinkAreaHighlightViewProvider(@Nullable ViewPoolContract provider) {
        viewController.delegate = provider;
    }

    public void setLinkRectColor(@ColorInt int color) {
        linkRectColor = color;
        // Only BookView draws link rectangles with this color; when a MarsView exists nothing is
        // pushed.
        if (marsView == null) {
            if (bookView != null) {
                bookView.setLinkRectColor(color);
            }
        }
    }

    public void setMaxClampedScale(@FloatRange(from = 1.0) float scale) {
        // Also copied onto each new BookView by createBookView; zoomTo clamps MarsView zoom
        // against marsView.maxScale.
        maxClampedScale = scale;
        if (marsView != null) {
            marsView.setMaxScale(scale);
        } else if (bookView != null) {
            bookView.setMaxScale(scale);
        }
    }

    public void setMessageListener(@Nullable MessageListener listener) {}

    public void setPageAnimationType(@NonNull PageAnimationType type) {
        this.pageAnimationType = type;
        applyPageTransitionAnimation();
    }

    public void setPageChangeListener(@Nullable PageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setPageChangingGesture(@NonNull PageChangingGesture gesture) {
        pageChangingGesture = gesture;
        applyPageChangingGesture();
    }

    public void setPageTransitionThreshold(@FloatRange(from = 0.01, to = 0.99) float threshold) {
        // Clamped first: 0.005 becomes 0.01 and 1.2 becomes 0.99.
        if (threshold < 0.01f) {
            threshold = 0.01f;
        } else if (threshold > 0.99f) {
            threshold = 0.99f;
        }
        // 小数点以下2桁に切り捨てる
        float rounded = new BigDecimal(String.valueOf(threshold)).setScale(2, 1).floatValue();
        pageTransitionThreshold = rounded;
        if (marsView != null) {
            marsView.setPageTransitionThreshold(rounded);
        } else if (bookView != null) {
            bookView.setPageTransitionThreshold(rounded);
        }
    }

    public void setScale(@FloatRange(from = 1.0) float scale) {
        // Zooms around the center of this view.
        zoomTo(scale, null);
    }

    public void setScaleListener(@Nullable ScaleListener listener) {}

    public void setScrollListener(@Nullable ScrollListener listener) {}

    public void setSelectionListener(@Nullable SelectionListener listener) {}

    public void setSlideAnimationDuration(@IntRange(from = 0L) int duration) {
        this.slideAnimationDuration = duration;
        if (marsView != null) {
            marsView.setSlideAnimationDuration(duration);
        } else if (bookView != null) {
            bookView.setSlideAnimationDuration(duration);
        }
    }

    public void setStartSelectionHandle(@Nullable HandleRenderer handle) {
        startSelectionHandle = handle == null ? new SelectionHandle(selectionView, 1) : handle;
    }

    public void setTapEventListener(@Nullable TapEventListener listener) {
        tapEventListener = listener;
    }

    public void setTextHighlightData(@NonNull String data) {
        try {
            // Text that is not a valid JSON array leaves the previous highlight list in place.
            textHighlightData = new JsonObjectList(new JSONArray(data));
        } catch (JSONException e) {
            // 不正なデータは無視する
        }
    }

    public void setVideoLoadingProgressView(@Nullable View view) {
        videoLoadingProgressView = view;
    }

    public void setVideoPlayingType(@NonNull MediaPlayingType type) {
        if (type != videoPlayingType) {
            videoPlayingType = type;
            applyMediaPlaybackPolicy();
        }
    }

    public void setViewerErrorListener(@Nullable ErrorListener listener) {}

    /* IMPLEMENTATION */

    /**
     * The advertisement deployments of this view; each takes one blank page in an image book.
     * Advertisements show no view of their own here, so reset has nothing to take down.
     */
    public static final class AdvertisementManager {
        @NonNull
        public final BookPageView view;
        @NonNull
        public final ArrayList<Advertisement> deployments = new ArrayList<>();

        public AdvertisementManager(@NonNull BookPageView view) {
            this.view = view;
        }

        public final void reset() {
        }
    }

    /**
     * Adapts MarsView's boolean result to a ValueCallback2, boxing it through notifyResult.
     */
    public final class BooleanResultCallback implements BooleanCallback {
        @NonNull
        public ValueCallback2<Boolean> callback;

        public BooleanResultCallback(@NonNull ValueCallback2 callback) {
            this.callback = callback;
        }

        @Override
        public final void onResult(boolean result) {
            BookPageView.notifyResult(callback, result);
        }
    }

    /**
     * Gives MarsView the fixed values -1 and 0 for the displayable limit and fallback pages.
     */
    public final class DisplayablePageProviderImpl implements DisplayablePageProvider {
        @Override
        public final int getDisplayableLimitPage() {
            return -1;
        }

        @Override
        public final int getFallbackPage() {
            return 0;
        }
    }

    /**
     * Answers true to every navigation-document problem MarsView reports.
     */
    public final class LenientNavErrorHandler implements NavErrorHandler {
        @Override
        public final boolean onAElementWithoutHrefExists() {
            return true;
        }

        @Override
        public final boolean onEmptyItemExists() {
            return true;
        }

        @Override
        public final boolean onNamelessItemExists() {
            return true;
        }

        @Override
        public final boolean onNoListAfterHeading() {
            return true;
        }

        @Override
        public final boolean onSpanElementWithoutSublistExists() {
            return true;
        }

        @Override
        public final boolean onTocNotFound() {
            return true;
        }

        @Override
        public final boolean onUnexpectedXhtmlNamespace() {
            return true;
        }

        @Override
        public final boolean onUnrecognizedChildElement() {
            return true;
        }
    }

    /**
     * Answers true to every package-document problem MarsView reports.
     */
    public final class LenientOpfErrorHandler implements OpfErrorHandler {
        @Override
        public final boolean onInvalidMetadataViewportValue() {
            return true;
        }

        @Override
        public final boolean onItemMediaTypeNotSpecified() {
            return true;
        }

        @Override
        public final boolean onItemResourceNotFound() {
            return true;
        }

        @Override
        public final boolean onItemrefToNonExistentItem() {
            return true;
        }

        @Override
        public final boolean onUniqueIdentifierNotFound() {
            return true;
        }

        @Override
        public final boolean onUniqueIdentifierNotSpecified() {
            return true;
        }

        @Override
        public final boolean onUnknownGlobalDirection() {
            return true;
        }
    }

    /**
     * Answers the page-number requests held in blankPages when MarsView reports the page of a
     * navigation point.
     */
    public final class PageNavigationListener extends MainThreadTask {
        public final SparseArray<ValueCallback2<Integer>> blankPages = new SparseArray<>();

        @Override
        public final void onNavigationPointEvaluated(int requestId, int pageIndex) {
            // A page index of -1 is ignored, so the request keeps waiting.
            if (BookPageView.this.marsView != null && pageIndex != -1) {
                ValueCallback2<Integer> callback = blankPages.get(requestId);
                if (callback != null) {
                    blankPages.remove(requestId);

                    Integer pageNumber;
                    // -2 answers -1 and drops the id from the evaluated pages; any other index
                    // removes the navigation point and answers 1-based, so index 9 gives 10.
                    if (pageIndex != -2) {
                        BookPageView.this.marsView.removeNavigationPoint(requestId);
                        pageNumber = pageIndex + 1;
                    } else {
                        // Boxing requestId makes this remove(Object), so the id itself is removed
                        // and never an element at that position.
                        BookPageView.this.marsView.getNavigationPointEvaluatedPages().remove(Integer.valueOf(requestId));
                        pageNumber = -1;
                    }

                    callback.accept(pageNumber);
                }
            }
        }
    }

    /**
     * Delivers the end of a search to the single pending callback set by setStartSearchCallback.
     */
    public final class SearchResultListener extends MainThreadTask {
        public ValueCallback2<SdkHelper> searchCallback;

        @Override
        public final void onSearchFinished() {
            MarsView marsView = BookPageView.this.marsView;
            if (marsView != null) {
                ValueCallback2<SdkHelper> resultConsumer = searchCallback;
                if (resultConsumer != null) {
                    // Cleared before the call, so the callback runs once even if the search
                    // reports again.
                    searchCallback = null;
                    int numberOfMatches = marsView.getNumberOfMatches();
                    resultConsumer.accept(numberOfMatches > 0 ? SdkHelper.INSTANCE
                            : numberOfMatches == 0 ? SdkHelper.INSTANCE
                            : SdkHelper.INSTANCE);
                }
            }
        }
    }

    public final class NoopBookViewListener implements BookView.DrawingAreaChangedListener {
        @Override
        public final void notifyDrawingAreaChanged(@NonNull List<BookView.PageStatus> statuses) {
        }
    }

    public final class NoopListener implements NavigationNotificationListener {
        // The view whose page-count cache mars.core.PageCacheReader fills.
        public final BookPageView bookPageView = BookPageView.this;
    }

    /**
     * Asked by MarsView to move to the previous or next block, which this view's blockNavigator
     * does.
     */
    public final class MovingBlockHandler implements MarsView.OnRequestMovingBlockListener {
        public final BookPageView outer = BookPageView.this;
    }

    public final class MarsPageStatusConverter implements MarsView.PageManipulationCompleteListener {
        @NonNull
        public static Index[] toIndexes(@NonNull ArrayList list) {
            // Each status becomes an Index of its 1-based page number, sorted ascending: statuses
            // for page indexes 5 and 3 give indexes 4 and 6.
            Index[] indexes = new Index[list.size()];
            for (int i = 0; i < list.size(); i++) {
                int pageNumber = ((MarsView.PageStatus) list.get(i)).pageIndex + 1;
                RectF bounds = ((MarsView.PageStatus) list.get(i)).drawingArea;
                new RectF(bounds);
                indexes[i] = new Index(pageNumber);
            }
            Arrays.sort(indexes, BookPageView.indexComparator);
            return indexes;
        }
    }

    public final class PageStatusArrayConverter implements BookView.PageManipulationCompleteListener {
        // Zoom and page scroll are not reported further: this view keeps no scale or scroll
        // listener (setScaleListener and setScrollListener keep nothing).
        @Override
        public final void onZoom(@NonNull List<BookView.PageStatus> statuses) {
        }

        @Override
        public final void onPageScroll(@NonNull List<BookView.PageStatus> statuses) {
        }

        public static Index[] toIndexes(ArrayList list) {
            Index[] indexes = new Index[list.size()];
            // Same conversion for BookView statuses.
            for (int i = 0; i < list.size(); i++) {
                int pageNumber = ((BookView.PageStatus) list.get(i)).pageIndex + 1;
                RectF bounds = ((BookView.PageStatus) list.get(i)).drawingArea;
                new RectF(bounds);
                indexes[i] = new Index(pageNumber);
            }
            Arrays.sort(indexes, BookPageView.indexComparator);
            return indexes;
        }
    }

    /**
     * Reacts to BookView page load errors, but only while enabled is true.
     */
    public final class PageManipulationListener implements BookView.PageStateListener {
        public boolean enabled;

        @Override
        public final void onStatus(@NonNull BitmapLoadException exception, int pageIndex) {
            // Only DocumentException and PageLoadException are handled; any other error is
            // ignored.
            if (!(exception instanceof DocumentException) && !(exception instanceof PageLoadException)) {
                return;
            }
            BookView bookView = BookPageView.this.bookView;
            if (bookView != null && enabled) {
                int errorCode = exception.code;
                // Codes 1501 and 5001 put the error image on the page; any other code sets the
                // page's highlight to null and asks for a render if BookView is idle.
                if (errorCode == 1501 || errorCode == 5001) {
                    bookView.setErrorImage(pageIndex);
                } else {
                    SheetLayout sheetLayout = bookView.pager;
                    if (sheetLayout != null && pageIndex >= 0) {
                        sheetLayout.setHighlight(pageIndex, null);
                        bookView.requestRenderIfIdle();
                    }
                }
            }
        }
    }

    public final class JsonEventListener implements MarsView.JavaScriptMessageListener {
        public final void onJsonEvent(int type, @NonNull JSONObject param) throws JSONException {
        }
    }

    public static final class IndexComparator implements Comparator<Object> {
        @Override
        public final int compare(Object object1, Object object2) {
            Index index1 = (Index) object1;
            Index index2 = (Index) object2;
            // Subtraction gives an exact order while indexes stay far from int limits, as 1-based
            // page numbers do.
            return index1.index - index2.index;
        }
    }

    public final class PinchGestureListener implements
            MarsView.PinchGestureListener, BookView.PinchGestureListener {
        // Scaling is not reported further: this view keeps no scale listener.
        @Override
        public final void onScaling(@NonNull BookView bookView, float scaleFactor) {
        }

        @Override
        public final void onScalingBegin(@NonNull BookView bookView, float scaleFactor) {
        }

        @Override
        public final void onScalingEnd(@NonNull BookView bookView, float scaleFactor) {
        }

        @NonNull
        public static PointF[] toPointFArray(@NonNull MotionEvent e) {
            // One point per pointer, in pointer-index order.
            PointF[] points = new PointF[e.getPointerCount()];
            for (int i = 0; i < e.getPointerCount(); i++) {
                points[i] = new PointF(e.getX(i), e.getY(i));
            }
            return points;
        }
    }

    public final class NoopScrollListener implements BookView.AccessScrollListener {
        @Override
        public final void onPageLoaded(@NonNull String title, boolean isHorizontal, boolean isVertical) {
        }
    }

    public final class ContentLinkListener implements MarsView.OnContentLinkActivatedListener {}

    public final class MarsEventListener implements MarsView.OnViewEventListener {}

    public final class TouchState implements MarsView.TouchEventWithSelectingListener {
        @NonNull
        public final PointF lastPoint = new PointF();
        public boolean moved = false;
        public boolean handled = false;
        // The view whose selection handles mars.core.PageTouchTracker drags.
        public final BookPageView bookPageView = BookPageView.this;
    }

    public final class NoopHighlightListener implements MarsView.SelectionEventListener {
        // The view whose selection mars.core.PageTouchTracker lays out.
        public final BookPageView bookPageView = BookPageView.this;
    }

    public final class DrawListener implements MarsView.OnDrawListener, BookView.DrawListener {}

    public final class NoopPageListener implements ContentEventListener {
        @Override
        public final void onContentEvent(@NonNull ContentEvent event) {
        }
    }

    public final class LoadingState {
        /**
         * True from onLoadStarted until onLoadFinished; a repeated start or finish is ignored, so
         * each listener hears once per load.
         */
        public boolean loading = false;

        public static void onLoadStarted(LoadingState state, boolean keepLoadingView) {
            if (!state.loading) {
                state.loading = true;
                PageStateListener listener = state.getOuter().analysisListener;
                if (listener != null) {
                    listener.onNavigate();
                }
            }
        }

        public static void onLoadFinished(LoadingState state, boolean success) {
            if (state.loading) {
                state.loading = false;
                PageStateListener listener = state.getOuter().analysisListener;
                if (listener != null) {
                    // The success flag is passed on to onVisibilityChanged.
                    listener.onVisibilityChanged(success);
                }
                /* ロード中に保留した処理を実行する */
                if (!state.getOuter().pendingRunnables.isEmpty()) {
                    // The tasks run from a copy taken before the set is cleared, so anything a
                    // task queues waits for the next finish; loading is already false here, so
                    // fetchCurrentPageNumbers answers directly instead.
                    ArrayList<Runnable> runnables = new ArrayList<>(state.getOuter().pendingRunnables);
                    state.getOuter().pendingRunnables.clear();
                    for (Runnable runnable : runnables) {
                        runnable.run();
                    }
                }
            }
        }

        private BookPageView getOuter() {
            return BookPageView.this;
        }
    }

    public final class ViewerStageListener implements BookView.ViewerStageChangeListener {
        /** The center sheet's pages loaded end the loading state, as MarsView's layout does for reflowable books. */
        @Override
        public final void onViewerStageChanged(boolean ready) {
            if (ready) {
                LoadingState.onLoadFinished(loadingState, true);
            }
        }
    }

    /**
     * The Mars view's scroll hint goes to this view's scrollIndicatorView (the vertical indicator is
     * the primary one) when an item is larger than the page.
     */
    public final class AccessScrollHandler implements MarsView.OnAccessScrollListener {
        public final BookPageView outer = BookPageView.this;
    }

    /**
     * ページ変更を検出してリスナーに通知する。
     */
    public final class PageChangeNotifier implements MarsView.OnPageChangedListener, BookView.PageChangedListener {
        /**
         * 0-based index of the last page reported, -1 before the first change.
         */
        public int lastPage = -1;
        public int[] lastPageNumbers = null;
        /**
         * Time of the last report in milliseconds from System.currentTimeMillis, -1 before the
         * first change.
         */
        public long lastTimestamp = -1L;

        /**
         * A turn asked for before the first page or past the last one goes to the end-of-book
         * listener (onBegin / onFinish), when one is set.
         */
        @Override
        public final void onStartReached(BookView.ProgressionDirection direction) {
            if (endOfBookListener != null) {
                endOfBookListener.onBegin();
            }
        }

        @Override
        public final void onEndReached(BookView.ProgressionDirection direction) {
            if (endOfBookListener != null) {
                endOfBookListener.onFinish();
            }
        }

        public final void onPageChanged(
                int pageIndex, @NonNull List<Integer> indexes, boolean isStart, boolean isEnd, boolean fromTap) {
            // Outside SCROLL animation, or for a tap, a report with the same sorted page numbers
            // is dropped; in SCROLL mode without a tap every call goes through and lastPageNumbers
            // is left as it was.
            if (fromTap || pageAnimationType != PageAnimationType.SCROLL) {
                int[] pageNumbers = toPageNumbers(indexes);
                if (Arrays.equals(lastPageNumbers, pageNumbers)) {
                    return;
                }
                lastPageNumbers = pageNumbers;
            }

            long now = System.currentTimeMillis();
            final PageChangeListener listener = pageChangeListener;
            if (listener != null) {
                // fromPage and nextPage are 1-based. For example, index 4 reported at 1000 ms and
                // now index 5 at 3500 ms give fromPage 5, nextPage 6 and an elapsed time of 2500.
                int fromPage = lastPage != -1 ? lastPage + 1 : -1;
                int nextPage = pageIndex + 1;
                // The int cast holds intervals up to about 24.8 days; the first change reports -1.
                int elapsedMillis = lastTimestamp != -1L ? (int) (now - lastTimestamp) : -1;

                PageChangeListener.PageChangeEvent event = new PageChangeListener.PageChangeEvent(
                        fromPage, nextPage, elapsedMillis, isStart, isEnd
                );

                listener.onPageChanged(event);
            }

            // Stored even with no listener, so a listener set later still gets the right from-page
            // and interval.
            lastPage = pageIndex;
            lastTimestamp = now;
        }
    }

    public final class ScaleChangeListener implements MarsView.OnScaleChangedListener {}

    public final class TapLinkResolver implements BookView.TapEventListener {
        /**
         * Taps are resolved to the link or image under them; a long press is reported with
         * coordinates only, as GestureHandler does for MarsView.
         */
        @Override
        public final void onSingleTap(float x, float y) {
            if (tapEventListener != null) {
                tapEventListener.onSingleTap(resolveAt(x, y));
            }
        }

        @Override
        public final void onDoubleTap(float x, float y) {
            if (tapEventListener != null) {
                tapEventListener.onDoubleTap(resolveAt(x, y));
            }
        }

        @Override
        public final void onLongPress(float x, float y) {
            if (tapEventListener != null) {
                tapEventListener.onLongPress(new TapEventListener.TapEvent(x, y));
            }
        }

        @NonNull
        public final TapEventListener.TapEvent resolveAt(float x, float y) {
            TapEventListener.TapTargetType linkKind = TapEventListener.TapTargetType.NONE;
            Uri linkUri = null;
            SheetLayout sheetLayout;
            ImageMap.Link link;
            if (bookView != null && (sheetLayout = bookView.pager) != null) {
                link = sheetLayout.getLinkAt(x, y);
            } else {
                link = null;
            }
            // A link with neither URL gives NONE, without trying the image lookup.
            if (link != null) {
                if (link.internalUrl != null) {
                    linkKind = TapEventListener.TapTargetType.INTERNAL_LINK;
                    linkUri = Uri.parse(link.internalUrl);
                } else if (link.externalUri != null) {
                    linkKind = TapEventListener.TapTargetType.EXTERNAL_LINK;
                    linkUri = link.externalUri;
                }
            } else {
                String url = null;
                if (bookView != null) {
                    SheetLayout layout = bookView.pager;
                    BookView.PageStatus pageStatus = null;
                    if (layout != null) {
                        for (jp.welvimex.android.chogazo.core.PageLayout sheet : layout.sheetSlots) {
                            pageStatus = layout.getPageViewItem(sheet, sheet.indexAt(x, y));
                            if (pageStatus != null) {
                                break;
                            }
                        }
                    }
                    if (pageStatus != null) {
                        url = pageStatus.key;
                        // For an EpubBook the key is cut with StringExtractor.extractBetween at
                        // the '//IMAGE:' marker before being parsed.
                        if (bookView.getBook() instanceof EpubBook) {
                            url = StringExtractor.extractBetween(url, "//IMAGE:");
                        }
                    }
                }
                if (url != null) {
                    linkKind = TapEventListener.TapTargetType.IMAGE;
                    linkUri = Uri.parse(url);
                }
            }
            return new TapEventListener.TapEvent(x, y, linkKind, linkUri, null);
        }
    }

    public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        /**
         * Handled only with MarsView, and returning true consumes the tap. The listener is checked
         * again when the asynchronous result arrives, and only the answer to request 1 is
         * reported, whatever lies under the finger (its type).
         */
        @Override
        public final boolean onSingleTapConfirmed(final MotionEvent e) {
            MarsView view = BookPageView.this.marsView;
            if (view != null) {
                view.requestImageAtPoint(1, e, new MarsView.NavigationResultListener() {
                    @Override
                    public final void onResult(@NonNull MarsView.NavigationResultListener.NavigationResult result) {
                        GestureHandler handler = GestureHandler.this;
                        if (handler.getOuter().tapEventListener != null && result.requestId == 1) {
                            TapEventListener.TapEvent event = GestureHandler.toSelectionEvent(handler, result);
                            BookPageView.this.tapEventListener.onSingleTap(event);
                        }
                    }
                });
                return true;
            }
            return false;
        }

        @Override
        public final boolean onDoubleTap(final MotionEvent e) {
            MarsView view = BookPageView.this.marsView;
            if (view != null) {
                // Same as the single tap, but with request 2.
                view.requestImageAtPoint(2, e, new MarsView.NavigationResultListener() {
                    @Override
                    public final void onResult(@NonNull MarsView.NavigationResultListener.NavigationResult result) {
                        GestureHandler handler = GestureHandler.this;
                        if (handler.getOuter().tapEventListener != null && result.requestId == 2) {
                            TapEventListener.TapEvent event = GestureHandler.toSelectionEvent(handler, result);
                            BookPageView.this.tapEventListener.onDoubleTap(event);
                        }
                    }
                });
                return true;
            }
            return false;
        }

        @Override
        public final void onLongPress(MotionEvent e) {
            // Long presses are reported at once, with coordinates only.
            if (tapEventListener != null) {
                TapEventListener.TapEvent event = new TapEventListener.TapEvent(e.getX(), e.getY());
                tapEventListener.onLongPress(event);
            }
        }

        public static TapEventListener.TapEvent toSelectionEvent(GestureHandler handler,
                MarsView.NavigationResultListener.NavigationResult result) {
            TapEventListener.TapTargetType none = TapEventListener.TapTargetType.NONE;
            float x = result.x;
            float y = result.y;
            TapEventListener.TapTargetType targetKind;
            // The ordinal of the result type picks the target: 0 and 6 map to NONE, and any value
            // outside 0 to 6 throws IllegalArgumentException.
            switch (Enums.ordinal(result.type)) {
                case 0:
                case 6:
                    targetKind = none;
                    break;
                case 1:
                    targetKind = TapEventListener.TapTargetType.HIGHLIGHT;
                    break;
                case 2:
                    targetKind = TapEventListener.TapTargetType.IMAGE;
                    break;
                case 3:
                    targetKind = TapEventListener.TapTargetType.VIDEO;
                    break;
                case 4:
                    targetKind = TapEventListener.TapTargetType.INTERNAL_LINK;
                    break;
                case 5:
                    targetKind = TapEventListener.TapTargetType.EXTERNAL_LINK;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            // The URI and text are passed only for a real target; NONE carries neither.
            return new TapEventListener.TapEvent(
                    x, y, targetKind,
                    targetKind != none ? result.uri : null,
                    targetKind != none ? result.text : null
            );
        }

        final BookPageView getOuter() {
            return BookPageView.this;
        }
    }

    /**
     * Compared by identity, never by ordinal.
     */
    public enum DrawingColorStyle {
        BACKGROUND_COLOR,
        BLANK_SPACE_COLOR
    }

    /**
     * Order matters: applyPageChangingGesture switches on these ordinals.
     */
    public enum PageChangingGesture {
        FLICK_AND_SWIPE,
        FLICK,
        SWIPE,
        DISABLE
    }

    /**
     * Order matters: applyPageTransitionAnimation tests ordinals 0 and 2.
     */
    public enum PageAnimationType {
        CURL,
        SLIDE,
        SCROLL
    }

    /**
     * Only PAUSE_ON_FILE_CHANGE is tested, in applyMediaPlaybackPolicy.
     */
    public enum MediaPlayingType {
        PAUSE_ON_PAGE_CHANGE,
        PAUSE_ON_FILE_CHANGE,
    }
}
