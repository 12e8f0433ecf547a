/*
 * Presents a book through a SurfaceView whose drawing is done by a ViewerCore. Settings,
 * navigation, searches, selection and touch input are written as tagged records into the core's
 * commandBuffer and then flushed. The core's callbacks come back through the inner listener
 * classes, which update shared state such as pageCountTracker, pageNavigationState and
 * pendingUriRequest, and then call the public listeners. A touch first passes the selection
 * tracker and is bracketed by two touch records to the core. It may then end a swipe in a page
 * turn before reaching the pinch detector, the curl scroller and the fling/scroll detector. Slides
 * and flings run on the layout's ScrollTracker and are advanced frame by frame in computeScroll.
 */
package jp.welvimex.android.mars.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import epub.nav.BookFileProvider;
import app.color.ColorValue;
import scroll.ScrollTracker;
import selection.SelectionAction;
import selection.SelectionEvent;
import selection.SelectionRange;
import selection.SelectionRect;
import spread.PageProgression;
import spread.PageSpread;
import util.Enums;
import widget.BlockNavigator;
import app.bookreader.DrawableView;
import app.bookreader.FailingRunnable;
import app.texture.Size;

import com.talbeza.bookreader.BookPageView;

import jp.welvimex.android.chogazo.core.BookView.ProgressionDirection;
import app.bookreader.OverlayView;
import app.bookreader.PageStateListener2;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inner listener classes reach their state through MarsView.this. The trackers, the pending
 * request and the callbacks declared below therefore belong to one view, and both the touch path
 * and the core's callbacks read and write them.
 */
public class MarsView extends SurfaceView {
    public static final int ZERO = 0;
    /**
     * Given the messages that onErrorMessage can parse as JSON, after pageListeners have seen the
     * raw text. A parse failure and a JSONException thrown by the listener itself are both
     * dropped.
     */
    @Nullable
    public JavaScriptMessageListener javaScriptMessageListener;
    /**
     * Set while redrawRunnable is posted on the animation loop. RedrawScheduler checks it, so
     * several core completions within one frame post the runnable once. RedrawRunnable clears it
     * as its first step.
     */
    public boolean redrawPosted;
    @Nullable
    public PendingUriRequest pendingUriRequest;
    @Nullable
    public PinchAnchor pinchAnchor;
    @Nullable
    public OnRequestMovingBlockListener onRequestMovingBlockListener;
    @Nullable
    public OnAnalysisListener onAnalysisListener;
    @Nullable
    public OnDrawListener onDrawListener;
    @Nullable
    public OnPageChangedListener onPageChangedListener;
    @Nullable
    public GestureDetector gestureDetector;
    /**
     * A page-turn callback held by runOrDeferCallback until a slide ends. computeScroll takes it,
     * clears the field and runs it on the first frame after an animated move stops.
     */
    @Nullable
    public Runnable pendingCallback;
    /**
     * Tested for null and cast to BookPageView.AccessScrollHandler in onItemsLoaded, where it
     * gates the scroll hint shown for oversized items.
     */
    @Nullable
    public OnAccessScrollListener onAccessScrollListener;
    /**
     * The target of PageStatusNotifier.notifyIfChanged. Setting it through
     * setPageManipulationCompleteListener also resets the notifier's remembered statuses.
     */
    @Nullable
    public PageManipulationCompleteListener pageManipulationCompleteListener;
    /**
     * Told the zoom factor at pinch begin, at every applied scale step and at pinch end.
     */
    @Nullable
    public PinchGestureListener pinchGestureListener;
    /**
     * Bound to the main looper and used by RedrawRunnable to post the delayed surface refresh.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so a post guarded by redrawPosted can be matched by the single run that
     * clears the flag.
     */
    public final RedrawRunnable redrawRunnable = new RedrawRunnable();
    /**
     * Source of the request numbers written with hit-test records. incrementAndGet makes the first
     * number 1.
     */
    public final AtomicInteger requestCounter = new AtomicInteger();
    /**
     * Holds the drag-crossing count kept by ViewerCoreEventHandler and the threshold that
     * onTouchEvent measures a released swipe against.
     */
    public final PageTransitionState pageTransition = new PageTransitionState();
    /**
     * Sees touches before the core does. While it is initialized it can take a whole gesture, and
     * it keeps the current selection's cfi and handle metrics.
     */
    public final PageTouchTracker selectionController = new PageTouchTracker();
    /**
     * Receives the item list from onItemsLoaded and the spread offsets from onReady. It fires its
     * one-shot listeners when the two agree.
     */
    public final PageNavigationState pageNavigationState = new PageNavigationState();
    /**
     * Reports visible page areas after zooms and scrolls, but only while no finger is down.
     */
    public final PageStatusNotifier pageStatusNotifier = new PageStatusNotifier();
    /**
     * Remembers the last reported spread offsets and page indexes, and the callback of the latest
     * moveTo or deferred state change.
     */
    public final PageCountTracker pageCountTracker = new PageCountTracker();
    /**
     * Listeners of the page's messages (addPageListener).
     */
    public final Set<ContentEventListener> pageListeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Work queued by setMarkers while markersReady is false.
     */
    @NonNull
    public final ArrayList<Runnable> pendingActions;
    /**
     * True while the one-second delayed refreshSurface posted by RedrawRunnable is pending, so at
     * most one such refresh is queued at a time.
     */
    public boolean redrawScheduled;
    /**
     * When false, onFling and onScroll ignore gestures entirely, including page-turn flicks and
     * swipes.
     */
    public boolean scrollEnabled;
    /**
     * Decides whether flings (FLICK), drags (SWIPE), both or neither may turn pages. It is read by
     * onFling, onScroll and PageScrollListener.
     */
    public PageChangingGesture pageChangingGesture;
    /**
     * True after computeScroll moved the layout on a frame. The first frame without movement
     * clears it, runs pendingCallback and may report page statuses.
     */
    public boolean animating;
    /**
     * In milliseconds: computeScroll compares it with the elapsed time taken from AnimationUtils.
     * A value of 0 makes the first frame jump straight to the end.
     */
    public int slideAnimationDuration;
    /**
     * Handed to ViewerScroller.startAnimation for single-page curl turns started by tryPageTurn.
     */
    public int curlAnimationDuration;
    /**
     * The upper clamp for pinch zoom in PinchScaleListener.onScale; the lower clamp is 1.0.
     */
    public float maxScale;
    /**
     * While set, the next error seen by ReloadOnErrorListener consumes it. Only error code 10 then
     * resends the kind-1 command. onReady clears it when the core state leaves 2.
     */
    public boolean reloadPending;
    /**
     * setMarkers sends markers at once when this is true and queues them in pendingActions when it
     * is false. unload and initialize reset it to false.
     */
    public boolean markersReady;
    /**
     * Kept for ViewerClientImpl, which reads it when the core asks for a default video poster.
     */
    @Nullable
    public DefaultVideoPosterProvider defaultVideoPosterProvider;
    /**
     * Built from the application context in the constructor. Every reader here calls
     * ensureInitialized before touching its fields.
     */
    public final ViewerCore viewerCore;
    /**
     * Owns the two page Compositor buffers that unload releases. Its page rects are rebuilt on
     * layout updates, on onFinish and on gutter mode changes.
     */
    public final PageDisplayController gutterController;
    /**
     * The platform's scaled maximum fling speed. onFling ignores page-turn flicks slower than a
     * tenth of it.
     */
    public final int maxFlingVelocity;
    /**
     * Drives onFling, onScroll and the tap callbacks. onTouchEvent feeds it only while no pinch is
     * in progress.
     */
    public final GestureDetector simpleGestureDetector;
    /**
     * Fed first among the gesture detectors in onTouchEvent. Its isInProgress result decides
     * whether the curl scroller and simpleGestureDetector see the event at all.
     */
    public final ScaleGestureDetector scaleGestureDetector;
    /**
     * One instance shared with pageLayout. Fields changed by callers take effect in layout at
     * once, but reach the core only with the next flushViewerCommands.
     */
    public final ContentViewStyle contentViewStyle;
    /**
     * Owns the slide and fling ScrollTracker, the page geometry, and the vertical and fitting
     * flags read throughout the touch code.
     */
    public final PageLayoutController pageLayout;
    /**
     * Runs curl page turns and their edge layers; computeScroll advances it when no slide is
     * moving.
     */
    public final ViewerScroller pageViewController;

    /**
     * Delegates with defStyle 0.
     */
    public MarsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds the core, hooks the surface, creates the gesture handlers and layout, registers the
     * core listeners, then sends the full style set. The render-context listener is swapped in
     * before pageViewController exists, and attaching a context the core already holds waits until
     * after pageViewController is created.
     */
    public MarsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Replaces whatever event callback the core had. When the core already holds a render
        // context, the old listener's scroller layers are released and this listener attaches to
        // that context further down.
        ViewerCoreListener listener = new ViewerCoreListener();
        pendingActions = new ArrayList<>();
        redrawScheduled = false;
        scrollEnabled = true;
        pageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;
        animating = false;
        slideAnimationDuration = 250;
        curlAnimationDuration = 250;
        maxScale = 4.0F;
        reloadPending = false;
        markersReady = false;
        defaultVideoPosterProvider = null;

        Context applicationContext = context.getApplicationContext();
        viewerCore = new ViewerCore(applicationContext);
        gutterController = new PageDisplayController(viewerCore);
        // Read from the view's own context configuration, unlike the core and detectors, which get
        // the application context.
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();

        // Called before renderContext is read to decide whether a context is already present.
        ViewerCore.checkStarted();
        // True when the new core already reports a render context. In that case no
        // onRenderContextReady call is awaited, and the context is attached directly once
        // pageViewController exists.
        boolean preserved = viewerCore.renderContext != null;
        RenderContextCallback previous = viewerCore.eventCallback;
        // The previous callback is cast to ViewerCoreListener. A core callback of another type
        // would fail here with ClassCastException.
        if (previous != null && preserved) {
            ((ViewerCoreListener) previous).release();
        }
        viewerCore.eventCallback = listener;

        getHolder().addCallback(new SurfaceHolder.Callback() {
            // Pushes the new surface size to the layout, to the four scroller layers and to the
            // core, and only then asks the core to refresh. The refresh thus uses the new size.
            @Override
            public final void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
                MarsView view = MarsView.this;
                PageLayoutController layout = view.pageLayout;
                layout.pageWidth = width;
                layout.pageHeight = height;
                // Marks the layout busy. While it is set, onScale, onScaleBegin, onFling and
                // onScroll do nothing.
                layout.animating = true;
                ViewerScroller scroller = view.pageViewController;
                scroller.viewWidth = width;
                scroller.viewHeight = height;
                scroller.scrollTracker.setSize(width, height);
                scroller.horizontalEdge.setSize(width, height);
                scroller.verticalEdge.setSize(width, height);
                scroller.flingTracker.setSize(width, height);
                MarsView.this.viewerCore.setSurfaceSize(width, height);
                MarsView.this.viewerCore.refreshSurface();
            }

            // The core draws into the holder's Surface from creation until surfaceDestroyed
            // detaches it.
            @Override
            public final void surfaceCreated(@NonNull SurfaceHolder holder) {
                MarsView.this.viewerCore.attachSurface(holder.getSurface());
            }

            @Override
            public final void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                MarsView.this.viewerCore.detachSurface();
            }
        });

        // The listeners read pageLayout and pageViewController at event time, so creating the
        // detectors before those objects is harmless.
        simpleGestureDetector = new GestureDetector(applicationContext, new SimpleGestureListener());
        scaleGestureDetector = new ScaleGestureDetector(applicationContext, new PinchScaleListener());

        contentViewStyle = new ContentViewStyle();
        // Receives the same ContentViewStyle object, so later field changes are visible to layout
        // without a copy.
        pageLayout = new PageLayoutController(applicationContext, viewerCore, contentViewStyle);
        // Reports layout events that reset or count pageTransition.direction and rebuild the
        // gutter rects.
        pageLayout.layoutListener = new ViewerCoreEventHandler();
        // Must exist before a preserved render context is attached below, because
        // onRenderContextReady reads pageViewController.
        pageViewController = new ViewerScroller(applicationContext, viewerCore, new PageScrollListener());
        // Attaches the already-present context to the scroller layers and refreshes the surface,
        // standing in for the onRenderContextReady call that will not come.
        if (preserved) {
            listener.onRenderContextReady(viewerCore.renderContext);
            viewerCore.refreshSurface();
        }

        // Registers the core-side handlers: state and page changes, hit-test and selection
        // answers, start/stop and pause/resume relayouts, redraw coalescing, and the
        // reload-on-error check. addErrorListener appends to the same attachCallbacks list.
        viewerCore.eventListeners.add(new ViewerStateListener());
        viewerCore.viewerListeners.add(new BookPageEventListener());
        viewerCore.startables.add(new MediaPlaybackListener());
        viewerCore.pausables.add(new ScreenOrientationListener());
        viewerCore.selectionListeners.add(new RedrawScheduler());
        viewerCore.attachCallbacks.add(new ReloadOnErrorListener());

        viewerCore.ensureInitialized();
        boolean complete;
        // Queues a record with tag 1, sub-code 0 and the int 128 ahead of the style records. On
        // BufferOverflowException, resetBuffer gets the saved position and the whole record is
        // written again from its first byte, so no record is resumed halfway.
        int mark = viewerCore.commandBuffer.position();
        do {
            complete = true;
            try {
                viewerCore.commandBuffer.put((byte) 1);
                viewerCore.commandBuffer.put((byte) 0);
                viewerCore.commandBuffer.putInt(128);
            } catch (BufferOverflowException e) {
                viewerCore.resetBuffer(mark);
                complete &= false;
            }
        } while (!complete);
        // The client is set before the style records are flushed, so the core can already ask it
        // for video posters while processing them.
        viewerCore.setClient(new ViewerClientImpl());
        flushViewerCommands();
    }

    /**
     * Turns a Command into a core navigation record. The initial flag is passed through, or
     * written as the record's last byte (1 or 0). The switch goes by Enums.ordinal(command.kind),
     * not by the raw kind.
     */
    public static void executeCommand(MarsView view, Command command, boolean initial) {
        boolean complete;
        int mark;
        switch (Enums.ordinal(command.kind)) {
            case 0:
                // Navigation by index 0 with an empty name, the same call that case 4 makes with a
                // CommandTarget.
                view.viewerCore.sendNavigationCommand(0, "", initial);
                break;
            // Tag 25 with sub-code 1, then the text string, then the initial byte. Case 2 writes
            // the same layout with sub-code 3.
            case 1: {
                ViewerCore core = view.viewerCore;
                String url = command.text;
                core.ensureInitialized();
                mark = core.commandBuffer.position();
                do {
                    complete = true;
                    try {
                        core.commandBuffer.put((byte) 25);
                        core.commandBuffer.put((byte) 1);
                        ViewerCore.putString(core.commandBuffer, url);
                        core.commandBuffer.put(initial ? (byte) 1 : (byte) 0);
                    } catch (BufferOverflowException e) {
                        core.resetBuffer(mark);
                        complete &= false;
                    }
                } while (!complete);
                break;
            }
            case 2: {
                ViewerCore core = view.viewerCore;
                String url = command.text;
                core.ensureInitialized();
                mark = core.commandBuffer.position();
                do {
                    complete = true;
                    try {
                        core.commandBuffer.put((byte) 25);
                        core.commandBuffer.put((byte) 3);
                        ViewerCore.putString(core.commandBuffer, url);
                        core.commandBuffer.put(initial ? (byte) 1 : (byte) 0);
                    } catch (BufferOverflowException e) {
                        core.resetBuffer(mark);
                        complete &= false;
                    }
                } while (!complete);
                break;
            }
            // Tag 25 with sub-code 4 carries the Position as two ints, x then y, followed by the
            // initial byte.
            case 3: {
                Position point = command.point;
                ViewerCore core = view.viewerCore;
                int x = point.x;
                int y = point.y;
                core.ensureInitialized();
                mark = core.commandBuffer.position();
                do {
                    complete = true;
                    try {
                        core.commandBuffer.put((byte) 25);
                        core.commandBuffer.put((byte) 4);
                        core.commandBuffer.putInt(x);
                        core.commandBuffer.putInt(y);
                        core.commandBuffer.put(initial ? (byte) 1 : (byte) 0);
                    } catch (BufferOverflowException e) {
                        core.resetBuffer(mark);
                        complete &= false;
                    }
                } while (!complete);
                break;
            }
            // Uses command.target, which the Command constructor sets to null, so a Command built
            // that way would throw NullPointerException here.
            case 4: {
                CommandTarget target = command.target;
                view.viewerCore.sendNavigationCommand(target.index, target.name, initial);
                break;
            }
            // Kinds outside the five handled ordinals are rejected with IllegalArgumentException.
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Halts slide, fling and curl motion before a new navigation or search, so the layout is not
     * still moving when the core answers.
     */
    public final void stopAnimation() {
        pinchAnchor = null;
        ScrollTracker tracker = pageLayout.scroller;
        ScrollTracker.Axis horizontal = tracker.horizontal;
        // Both axes jump to their end values instead of being abandoned mid-way. A later
        // computeScroll then finds them finished and does not move the layout. If a slide was
        // animating, that frame still runs pendingCallback, because animating stays set.
        if (!(horizontal.finished && tracker.vertical.finished)) {
            horizontal.current = horizontal.end;
            horizontal.finished = true;
            ScrollTracker.Axis vertical = tracker.vertical;
            vertical.current = vertical.end;
            vertical.finished = true;
        }
        // Also stops any curl turn in ViewerScroller.
        pageViewController.reset();
    }

    /**
     * Adds a listener told of every message the core reports from the page, with its level.
     */
    public final void addPageListener(@NonNull ContentEventListener listener) {
        pageListeners.add(listener);
    }

    /**
     * Adds to the core's own listener list, next to the ViewerStateListener registered in the
     * constructor.
     */
    public final void addViewerListener(@NonNull ViewerEventListener listener) {
        viewerCore.eventListeners.add(listener);
    }

    /**
     * Called by the framework on each frame the view invalidates. It advances the ScrollTracker,
     * moves the layout by the change, and keeps requesting frames while movement continues. On the
     * first idle frame it finishes the slide's bookkeeping, and otherwise it advances a curl
     * animation.
     */
    @Override
    public final void computeScroll() {
        pinchAnchor = null;
        PageLayoutController layout = pageLayout;
        ScrollTracker tracker = layout.scroller;
        ScrollTracker.Axis horizontal = tracker.horizontal;
        // The positions before this frame's update. The layout is scrolled by the difference
        // between these and the updated values.
        int lastX = horizontal.current;
        ScrollTracker.Axis vertical = tracker.vertical;
        int lastY = vertical.current;
        boolean horizontalFinished = horizontal.finished;
        boolean scrolled;
        // With both axes finished nothing advances and scrolled stays false.
        if (horizontalFinished && vertical.finished) {
            scrolled = false;
        } else {
            // Mode 1 is a fling: each unfinished axis updates itself. An axis whose update reports
            // the end, and which does not continue, is snapped to its end value.
            int mode = tracker.mode;
            if (mode != 0) {
                if (mode == 1) {
                    if (!horizontalFinished && !horizontal.update() && !tracker.horizontal.continueWhenFinished()) {
                        ScrollTracker.Axis axis = tracker.horizontal;
                        axis.current = axis.end;
                        axis.finished = true;
                    }
                    ScrollTracker.Axis axis = tracker.vertical;
                    if (!axis.finished && !axis.update() && !tracker.vertical.continueWhenFinished()) {
                        ScrollTracker.Axis verticalAxis = tracker.vertical;
                        verticalAxis.current = verticalAxis.end;
                        verticalAxis.finished = true;
                    }
                }
            } else {
                // Mode 0 is a timed slide set up by startScrollAnimation. Both axes share the
                // horizontal axis's start time and duration.
                long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                ScrollTracker.Axis axis = tracker.horizontal;
                long elapsed = currentAnimationTimeMillis - axis.startTime;
                int duration = axis.duration;
                // Example: with start 0, end -1000, an elapsed time of 125 of 250 ms and an
                // interpolation of 0.5, current becomes round(-1000 * 0.5) + 0 = -500.
                if (elapsed < duration) {
                    float interpolation = tracker.interpolator.getInterpolation((float) elapsed / duration);
                    ScrollTracker.Axis horizontalAxis = tracker.horizontal;
                    int startX = horizontalAxis.start;
                    horizontalAxis.current = Math.round((horizontalAxis.end - startX) * interpolation) + startX;
                    ScrollTracker.Axis verticalAxis = tracker.vertical;
                    int startY = verticalAxis.start;
                    verticalAxis.current = Math.round(interpolation * (verticalAxis.end - startY)) + startY;
                } else {
                    axis.current = axis.end;
                    axis.finished = true;
                    ScrollTracker.Axis verticalAxis = tracker.vertical;
                    verticalAxis.current = verticalAxis.end;
                    verticalAxis.finished = true;
                }
            }
            // Set even when this frame finished the slide, so the last step still moves the
            // layout.
            scrolled = true;
        }
        boolean moved;
        if (scrolled) {
            ScrollTracker current = layout.scroller;
            // The layout moves by old minus new. Continuing the example above, a previous value of
            // -300 and a current value of -500 give scrollBy(200) horizontally.
            layout.scrollBy(lastX - current.horizontal.current, lastY - current.vertical.current);
            layout.updatePageState();
            moved = true;
        } else {
            moved = false;
        }
        // postInvalidateOnAnimation asks for another frame, so this method runs again until the
        // tracker stops.
        if (moved) {
            animating = true;
            postInvalidateOnAnimation();
        } else if (animating) {
            animating = false;
            Runnable callback = pendingCallback;
            pendingCallback = null;
            if (callback != null) {
                callback.run();
            }
            PageStatusNotifier notifier = pageStatusNotifier;
            if (!notifier.touching) {
                ScrollTracker current = pageLayout.scroller;
                if (current.horizontal.finished && current.vertical.finished && !pageViewController.isAnimating()) {
                    notifier.notifyIfChanged();
                }
            }
        } else if (pageViewController.updateAnimation()) {
            postInvalidate();
        }
    }

    /**
     * Error listeners share the core's attachCallbacks list with ReloadOnErrorListener.
     */
    public final void addErrorListener(@NonNull ErrorListener handler) {
        viewerCore.attachCallbacks.add(handler);
    }

    /**
     * Turns one page in the given direction, with values 1 to 4. At a layout boundary it asks for
     * the neighbouring block instead and returns false; past the last page it gives the last-page
     * notice (showLastPageNotice). The callback runs at once when no animated
     * turn starts; otherwise it is deferred until the slide finishes.
     */
    public final boolean tryPageTurn(@NonNull int direction, @Nullable FailingRunnable callback) {
        ViewerCore core = viewerCore;
        core.ensureInitialized();
        // Before the core is ready no turn can start: the callback runs at once and false is
        // returned.
        if (!core.ready) {
            runOrDeferCallback(false, callback);
            return false;
        }
        // Directions 1 and 2 are vertical turns checked with hasPreviousPage and hasNextPage.
        // Directions 3 and 4 are horizontal turns checked with canScrollBackward and
        // canScrollForward. Any other value throws IllegalArgumentException.
        int index = direction - 1;
        int x;
        int y;
        if (index != 0) {
            if (index != 1) {
                if (index != 2) {
                    if (index != 3) {
                        throw new IllegalArgumentException();
                    }
                    // At the forward boundary the callback runs at once. A horizontal
                    // right-to-left layout then asks for the previous block unless the core is at
                    // the start. A left-to-right layout asks for the next block, or gives the
                    // last-page notice at the end. A vertical layout does nothing more.
                    if (!pageLayout.canScrollForward()) {
                        runOrDeferCallback(false, callback);
                        if (!pageLayout.vertical && viewerCore.isRightToLeft()) {
                            viewerCore.ensureInitialized();
                            if (!viewerCore.atStart) {
                                moveToPreviousBlock(false);
                                return false;
                            }
                        }
                        if (!pageLayout.vertical && !viewerCore.isRightToLeft()) {
                            viewerCore.ensureInitialized();
                            if (!viewerCore.atEnd) {
                                moveToNextBlock(false);
                            } else {
                                showLastPageNotice(true);
                            }
                        }
                        return false;
                    }
                    // The slide target is one page plus the gap beyond the scroll limit. For
                    // example, getMaxScrollX() at -1100, pageWidth 1080 and margin 20 give -1100 -
                    // 1080 - 20 = -2200.
                    int limit = pageLayout.getMaxScrollX();
                    PageLayoutController layout = pageLayout;
                    x = limit - layout.pageWidth - contentViewStyle.margin;
                    y = layout.getPageTop();
                } else {
                    // The mirror of direction 4: left-to-right moves to the previous block and
                    // right-to-left to the next block or the last-page notice.
                    if (!pageLayout.canScrollBackward()) {
                        runOrDeferCallback(false, callback);
                        if (!pageLayout.vertical && !viewerCore.isRightToLeft()) {
                            viewerCore.ensureInitialized();
                            if (!viewerCore.atStart) {
                                moveToPreviousBlock(false);
                                return false;
                            }
                        }
                        if (!pageLayout.vertical && viewerCore.isRightToLeft()) {
                            viewerCore.ensureInitialized();
                            if (!viewerCore.atEnd) {
                                moveToNextBlock(false);
                            } else {
                                showLastPageNotice(true);
                            }
                        }
                        return false;
                    }
                    PageLayoutController layout = pageLayout;
                    // A backward slide targets one page width plus the gap on the positive side,
                    // for example 1080 + 20 = 1100.
                    x = layout.pageWidth + contentViewStyle.margin;
                    y = layout.getPageTop();
                }
            } else {
                // Direction 2 checks only the vertical neighbour. In a horizontal layout a missing
                // next page just returns false, with no block move.
                if (!pageLayout.hasNextPage()) {
                    runOrDeferCallback(false, callback);
                    if (pageLayout.vertical) {
                        viewerCore.ensureInitialized();
                        if (!viewerCore.atEnd) {
                            moveToNextBlock(false);
                        } else {
                            showLastPageNotice(true);
                        }
                    }
                    return false;
                }
                x = pageLayout.getPageLeft();
                // Vertical counterpart of direction 4: the scroll limit minus one page height and
                // the gap.
                y = pageLayout.getMaxScrollY() - pageLayout.pageHeight - contentViewStyle.margin;
            }
        } else {
            // Direction 1 in a vertical layout moves to the previous block when not at the start.
            // Unlike the other boundaries, it gives no first-page notice.
            if (!pageLayout.hasPreviousPage()) {
                runOrDeferCallback(false, callback);
                if (pageLayout.vertical) {
                    viewerCore.ensureInitialized();
                    if (!viewerCore.atStart) {
                        moveToPreviousBlock(false);
                    }
                }
                return false;
            }
            x = pageLayout.getPageLeft();
            y = pageLayout.pageHeight + contentViewStyle.margin;
        }
        // A single-page curl is animated by ViewerScroller instead of sliding. The callback is
        // deferred if the curl started and runs at once if it did not, and the result mirrors that
        // start.
        if (pageLayout.isCurlSinglePage()) {
            boolean started = pageViewController.startAnimation(direction, curlAnimationDuration, true, 1);
            runOrDeferCallback(started, callback);
            return started;
        }
        // The callback is stored first, so computeScroll can run it on the first idle frame after
        // the slide it starts here.
        runOrDeferCallback(true, callback);
        startScrollAnimation(x, y);
        return true;
    }

    /**
     * Sends the whole ContentViewStyle to the core in a fixed order and then flushes. Changing a
     * style field has no effect on rendering until this runs.
     */
    public final void flushViewerCommands() {
        stopAnimation();
        boolean complete;
        int mark;

        ViewerCore core = viewerCore;
        // Tag 1 with sub-code 2 carries layoutFlag as an int, 1 or 0.
        boolean layoutFlag = contentViewStyle.layoutFlag;
        core.ensureInitialized();
        mark = core.commandBuffer.position();
        do {
            complete = true;
            try {
                core.commandBuffer.put((byte) 1);
                core.commandBuffer.put((byte) 2);
                core.commandBuffer.putInt(layoutFlag ? 1 : 0);
            } catch (BufferOverflowException e) {
                core.resetBuffer(mark);
                complete &= false;
            }
        } while (!complete);

        // Tag 1 with sub-code 3 is written with the constant 0 on every flush.
        core.ensureInitialized();
        mark = core.commandBuffer.position();
        do {
            complete = true;
            try {
                core.commandBuffer.put((byte) 1);
                core.commandBuffer.put((byte) 3);
                core.commandBuffer.putInt(0);
            } catch (BufferOverflowException e) {
                core.resetBuffer(mark);
                complete &= false;
            }
        } while (!complete);

        // Sent through Enums.ordinal, like command kinds in executeCommand.
        int mode = contentViewStyle.fontFamily;
        core.ensureInitialized();
        mark = core.commandBuffer.position();
        do {
            complete = true;
            try {
                core.commandBuffer.put((byte) 1);
                core.commandBuffer.put((byte) 5);
                // The font face (1 default, 2 serif, 3 sans-serif: the family slots that initialize
                // registers) is sent as its ordinal rather than its raw value.
                core.commandBuffer.putInt(Enums.ordinal(mode));
            } catch (BufferOverflowException e) {
                core.resetBuffer(mark);
                complete &= false;
            }
        } while (!complete);

        // A blockSize of zero or less throws IllegalArgumentException. The records already written
        // above stay in the buffer without a flush.
        int blockSize = contentViewStyle.blockSize;
        core.ensureInitialized();
        if (blockSize <= 0) {
            throw new IllegalArgumentException();
        }
        mark = core.commandBuffer.position();
        do {
            complete = true;
            try {
                core.commandBuffer.put((byte) 1);
                core.commandBuffer.put((byte) 4);
                core.commandBuffer.putInt(blockSize);
            } catch (BufferOverflowException e) {
                core.resetBuffer(mark);
                complete &= false;
            }
        } while (!complete);

        // The default of -1.0F from ContentViewStyle is written unchanged.
        float scale = contentViewStyle.scale;
        core.ensureInitialized();
        mark = core.commandBuffer.position();
        do {
            complete = true;
            try {
                core.commandBuffer.put((byte) 44);
                core.commandBuffer.put((byte) 0);
                core.commandBuffer.putFloat(scale);
            } catch (BufferOverflowException e) {
                core.resetBuffer(mark);
                complete &= false;
            }
        } while (!complete);

        // ColorValue fields go through sendColorSetting and plain ARGB ints through
        // sendIntSetting, each with its own tag byte.
        viewerCore.sendColorSetting((byte) 33, contentViewStyle.color);
        viewerCore.sendColorSetting((byte) 54, contentViewStyle.highlightColor);
        viewerCore.sendColorSetting((byte) 34, contentViewStyle.selectionColor);
        viewerCore.sendIntSetting((byte) 53, contentViewStyle.frameColor);
        viewerCore.sendColorSetting((byte) 63, contentViewStyle.cursorColor);
        viewerCore.sendIntSetting((byte) 47, contentViewStyle.textColor);
        viewerCore.sendIntSetting((byte) 46, contentViewStyle.linkColor);

        // Margins are sent as four ints after tag 45, in left, top, right, bottom order. A
        // negative margin throws IllegalArgumentException before anything is written. The defaults
        // are 24, 24, 10 and 10.
        ContentViewStyle style = contentViewStyle;
        int paddingLeft = style.marginLeft;
        int paddingTop = style.marginTop;
        int paddingRight = style.marginRight;
        int paddingBottom = style.marginBottom;
        core.ensureInitialized();
        if (paddingLeft < 0 || paddingTop < 0 || paddingRight < 0 || paddingBottom < 0) {
            throw new IllegalArgumentException();
        }
        mark = core.commandBuffer.position();
        do {
            complete = true;
            try {
                core.commandBuffer.put((byte) 45);
                core.commandBuffer.putInt(paddingLeft);
                core.commandBuffer.putInt(paddingTop);
                core.commandBuffer.putInt(paddingRight);
                core.commandBuffer.putInt(paddingBottom);
            } catch (BufferOverflowException e) {
                core.resetBuffer(mark);
                complete &= false;
            }
        } while (!complete);

        viewerCore.sendIntSetting((byte) 48, contentViewStyle.activeTextColor);
        viewerCore.sendIntSetting((byte) 49, contentViewStyle.activeBackgroundColor);
        viewerCore.sendIntSetting((byte) 50, contentViewStyle.inactiveBackgroundColor);
        viewerCore.sendIntSetting((byte) 51, contentViewStyle.inactiveTextColor);

        // Portrait is sent as 0 and landscape as 1. Any other configuration orientation, such as
        // undefined, throws IllegalStateException partway through the sequence.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                viewerCore.setOrientation(0);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                viewerCore.setOrientation(1);
                break;
            default:
                throw new IllegalStateException();
        }

        // Tags 56 and 57 each carry one stylesheet string, the user sheet first and the default
        // sheet second.
        String userStylesheet = contentViewStyle.userStylesheet;
        core.ensureInitialized();
        mark = core.commandBuffer.position();
        do {
            complete = true;
            try {
                core.commandBuffer.put((byte) 56);
                ViewerCore.putString(core.commandBuffer, userStylesheet);
            } catch (BufferOverflowException e) {
                core.resetBuffer(mark);
                complete &= false;
            }
        } while (!complete);

        String defaultStylesheet = contentViewStyle.defaultStylesheet;
        core.ensureInitialized();
        mark = core.commandBuffer.position();
        do {
            complete = true;
            try {
                core.commandBuffer.put((byte) 57);
                ViewerCore.putString(core.commandBuffer, defaultStylesheet);
            } catch (BufferOverflowException e) {
                core.resetBuffer(mark);
                complete &= false;
            }
        } while (!complete);

        // Tag 58 writes width, font and colour twice: once after the outline flag and once after
        // the shadow flag. Both effects therefore share the same settings.
        ContentViewStyle outlineStyle = contentViewStyle;
        boolean shadowEnabled = outlineStyle.shadowEnabled;
        boolean outlineEnabled = outlineStyle.outlineEnabled;
        float outlineWidth = outlineStyle.outlineWidth;
        ColorValue color = outlineStyle.color;
        // An unset colour is replaced by ColorValue.BLACK, so an ARGB value is always written.
        int argb = (!color.hasColor ? ColorValue.BLACK : color).color;
        String outlineFont = contentViewStyle.outlineFont;
        core.ensureInitialized();
        mark = core.commandBuffer.position();
        do {
            complete = true;
            try {
                core.commandBuffer.put((byte) 58);
                core.commandBuffer.put(outlineEnabled ? (byte) 1 : (byte) 0);
                core.commandBuffer.putFloat(outlineWidth);
                ViewerCore.putString(core.commandBuffer, outlineFont);
                core.commandBuffer.putInt(argb);
                core.commandBuffer.put(shadowEnabled ? (byte) 1 : (byte) 0);
                core.commandBuffer.putFloat(outlineWidth);
                ViewerCore.putString(core.commandBuffer, outlineFont);
                core.commandBuffer.putInt(argb);
            } catch (BufferOverflowException e) {
                core.resetBuffer(mark);
                complete &= false;
            }
        } while (!complete);

        // Tags 7 and 52 are bare one-byte records that close the sequence before the flush.
        core.ensureInitialized();
        mark = core.commandBuffer.position();
        do {
            complete = true;
            try {
                core.commandBuffer.put((byte) 7);
            } catch (BufferOverflowException e) {
                core.resetBuffer(mark);
                complete &= false;
            }
        } while (!complete);

        core.ensureInitialized();
        mark = core.commandBuffer.position();
        do {
            complete = true;
            try {
                core.commandBuffer.put((byte) 52);
            } catch (BufferOverflowException e) {
                core.resetBuffer(mark);
                complete &= false;
            }
        } while (!complete);

        viewerCore.flush();
    }

    /**
     * Like the other getters below, it calls ensureInitialized and then reads a field the core
     * keeps.
     */
    @NonNull
    public PageSpread getFirstPageSpread() {
        viewerCore.ensureInitialized();
        return viewerCore.spreadMode;
    }

    public int getFocusedMatchPage() {
        viewerCore.ensureInitialized();
        return viewerCore.focusedMatchPage;
    }

    /**
     * Any negative focused page from the core comes back as -1. setKeepScale and the other
     * relayout setters treat -1 as having no page to return to.
     */
    public int getFocusedPage() {
        viewerCore.ensureInitialized();
        int page = viewerCore.focusedPage;
        return page < 0 ? -1 : page;
    }

    public int getItemCount() {
        viewerCore.ensureInitialized();
        return viewerCore.itemCount;
    }

    public int getNumberOfMatches() {
        viewerCore.ensureInitialized();
        return viewerCore.numberOfMatches;
    }

    /**
     * Zero and negative counts both come back as 0, so onReady's transitions between 0 and a
     * positive count treat them alike.
     */
    public int getPageCount() {
        viewerCore.ensureInitialized();
        int count = viewerCore.pageCount;
        return count <= 0 ? 0 : count;
    }

    public int getPaginatedItemCount() {
        viewerCore.ensureInitialized();
        return viewerCore.paginatedItemCount;
    }

    /**
     * onReady treats a raw -3 from the core as pages still pending, but this getter reports it as
     * -1 like any negative value.
     */
    public int getReadingFirstPage() {
        viewerCore.ensureInitialized();
        int page = viewerCore.readingFirstPage;
        return page < 0 ? -1 : page;
    }

    public int getReadingSecondPage() {
        viewerCore.ensureInitialized();
        int page = viewerCore.readingSecondPage;
        return page < 0 ? -1 : page;
    }

    @NonNull
    public PageSpread getSecondPageSpread() {
        viewerCore.ensureInitialized();
        return viewerCore.nextSpreadMode;
    }

    /**
     * Stops motion and releases the buffers of both gutter page loaders. The fields are set to
     * null so a repeated unload skips them. It then closes the core and marks markers as not
     * ready.
     */
    public final void unload() {
        stopAnimation();
        PageDisplayController controller = gutterController;
        ViewerCore core = viewerCore;
        ViewerCore.Compositor first = controller.primaryPageLoader;
        core.ensureInitialized();
        ViewerCore.checkStarted();
        byte[] firstData = first.buffer;
        if (firstData != null) {
            ViewerCore.releaseBuffer(core, firstData);
            first.buffer = null;
        }
        ViewerCore.Compositor second = controller.secondaryPageLoader;
        core.ensureInitialized();
        ViewerCore.checkStarted();
        byte[] secondData = second.buffer;
        if (secondData != null) {
            ViewerCore.releaseBuffer(core, secondData);
            second.buffer = null;
        }
        viewerCore.close();
        markersReady = false;
    }

    public final boolean pageTurnIfAllowed(@NonNull int direction, @Nullable FailingRunnable callback) {
        ScrollTracker tracker = pageLayout.scroller;
        // While a slide, fling or curl is running, no turn starts: the callback runs at once and
        // false is returned.
        if (!(tracker.horizontal.finished && tracker.vertical.finished) || pageViewController.isAnimating()) {
            if (callback != null) {
                callback.run();
            }
            return false;
        }
        return tryPageTurn(direction, callback);
    }

    /**
     * Initialises the core and registers the six font families under resource ids 1 to 6, then
     * flushes. Page-count caches and the displayable-page restrictor are cleared afterwards, so
     * values set before this call do not carry over.
     */
    public final void initialize(@NonNull MarsInitParams params) {
        viewerCore.init(params);
        ViewerCore core = viewerCore;
        core.setResource(1, params.standardFontFamily);
        core.setResource(3, params.sansSerifFontFamily);
        core.setResource(2, params.serifFontFamily);
        core.setResource(4, params.cursiveFontFamily);
        core.setResource(5, params.fantasyFontFamily);
        core.setResource(6, params.monospaceFontFamily);
        core.flush();
        ViewerCore resetCore = viewerCore;
        resetCore.pageCountCache.entries = null;
        resetCore.displayablePageRestrictor = null;
        markersReady = false;
    }

    /**
     * Tag 26 with sub-code 3 searches backward. An empty keyword throws IllegalArgumentException
     * before a callback id is registered.
     */
    public final void searchPrevious(@NonNull String keyword, @Nullable BooleanCallback callback) {
        stopAnimation();
        ViewerCore core = viewerCore;
        core.ensureInitialized();
        if (keyword.isEmpty()) {
            throw new IllegalArgumentException();
        }
        // The callback is registered with the core and its id written into the record; 0 is
        // written when there is no callback.
        int callbackId = callback != null ? core.callbackRegistry.add(callback) : 0;
        boolean complete;
        int mark = core.commandBuffer.position();
        do {
            complete = true;
            try {
                core.commandBuffer.put((byte) 26);
                core.commandBuffer.put((byte) 3);
                core.commandBuffer.putInt(callbackId);
                ViewerCore.putString(core.commandBuffer, keyword);
            } catch (BufferOverflowException e) {
                core.resetBuffer(mark);
                complete &= false;
            }
        } while (!complete);
        viewerCore.flush();
    }

    /**
     * Tag 26 with sub-code 1 starts a new search for the keyword.
     */
    public final void searchFirst(@NonNull String keyword, @Nullable BooleanCallback callback) {
        stopAnimation();
        ViewerCore core = viewerCore;
        core.ensureInitialized();
        if (keyword.isEmpty()) {
            throw new IllegalArgumentException();
        }
        int callbackId = callback != null ? core.callbackRegistry.add(callback) : 0;
        boolean complete;
        int mark = core.commandBuffer.position();
        do {
            complete = true;
            try {
                core.commandBuffer.put((byte) 26);
                core.commandBuffer.put((byte) 1);
                core.commandBuffer.putInt(callbackId);
                ViewerCore.putString(core.commandBuffer, keyword);
            } catch (BufferOverflowException e) {
                core.resetBuffer(mark);
                complete &= false;
            }
        } while (!complete);
        viewerCore.flush();
    }

    /**
     * Tag 26 with sub-code 4 carries two ints, start then end, instead of a keyword.
     */
    public final void searchRange(int start, int end, @Nullable BooleanCallback callback) {
        stopAnimation();
        ViewerCore core = viewerCore;
        core.ensureInitialized();
        int callbackId = callback != null ? core.callbackRegistry.add(callback) : 0;
        boolean complete;
        int mark = core.commandBuffer.position();
        do {
            complete = true;
            try {
                core.commandBuffer.put((byte) 26);
                core.commandBuffer.put((byte) 4);
                core.commandBuffer.putInt(callbackId);
                core.commandBuffer.putInt(start);
                core.commandBuffer.putInt(end);
            } catch (BufferOverflowException e) {
                core.resetBuffer(mark);
                complete &= false;
            }
        } while (!complete);
        viewerCore.flush();
    }

    /**
     * Tag 26 with sub-code 2, with the same layout as searchFirst but without its empty-keyword
     * check.
     */
    public final void searchNext(@NonNull String keyword, @Nullable BooleanCallback callback) {
        stopAnimation();
        ViewerCore core = viewerCore;
        core.ensureInitialized();
        int callbackId = callback != null ? core.callbackRegistry.add(callback) : 0;
        boolean complete;
        int mark = core.commandBuffer.position();
        do {
            complete = true;
            try {
                core.commandBuffer.put((byte) 26);
                core.commandBuffer.put((byte) 2);
                core.commandBuffer.putInt(callbackId);
                ViewerCore.putString(core.commandBuffer, keyword);
            } catch (BufferOverflowException e) {
                core.resetBuffer(mark);
                complete &= false;
            }
        } while (!complete);
        viewerCore.flush();
    }

    /**
     * Throws IllegalStateException off the UI thread. The animate argument is not read.
     */
    public final void moveToPreviousBlock(boolean animate) {
        ensureUiThread();
        OnRequestMovingBlockListener listener = onRequestMovingBlockListener;
        if (listener != null) {
            // Any other OnRequestMovingBlockListener implementation fails this cast with
            // ClassCastException. With no navigator on the owning view, nothing happens.
            BlockNavigator navigator = ((BookPageView.MovingBlockHandler) listener).outer.blockNavigator;
            if (navigator != null) {
                navigator.requestPrevious();
            }
        }
    }

    /**
     * Every path returns true, so the view keeps receiving the rest of each gesture. The selection
     * tracker may take the event first. Otherwise it is bracketed by a pre- and a post-gesture
     * touch record to the core, with page-turn, pinch, curl and fling handling in between.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final boolean onTouchEvent(@NonNull MotionEvent event) {
        byte[] touchBuffer = viewerCore.touchBuffer;
        // Until the core has a touch buffer, events are swallowed without any handling.
        if (touchBuffer == null) {
            return true;
        }
        pinchAnchor = null;
        PageTouchTracker tracker = selectionController;
        int direction = 3;
        boolean consumed;
        // The tracker's mode is matched through Enums.ordinal, while raw values 1, 2 and 3 are
        // stored. When consumed ends true, the event goes no further: neither the core nor the
        // detectors see it.
        selection:
        {
            if (tracker.initialized) {
                int action = event.getAction();
                // Ordinal 1: the tracker owns the gesture and gets every event. Release or cancel
                // stores mode 1.
                int state = Enums.ordinal(tracker.mode);
                if (state != 0) {
                    if (state == 1) {
                        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                            tracker.mode = 1;
                        }
                        tracker.handleTouch(event);
                        consumed = true;
                        break selection;
                    }
                    // Ordinal 2 ends on release or cancel by storing mode 1. The event itself then
                    // falls through to the core unless it is a move.
                    if (state == 2 && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                        tracker.mode = 1;
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    if (tracker.handleTouch(event)) {
                        tracker.mode = 2;
                        consumed = true;
                        break selection;
                    }
                    tracker.mode = 3;
                }
                // While the tracker is initialized, a move it did not take is still swallowed. The
                // page therefore does not scroll under an active selection.
                consumed = action == MotionEvent.ACTION_MOVE;
            } else {
                consumed = false;
            }
        }
        if (consumed) {
            return true;
        }

        // The pre-gesture record: presses write 8, releases 12 and moves 10, pointer presses and
        // releases counting like the primary ones. Cancel and other actions write nothing.
        ViewerCore core = viewerCore;
        core.ensureInitialized();
        boolean complete;
        int mark = core.commandBuffer.position();
        do {
            complete = true;
            try {
                int command;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        command = 8;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        command = 12;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        command = 10;
                        break;
                    default:
                        command = 0;
                        break;
                }
                if (command != 0) {
                    core.commandBuffer.put((byte) command);
                    core.writeTouchEvent(event);
                }
            } catch (BufferOverflowException e) {
                core.resetBuffer(mark);
                complete &= false;
            }
        } while (!complete);

        int action = event.getAction();
        // The release branch decides whether a swipe that left the page partly scrolled turns the
        // page or settles back. It acts only when no slide is running and the scroll offset is not
        // 0.
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                ScrollTracker scroller = pageLayout.scroller;
                if (scroller.horizontal.finished && scroller.vertical.finished) {
                    PageTransitionState transition = pageTransition;
                    int offset = pageLayout.getScrollOffset();
                    if (offset != 0) {
                        boolean rightToLeft = viewerCore.isRightToLeft();
                        PageLayoutController layout = pageLayout;
                        boolean vertical = layout.vertical;
                        // Measured along the scroll axis: page height for a vertical layout, page
                        // width otherwise.
                        int size = vertical ? layout.pageHeight : layout.pageWidth;
                        float distance = Math.abs(offset);
                        // Half the gap is discounted from the distance. Example: offset -600,
                        // margin 20 and width 1080 give (600 - 10) / 1080 = 0.546, above the
                        // default threshold of 0.5, so the page turns.
                        float ratio = (distance - contentViewStyle.margin / 2.0F) / size;
                        int transitionDirection = transition.direction;
                        // When the drag already crossed onto a neighbouring page, the ratio is
                        // measured from the far side as 1 - ratio.
                        if (transitionDirection != 0) {
                            ratio = 1.0F - ratio;
                        }
                        if (transitionDirection == 0 && ratio > transition.threshold) {
                            // The offset's sign picks the turn. A vertical offset below zero, or a
                            // horizontal one heading forward for the reading direction, uses 2
                            // (vertical), 3 (right-to-left) or 4. Every other case uses 1, 4 or 3.
                            if (vertical && offset < 0 || !vertical && (offset > 0 && rightToLeft || offset < 0 && !rightToLeft)) {
                                pageTurnIfAllowed(pageLayout.vertical ? 2 : viewerCore.isRightToLeft() ? 3 : 4, null);
                            } else {
                                pageTurnIfAllowed(pageLayout.vertical ? 1 : viewerCore.isRightToLeft() ? 4 : 3, null);
                            }
                        } else if (transitionDirection == 0 || !(ratio <= transition.threshold)) {
                            transition.settle();
                        } else if (transitionDirection <= 0) {
                            pageTurnIfAllowed(pageLayout.vertical ? 2 : viewerCore.isRightToLeft() ? 3 : 4, null);
                        } else {
                            pageTurnIfAllowed(pageLayout.vertical ? 1 : viewerCore.isRightToLeft() ? 4 : 3, null);
                        }
                    }
                }
            }
        } else {
            // A new press resets the crossing count and snaps any slide to its end, so a finger on
            // the screen stops motion where it was heading.
            pinchAnchor = null;
            pageTransition.direction = 0;
            ScrollTracker scroller = pageLayout.scroller;
            ScrollTracker.Axis horizontal = scroller.horizontal;
            if (!(horizontal.finished && scroller.vertical.finished)) {
                horizontal.current = horizontal.end;
                horizontal.finished = true;
                ScrollTracker.Axis vertical = scroller.vertical;
                vertical.current = vertical.end;
                vertical.finished = true;
            }
        }

        // Page statuses are held back while a finger is down. The release reports them if no
        // slide, fling or curl is moving.
        PageStatusNotifier notifier = pageStatusNotifier;
        int notifierAction = event.getAction();
        if (notifierAction != MotionEvent.ACTION_DOWN) {
            if (notifierAction == MotionEvent.ACTION_UP || notifierAction == MotionEvent.ACTION_CANCEL) {
                notifier.touching = false;
                ScrollTracker scroller = pageLayout.scroller;
                if (scroller.horizontal.finished && scroller.vertical.finished && !pageViewController.isAnimating()) {
                    notifier.notifyIfChanged();
                }
            }
        } else {
            notifier.touching = true;
        }

        // The pinch detector sees every event. While it reports a pinch in progress, the curl
        // scroller and simpleGestureDetector are skipped.
        scaleGestureDetector.onTouchEvent(event);
        if (!scaleGestureDetector.isInProgress()) {
            ViewerScroller scroller = pageViewController;
            // The curl scroller needs a surface of at least 1x1 and no running curl before its
            // detector gets the event.
            if (scroller.viewWidth >= 1 && scroller.viewHeight >= 1 && !scroller.isAnimating()) {
                scroller.gestureListener.detector.onTouchEvent(event);
                int curlAction = event.getAction();
                if (curlAction == MotionEvent.ACTION_UP || curlAction == MotionEvent.ACTION_CANCEL) {
                    ViewerScroller.ScrollGestureListener gestureListener = scroller.gestureListener;
                    boolean touchActive = gestureListener.touchActive;
                    // direction starts at 3. With no active curl drag it becomes 0 and no
                    // animation starts.
                    if (!(touchActive && gestureListener.scrollDirection != 0)) {
                        direction = 0;
                    } else if (gestureListener.outer.getEdgeOffset() > gestureListener.outer.overlayAlpha) {
                        direction = gestureListener.scrollDirection;
                    } else if (gestureListener.scrollDirection == 3) {
                        direction = 4;
                    }
                    if (direction != 0) {
                        // The third argument is true only when the animation continues the dragged
                        // direction, false when it turns back.
                        scroller.startAnimation(direction, 250, direction == scroller.gestureListener.scrollDirection, 4);
                    }
                }
            }
            // Fed after the curl scroller, and only while no pinch runs, so flings and drags act
            // on the layout state the curl left.
            simpleGestureDetector.onTouchEvent(event);
        }

        // The post-gesture record mirrors the first: presses write 9, releases 13 and moves 11.
        // Both records go out with the single flush below.
        ViewerCore finishCore = viewerCore;
        finishCore.ensureInitialized();
        int finishMark = finishCore.commandBuffer.position();
        do {
            complete = true;
            try {
                int command;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        command = 9;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        command = 13;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        command = 11;
                        break;
                    default:
                        command = 0;
                        break;
                }
                if (command != 0) {
                    finishCore.commandBuffer.put((byte) command);
                    finishCore.writeTouchEvent(event);
                }
            } catch (BufferOverflowException e) {
                finishCore.resetBuffer(finishMark);
                complete &= false;
            }
        } while (!complete);
        viewerCore.flush();
        // The caller's detector comes last and sees every event that got past the selection
        // tracker.
        GestureDetector detector = gestureDetector;
        if (detector != null) {
            detector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Same rules as moveToPreviousBlock, but it asks the navigator for the next block.
     */
    public final void moveToNextBlock(boolean animate) {
        ensureUiThread();
        OnRequestMovingBlockListener listener = onRequestMovingBlockListener;
        if (listener != null) {
            BlockNavigator navigator = ((BookPageView.MovingBlockHandler) listener).outer.blockNavigator;
            if (navigator != null) {
                navigator.requestNext();
            }
        }
    }

    /**
     * The PendingActionTask carrying the command is registered as a viewer listener before the
     * core is asked to open. The progression is passed as its enum ordinal.
     */
    public final void openPage(@NonNull BookFileProvider provider, int index, @NonNull Command command, @NonNull PageProgression pageProgression, int flags) {
        addViewerListener(new PendingActionTask(this, command));
        viewerCore.openPage(provider, index, pageProgression.ordinal(), flags);
    }

    public final void removeNavigationPoint(int navPoint) {
        ViewerCore core = viewerCore;
        // Unknown ids throw IllegalStateException. A known id is dropped from the local map before
        // tag 28 tells the core.
        if (!core.navigationPoints.containsKey(navPoint)) {
            throw new IllegalStateException();
        }
        core.navigationPoints.remove(Integer.valueOf(navPoint));
        boolean complete;
        int mark = core.commandBuffer.position();
        do {
            complete = true;
            try {
                core.commandBuffer.put((byte) 28);
                core.commandBuffer.putInt(navPoint);
            } catch (BufferOverflowException e) {
                core.resetBuffer(mark);
                complete &= false;
            }
        } while (!complete);
        viewerCore.flush();
    }

    public final void removeViewerListener(@NonNull ViewerEventListener listener) {
        viewerCore.eventListeners.remove(listener);
    }

    /**
     * The new mode takes effect at once through updateRects.
     */
    public void setGutterMode(@NonNull ShowMode showMode) {
        PageDisplayController controller = gutterController;
        controller.displayMode = showMode;
        controller.updateRects();
    }

    /**
     * Tag 60 with the script string, flushed immediately.
     */
    public void setInjectingJavaScript(@NonNull String injectingJavaScript) {
        ViewerCore core = viewerCore;
        core.ensureInitialized();
        boolean complete;
        int mark = core.commandBuffer.position();
        do {
            complete = true;
            try {
                core.commandBuffer.put((byte) 60);
                ViewerCore.putString(core.commandBuffer, injectingJavaScript);
            } catch (BufferOverflowException e) {
                core.resetBuffer(mark);
                complete &= false;
            }
        } while (!complete);
        viewerCore.flush();
    }

    /**
     * Like setScreenOrientation and setVerticalScroll, it re-requests the focused page so the new
     * layout rule applies. With no focused page (-1) it only stores the flag. goToPage turns a
     * request for the same page into a local relayout.
     */
    public void setKeepScale(boolean fitToScreen) {
        pageLayout.fitToScreen = fitToScreen;
        int index = getFocusedPage();
        if (index != -1) {
            goToPage(index, null);
        }
    }

    public void setMediaPlaybackPolicy(@NonNull PageFlags mediaPlaybackPolicy) {
        ViewerCore core = viewerCore;
        core.ensureInitialized();
        int mark = core.commandBuffer.position();
        // Audio and video each get a bit set: 1 pause on page change, 2 on file change, 4 when
        // hidden. Example: audio pausing on page change and when hidden gives 1 | 4 = 5.
        byte primary = 0;
        if (mediaPlaybackPolicy.audioPauseOnPageChange) {
            primary = (byte) 1;
        }
        if (mediaPlaybackPolicy.audioPauseOnFileChange) {
            primary |= 2;
        }
        if (mediaPlaybackPolicy.audioPauseOnHidden) {
            primary |= 4;
        }
        byte secondary = 0;
        if (mediaPlaybackPolicy.videoPauseOnPageChange) {
            secondary = (byte) 1;
        }
        if (mediaPlaybackPolicy.videoPauseOnFileChange) {
            secondary |= 2;
        }
        if (mediaPlaybackPolicy.videoPauseOnHidden) {
            secondary |= 4;
        }
        boolean complete;
        do {
            complete = true;
            try {
                // Tag 59 is followed by the audio byte and then the video byte.
                core.commandBuffer.put((byte) 59);
                core.commandBuffer.put(primary);
                core.commandBuffer.put(secondary);
            } catch (BufferOverflowException e) {
                core.resetBuffer(mark);
                complete &= false;
            }
        } while (!complete);
        viewerCore.flush();
    }

    /**
     * Stored on the core. initialize clears it again, so it must be set after initialize.
     */
    public void setPageCountCaches(@NonNull PageCacheEntry[] cacheKeys) {
        viewerCore.pageCountCache.entries = cacheKeys;
    }

    /**
     * Forgets the previous statuses and zoom. Unless the zoom factor is itself 0, the next
     * notifyIfChanged reports onZoom, and the cleared list is not compared.
     */
    public void setPageManipulationCompleteListener(@Nullable PageManipulationCompleteListener listener) {
        pageManipulationCompleteListener = listener;
        PageStatusNotifier notifier = pageStatusNotifier;
        notifier.lastStatuses = null;
        notifier.lastZoom = 0.0F;
    }

    public void setPageTransitionAnimation(@NonNull PageTransitionAnimation animation) {
        // A null argument is rejected with IllegalArgumentException despite the annotation.
        if (animation == null) {
            throw new IllegalArgumentException("animation is null");
        }
        pageLayout.transitionType = animation;
    }

    /**
     * One value drives both the swipe release test in onTouchEvent and the curl completion test
     * (overlayAlpha). The range annotation is not enforced here.
     */
    public void setPageTransitionThreshold(@FloatRange(from = 0.0, fromInclusive = false, to = 1.0, toInclusive = false) float threshold) {
        pageTransition.threshold = threshold;
        pageViewController.overlayAlpha = threshold;
    }

    public void setScreenOrientation(@NonNull Orientation orientation) {
        PageLayoutController layout = pageLayout;
        layout.orientation = orientation;
        // The layout is marked busy, which blocks pinch, fling and scroll handling while it stays
        // set.
        layout.animating = true;
        int index = getFocusedPage();
        if (index != -1) {
            goToPage(index, null);
        }
    }

    /**
     * Switches between vertical and horizontal paging. The focused page is requested again so it
     * is laid out in the new direction.
     */
    public void setVerticalScroll(boolean vertical) {
        pageLayout.vertical = vertical;
        int index = getFocusedPage();
        if (index != -1) {
            goToPage(index, null);
        }
    }

    /**
     * Tag 36 carries four floats: start x, start y, end x, end y. The ADJUST branch of
     * onLinkChanged passes the centres of the two handle rects.
     */
    public final void setSelectionRange(float startX, float startY, float endX, float endY) {
        ViewerCore core = viewerCore;
        core.ensureInitialized();
        boolean complete;
        int mark = core.commandBuffer.position();
        do {
            complete = true;
            try {
                core.commandBuffer.put((byte) 36);
                core.commandBuffer.putFloat(startX);
                core.commandBuffer.putFloat(startY);
                core.commandBuffer.putFloat(endX);
                core.commandBuffer.putFloat(endY);
            } catch (BufferOverflowException e) {
                core.resetBuffer(mark);
                complete &= false;
            }
        } while (!complete);
        viewerCore.flush();
    }

    /**
     * Sets up a timed slide from the current page position to (x, y) and requests a frame.
     * computeScroll then interpolates it over slideAnimationDuration.
     */
    public final void startScrollAnimation(int x, int y) {
        PageLayoutController layout = pageLayout;
        int duration = slideAnimationDuration;
        int startX = layout.getPageLeft();
        int startY = layout.getPageTop();
        ScrollTracker controller = layout.scroller;
        int deltaY = y - startY;
        // Mode 0 selects the timed branch of computeScroll rather than the fling branch.
        controller.mode = 0;

        ScrollTracker.Axis horizontal = controller.horizontal;
        horizontal.finished = false;
        horizontal.start = startX;
        horizontal.current = startX;
        // The end works out to x itself, and the vertical end likewise to y.
        horizontal.end = startX + (x - startX);
        // Each axis reads the clock separately. computeScroll times both axes from the horizontal
        // start.
        horizontal.startTime = AnimationUtils.currentAnimationTimeMillis();
        horizontal.duration = duration;
        // Deceleration and velocity are zeroed so no fling state carries over into the timed
        // slide.
        horizontal.deceleration = 0.0F;
        horizontal.velocity = 0;

        ScrollTracker.Axis vertical = controller.vertical;
        vertical.finished = false;
        vertical.start = startY;
        vertical.current = startY;
        vertical.end = startY + deltaY;
        vertical.startTime = AnimationUtils.currentAnimationTimeMillis();
        vertical.duration = duration;
        vertical.deceleration = 0.0F;
        vertical.velocity = 0;

        postInvalidateOnAnimation();
    }

    /**
     * Asks the core what lies under a touch. The answer comes back through one of the
     * BookPageEventListener callbacks, which complete pendingUriRequest.
     */
    @UiThread
    public final void requestImageAtPoint(@NonNull int requestId, @NonNull MotionEvent event, @NonNull NavigationResultListener listener) throws IllegalStateException {
        float toolMajor = event.getToolMajor();
        // The touch radius is the geometric mean of the tool's axes. Example: major 16 and minor 9
        // give sqrt(144) = 12.
        float radius = (float) Math.sqrt(event.getToolMinor() * toolMajor);
        float x = event.getX();
        float y = event.getY();
        // The event's values are read before the thread check, which throws IllegalStateException
        // off the UI thread.
        ensureUiThread();

        PendingUriRequest requestHolder = pendingUriRequest;
        // While an unanswered request exists, a new one is dropped and its listener is not called.
        if (requestHolder == null || requestHolder.done) {
            pendingUriRequest = new PendingUriRequest(requestId, x, y, radius, listener);
            boolean complete;
            // requestId 1 writes tag 14 and requestId 2 writes tag 15, each followed by a fresh
            // request number, x, y and radius. Other ids store the pending request but send
            // nothing.
            if (requestId == 1) {
                int request = requestCounter.incrementAndGet();
                ViewerCore core = viewerCore;
                core.ensureInitialized();
                int mark = core.commandBuffer.position();
                do {
                    complete = true;
                    try {
                        core.commandBuffer.put((byte) 14);
                        core.commandBuffer.putInt(request);
                        core.commandBuffer.putFloat(x);
                        core.commandBuffer.putFloat(y);
                        core.commandBuffer.putFloat(radius);
                    } catch (BufferOverflowException e) {
                        core.resetBuffer(mark);
                        complete &= false;
                    }
                } while (!complete);
                viewerCore.flush();
                return;
            }
            if (requestId == 2) {
                int request = requestCounter.incrementAndGet();
                ViewerCore core = viewerCore;
                core.ensureInitialized();
                int mark = core.commandBuffer.position();
                do {
                    complete = true;
                    try {
                        core.commandBuffer.put((byte) 15);
                        core.commandBuffer.putInt(request);
                        core.commandBuffer.putFloat(x);
                        core.commandBuffer.putFloat(y);
                        core.commandBuffer.putFloat(radius);
                    } catch (BufferOverflowException e) {
                        core.resetBuffer(mark);
                        complete &= false;
                    }
                } while (!complete);
                viewerCore.flush();
            }
        }
    }

    /**
     * Applies a pinch step to the new factor. The page transform and page layout are rebuilt
     * first, then the layout is scrolled so the content under the pinch start stays near the focus
     * point.
     */
    public final void applyPinchZoom(@NonNull PinchAnchor start, float focusX, float focusY, float scaleFactor) {
        PageLayoutController layout = pageLayout;
        int displayAlignment = layout.getDisplayAlignment();
        // The page size is recomputed from the core's base scale for page 1 times the factor, and
        // the transform spans from the viewer's left/top corner to the scaled width and height.
        Size zoom = layout.getPageSize(layout.viewerCore.getBaseScale(1) * scaleFactor);
        int left = layout.getViewerLeft();
        int top = layout.getViewerTop();
        int right = (int) (layout.getScaledWidth(displayAlignment, zoom) * scaleFactor + left);
        int bottom = (int) (layout.getScaledHeight(displayAlignment, zoom) * scaleFactor + top);
        layout.viewerCore.setTransform(1, left, top, right, bottom);
        layout.layoutLeftPage();
        layout.layoutSecondPage();

        // ratio compares the new factor with the factor at pinch start. Example: the anchor taken
        // at 1.0 with offsetX -100, a focus of 500 and a new factor 2.0 give targetX = pageLeft -
        // (-200 + 500) = pageLeft - 300.
        float ratio = scaleFactor / start.scale;
        float targetX = pageLayout.getPageLeft() - (start.offsetX * ratio + focusX);
        float targetY = pageLayout.getPageTop() - (start.offsetY * ratio + focusY);

        PageLayoutController horizontalLayout = pageLayout;
        int pageLeft = horizontalLayout.getPageLeft();
        float moveX = pageLeft;
        float nextX = moveX - targetX;
        // When pageLeft - targetX is positive, the move stays pageLeft. Past getMaxScrollX() it
        // becomes pageLeft minus that limit, and otherwise targetX itself. The vertical axis
        // follows below with pageTop and getMaxScrollY().
        if (!(nextX > 0.0F)) {
            int limit = horizontalLayout.getMaxScrollX();
            if (nextX < limit) {
                moveX = pageLeft - limit;
            } else {
                moveX = targetX;
            }
        }

        PageLayoutController verticalLayout = pageLayout;
        int pageTop = verticalLayout.getPageTop();
        float moveY = pageTop;
        float nextY = moveY - targetY;
        if (!(nextY > 0.0F)) {
            int limit = verticalLayout.getMaxScrollY();
            if (nextY < limit) {
                moveY = pageTop - limit;
            } else {
                moveY = targetY;
            }
        }

        // If either axis was clamped, the stored pinchAnchor is dropped.
        if (targetX != moveX || targetY != moveY) {
            pinchAnchor = null;
        }
        pageLayout.scrollBy((int) moveX, (int) moveY);
        pageLayout.updatePageState();
    }

    /**
     * Compares loopers rather than threads. Callers such as moveToPreviousBlock and onReady's
     * listener paths throw IllegalStateException when reached off the UI thread.
     */
    public static void ensureUiThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be invoked from the ui thread.");
        }
    }

    /**
     * A null worker is ignored. async true stores it in pendingCallback for computeScroll,
     * replacing any callback still waiting there. false runs it at once.
     */
    public final void runOrDeferCallback(boolean async, @Nullable FailingRunnable worker) {
        if (worker == null) {
            return;
        }
        if (async) {
            pendingCallback = worker;
        } else {
            worker.run();
        }
    }

    /**
     * The selection tracker's cfi. It is cleared when a type-1 link event ends the selection.
     */
    @Nullable
    public String getCfiFromPreviousSelection() {
        return selectionController.cfi;
    }

    public ContentViewStyle getContentViewStyle() {
        return contentViewStyle;
    }

    public int getCurlAnimationDuration() {
        return curlAnimationDuration;
    }

    /**
     * Null when neither reading page is known. Otherwise one or two indexes, the first page before
     * the second. Example: first 4 and second -1 give [4].
     */
    @Nullable
    public List<Integer> getCurrentPageIndexes() {
        int index1 = getReadingFirstPage();
        int index2 = getReadingSecondPage();
        if (index1 < 0 && index2 < 0) {
            return null;
        }
        ArrayList<Integer> list = new ArrayList<>(2);
        if (index1 >= 0) {
            list.add(Integer.valueOf(index1));
        }
        if (index2 >= 0) {
            list.add(Integer.valueOf(index2));
        }
        return list;
    }

    @Nullable
    public JavaScriptMessageListener getJavaScriptMessageListener() {
        return javaScriptMessageListener;
    }

    public float getMaxScale() {
        return maxScale;
    }

    /**
     * Returns the core's own map. Changes made through it reach the same map that
     * removeNavigationPoint edits.
     */
    @NonNull
    public HashMap<Integer, Integer> getNavigationPointEvaluatedPages() {
        return viewerCore.navigationPoints;
    }

    @NonNull
    public PageChangingGesture getPageChangingGesture() {
        return pageChangingGesture;
    }

    /**
     * Read without ensureInitialized and may be null.
     */
    @Nullable
    public PageProgression getPageProgression() {
        return viewerCore.readingDirection;
    }

    @NonNull
    public PageTransitionAnimation getPageTransitionAnimation() {
        return pageLayout.transitionType;
    }

    @FloatRange(from = 0.0, fromInclusive = false, to = 1.0, toInclusive = false)
    public float getPageTransitionThreshold() {
        return pageTransition.threshold;
    }

    @Nullable
    public SelectionEventListener getSelectionEventListener() {
        return selectionController.listener;
    }

    public int getSlideAnimationDuration() {
        return slideAnimationDuration;
    }

    @Nullable
    public TouchEventWithSelectingListener getTouchEventWithSelectingListener() {
        return selectionController.touchListener;
    }

    /**
     * The factor PinchScaleListener clamps and PageStatusNotifier compares to decide between
     * onZoom and onPageScroll.
     */
    public float getZoomScale() {
        return pageLayout.getScaleFactor();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Mode 2 when the view is wider than tall, 1 otherwise, so a square view gets 1.
        pageViewController.setMode(w > h ? 2 : 1);
    }

    /**
     * The range annotation is not checked at run time here.
     */
    public void setCurlAnimationDuration(@IntRange(from = 1L) int duration) {
        curlAnimationDuration = duration;
    }

    public void setDefaultVideoPosterProvider(@Nullable DefaultVideoPosterProvider provider) {
        defaultVideoPosterProvider = provider;
    }

    /**
     * initialize clears it, so it is set after initialize.
     */
    public void setDisplayablePageRestrictor(@Nullable DisplayablePageProvider provider) {
        viewerCore.displayablePageRestrictor = provider;
    }

    public void setFitPrepaginatedToSideEdge(boolean fit) {
        pageLayout.fitToSideEdge = fit;
    }

    public void setGestureDetector(@Nullable GestureDetector gesture) {
        gestureDetector = gesture;
    }

    public void setJavaScriptMessageListener(@Nullable JavaScriptMessageListener listener) {
        javaScriptMessageListener = listener;
    }

    /**
     * The list is held by reference in the queued runnable, so later changes to it before the
     * runnable runs are what gets sent.
     */
    public void setMarkers(@NonNull ArrayList<FontInfo> markers) {
        if (markersReady) {
            viewerCore.setMarkers(markers);
            viewerCore.flush();
        } else {
            pendingActions.add(new Runnable() {
                @Override
                public final void run() {
                    MarsView.this.viewerCore.setMarkers(markers);
                    MarsView.this.viewerCore.flush();
                }
            });
        }
    }

    /**
     * Values below 1.0 throw with the value in the message. The current zoom is not re-clamped
     * until the next pinch step.
     */
    public void setMaxScale(@FloatRange(from = 1.0) float maxScale) {
        if (maxScale < 1.0F) {
            throw new IllegalArgumentException("scale=" + maxScale);
        }
        this.maxScale = maxScale;
    }

    public void setNavErrorHandler(@Nullable NavErrorHandler navErrorHandler) {
        viewerCore.navErrorHandler = navErrorHandler;
    }

    public void setOnAccessScrollListener(@Nullable OnAccessScrollListener listener) {
        onAccessScrollListener = listener;
    }

    public void setOnAnalysisListener(@Nullable OnAnalysisListener listener) {
        onAnalysisListener = listener;
    }

    public void setOnDrawListener(@Nullable OnDrawListener listener) {
        onDrawListener = listener;
    }

    public void setOnPageChangedListener(@Nullable OnPageChangedListener listener) {
        onPageChangedListener = listener;
    }

    public void setOnRequestMovingBlockListener(@Nullable OnRequestMovingBlockListener listener) {
        onRequestMovingBlockListener = listener;
    }

    public void setOpfErrorHandler(@Nullable OpfErrorHandler handler) {
        viewerCore.opfErrorHandler = handler;
    }

    public void setPageChangingGesture(@NonNull PageChangingGesture gesture) {
        pageChangingGesture = gesture;
    }

    public void setPageCountsCacheChangeListener(@Nullable Tag listener) {
        viewerCore.pageCountsCacheListener = listener;
    }

    public void setPinchGestureListener(@Nullable PinchGestureListener listener) {
        pinchGestureListener = listener;
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    public void setSelectionEventListener(@Nullable SelectionEventListener listener) {
        selectionController.listener = listener;
    }

    public void setSlideAnimationDuration(@IntRange(from = 0L) int duration) {
        slideAnimationDuration = duration;
    }

    public void setTouchEventWithSelectingListener(@Nullable TouchEventWithSelectingListener listener) {
        selectionController.touchListener = listener;
    }

    /**
     * Halts motion, then compares with the focused page. The same page is only laid out again and
     * the callback answered true at once. Any other index goes to the core, which answers the
     * callback later.
     */
    public final void goToPage(int pageIndex, @Nullable BooleanCallback callback) {
        stopAnimation();
        if (pageIndex == getFocusedPage()) {
            pageLayout.layoutFirstPage();
            if (callback != null) {
                callback.onResult(true);
            }
        } else {
            viewerCore.requestGoTo(pageIndex, callback);
        }
    }

    /**
     * Page index (zero-based) through goToPage.
     */
    public final void moveToPageIndex(int pageIndex, @Nullable BooleanCallback callback) {
        goToPage(pageIndex, callback);
    }

    /**
     * A path inside the book, optionally with a fragment, as a book is opened with it
     * (command kind 3).
     */
    public final void moveToHref(@NonNull String href, @Nullable BooleanCallback callback) {
        moveTo(new Command(3, href, null), callback);
    }

    /**
     * A "epubcfi(...)" CFI (command kind 2).
     */
    public final void moveToCfi(@NonNull String cfi, @Nullable BooleanCallback callback) {
        moveTo(new Command(2, cfi, null), callback);
    }

    /**
     * A "#-acs-position-" location, sent like an href (command kind 3).
     */
    public final void moveToPosition(@NonNull String position, @Nullable BooleanCallback callback) {
        moveTo(new Command(3, position, null), callback);
    }

    /**
     * Spine item index and the offset (page or character index) inside it (command kind 4).
     */
    public final void moveToSpineItem(int spineIndex, int offset, @Nullable BooleanCallback callback) {
        moveTo(new Command(4, null, new Position(spineIndex, offset)), callback);
    }

    /**
     * Sends a navigation command (not initial) and flushes. The callback is answered true once
     * the core reports the focused page settled on screen (see PageCountTracker).
     */
    public final void moveTo(@NonNull Command command, @Nullable BooleanCallback callback) {
        stopAnimation();
        if (callback != null) {
            // A null callback leaves an earlier pending callback in place, to be answered by the
            // next settled page.
            pageCountTracker.pendingCallback = callback;
        }
        executeCommand(this, command, false);
        viewerCore.flush();
    }

    /**
     * Sends the style after BookPageView has set its fields; see flushViewerCommands.
     */
    public final void applyContentViewStyle() {
        flushViewerCommands();
    }

    /**
     * Tells the page-changed listener that a turn was asked for before the first page (a fling on
     * a single-page curl); nothing when notify is false.
     */
    public final void showFirstPageNotice(boolean notify) {
        OnPageChangedListener listener = onPageChangedListener;
        if (notify && listener != null) {
            listener.onStartReached(getProgressionDirection());
        }
    }

    /**
     * Tells the page-changed listener that a turn was asked for past the last page.
     */
    public final void showLastPageNotice(boolean notify) {
        OnPageChangedListener listener = onPageChangedListener;
        if (notify && listener != null) {
            listener.onEndReached(getProgressionDirection());
        }
    }

    /**
     * Top to bottom for the vertical layout, else the reading direction of the core.
     */
    @NonNull
    public final ProgressionDirection getProgressionDirection() {
        if (pageLayout.vertical) {
            return ProgressionDirection.TOP_TO_BOTTOM;
        }
        return viewerCore.isRightToLeft() ? ProgressionDirection.RIGHT_TO_LEFT : ProgressionDirection.LEFT_TO_RIGHT;
    }

    /**
     * Unloads the book and the core when the reader lets this view go.
     */
    public final void release() {
        unload();
    }

    /**
     * The BookPageView this view was added to (the reader adds it as its first child), or null
     * while it is not attached to one.
     */
    @Nullable
    public final BookPageView getBookPageView() {
        return getParent() instanceof BookPageView ? (BookPageView) getParent() : null;
    }

    /**
     * One visible page as reported to PageManipulationCompleteListener: its index, its drawing
     * rect in view pixels, and the shown part of that rect as percentages of the rect's own size.
     */
    public static final class PageStatus {
        public final int pageIndex;
        public final RectF drawingArea;
        public final RectF displayedArea;

        /**
         * Clips the drawing area to the view's page box and expresses the result as percentages. A
         * zero-width or zero-height area divides by zero, which for floats gives NaN or infinity
         * rather than an exception.
         */
        public PageStatus(int pageIndex, int pageWidth, @NonNull RectF drawingArea, int pageHeight) {
            this.pageIndex = pageIndex;
            this.drawingArea = drawingArea;
            float w = drawingArea.width();
            float h = drawingArea.height();
            float left = drawingArea.left;
            // Negative left and top edges count as hidden amounts; edges inside the view hide
            // nothing.
            float dl = left < 0.0F ? -left : 0.0F;
            float top = drawingArea.top;
            float dt = top < 0.0F ? -top : 0.0F;
            float right = drawingArea.right;
            float width = pageWidth;
            // Example: left 200, right 1280, view width 1080 and w 1080 give dr = 1080 - 200 =
            // 880, so the shown part ends at 880 / 1080 = 81.5%.
            float dr = right > width ? w - (right - width) : w;
            float bottom = drawingArea.bottom;
            float height = pageHeight;
            float db = bottom > height ? h - (bottom - height) : h;
            displayedArea = new RectF(dl / w * 100.0F, dt / h * 100.0F, dr / w * 100.0F, db / h * 100.0F);
        }

        @Override
        @NonNull
        public final String toString() {
            return new StringBuilder("PageStatus(pageIndex=").append(pageIndex).append(", drawingArea=").append(drawingArea)
                    .append(", displayedArea=").append(displayedArea).append(")").toString();
        }
    }

    /**
     * The handle rects and handle values of a selection, built by onLinkChanged and consumed by
     * the selection tracker and by ADJUST actions.
     */
    public static final class HighlightInfo {
        @NonNull
        public final Rect firstRect;
        @NonNull
        public final Rect secondRect;
        /**
         * Filled from the range ends' handleType values in onLinkChanged.
         */
        @NonNull
        public final int startOffset;
        @NonNull
        public final int endOffset;
        /**
         * Whether firstRect is where the start handle goes (PageTouchTracker); else secondRect.
         */
        public final boolean isFirstStart;

        public HighlightInfo(@NonNull Rect startRect, @NonNull Rect endRect, @NonNull int startOffset, @NonNull int endOffset, boolean isFirstStart) {
            this.firstRect = startRect;
            this.secondRect = endRect;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.isFirstStart = isFirstStart;
        }
    }

    /**
     * The pinch start state: focus, zoom factor, and the page corner's offset from the focus.
     * applyPinchZoom scales this offset to keep the pinched content under the fingers.
     */
    public static final class PinchAnchor {
        public final float focusX;
        public final float focusY;
        public final float scale;
        public final float offsetX;
        public final float offsetY;

        /**
         * Works at factor 1.0 to find the centring padding and subtracts it from the focus.
         * Example: width 1080 and scaled width 900 give padding 90, and pageLeft -50 with focusX
         * 540 gives offsetX = -50 - (540 - 90) = -500.
         */
        public PinchAnchor(float focusX, float focusY, @NonNull PageLayoutController layout) {
            this.focusX = focusX;
            this.focusY = focusY;
            scale = layout.getScaleFactor();
            float sf = layout.getScaleFactor();
            int displayAlignment = layout.getDisplayAlignment();
            Size neutral = layout.getPageSize(1.0F);
            int sw = (int) (layout.getScaledWidth(displayAlignment, neutral) * sf);
            int sh = (int) (layout.getScaledHeight(displayAlignment, neutral) * sf);
            int pageWidth = layout.pageWidth;
            int pageHeight = layout.pageHeight;
            // Padding is half the spare space when the scaled page is smaller than the view on
            // that axis, else 0.
            PointF point = new PointF(sw < pageWidth ? (pageWidth - sw) / 2.0F : 0.0F,
                    sh < pageHeight ? (pageHeight - sh) / 2.0F : 0.0F);
            point.set(layout.getPageLeft() - (focusX - point.x), layout.getPageTop() - (focusY - point.y));
            offsetX = point.x;
            offsetY = point.y;
        }
    }

    /**
     * One hit-test in flight. Its position and listener are copied into the NavigationResult that
     * answers it. The radius is accepted but not kept.
     */
    public static final class PendingUriRequest {
        public final int requestId;
        public final float x;
        public final float y;
        public final NavigationResultListener callback;
        /**
         * Set by the answering callback. requestImageAtPoint also accepts a new request while the
         * old one is done.
         */
        public boolean done;

        public PendingUriRequest(@NonNull int requestId, float x, float y, float radius, @NonNull NavigationResultListener callback) {
            this.requestId = requestId;
            this.x = x;
            this.y = y;
            this.callback = callback;
            this.done = false;
        }
    }

    public interface JavaScriptMessageListener {
        /**
         * A JSON message posted by the page's script, with the id the core gave it.
         */
        void onJsonEvent(int type, @NonNull JSONObject param) throws JSONException;
    }

    /**
     * Default no-op methods, so implementers override only the phases they need. Each receives the
     * zoom factor read after the change.
     */
    public interface PinchGestureListener {
        default void onScaling(@NonNull MarsView view, float scaleFactor) {}

        default void onScalingBegin(@NonNull MarsView view, float scaleFactor) {}

        default void onScalingEnd(@NonNull MarsView view, float scaleFactor) {}
    }

    /**
     * Told the visible page areas after a zoom (onZoom) or a scroll that changed them
     * (onPageScroll).
     */
    public interface PageManipulationCompleteListener {
        default void onZoom(@NonNull List<PageStatus> statuses) {}

        default void onPageScroll(@NonNull List<PageStatus> statuses) {}
    }


    /**
     * Compares the core's spread state between onReady calls. Its -1 starting values differ from
     * the first offsets the core reports, so the first ready spread can count as a change.
     */
    public final class PageCountTracker {
        /**
         * Set by moveTo and by deferred onStateChanged, and answered true by onReady once the
         * focused page is on screen in state 5 or 6.
         */
        @Nullable
        public BooleanCallback pendingCallback;
        /**
         * Page indexes recorded when a settled spread was seen. onReady compares them to decide
         * whether a visible focused page counts as a change.
         */
        public int lastFirstPage = -1;
        public int lastSecondPage = -1;
        /**
         * Offsets of the last reported spread, updated only when onReady reports a page change.
         */
        public int lastFirstStart = -1;
        public int lastFirstEnd = -1;
        public int lastSecondStart = -1;
        public int lastSecondEnd = -1;
    }

    /**
     * Reports page areas to PageManipulationCompleteListener. A zoom change gives onZoom, and a
     * change of page or visible area at the same zoom gives onPageScroll.
     */
    public final class PageStatusNotifier {
        /**
         * Set on press and cleared on release by onTouchEvent. computeScroll skips reporting while
         * it is set.
         */
        public boolean touching;
        public ArrayList<PageStatus> lastStatuses = null;
        public float lastZoom = 0.0F;

        /**
         * Builds a status for the first and the second reading page when the layout has a visible
         * rect for their spread position. Nothing is built or stored while no listener is set.
         */
        public final void notifyIfChanged() {
            MarsView view = MarsView.this;
            PageManipulationCompleteListener listener = view.pageManipulationCompleteListener;
            if (listener != null) {
                PageLayoutController controller = view.pageLayout;
                ArrayList<PageStatus> statuses = new ArrayList<>();
                ViewerCore core = controller.viewerCore;
                core.ensureInitialized();
                RectF firstArea = controller.getVisibleRect(core.spreadMode);
                if (firstArea != null) {
                    ViewerCore firstCore = controller.viewerCore;
                    firstCore.ensureInitialized();
                    int pageIndex = firstCore.readingFirstPage;
                    statuses.add(new PageStatus(pageIndex, controller.pageWidth, firstArea, controller.pageHeight));
                }
                ViewerCore secondCore = controller.viewerCore;
                secondCore.ensureInitialized();
                RectF secondArea = controller.getVisibleRect(secondCore.nextSpreadMode);
                if (secondArea != null) {
                    ViewerCore pageCore = controller.viewerCore;
                    pageCore.ensureInitialized();
                    int pageIndex = pageCore.readingSecondPage;
                    statuses.add(new PageStatus(pageIndex, controller.pageWidth, secondArea, controller.pageHeight));
                }
                float zoom = MarsView.this.getZoomScale();
                // A changed factor reports onZoom without comparing areas.
                if (zoom != lastZoom) {
                    listener.onZoom(statuses);
                } else {
                    // At the same zoom, the lists match only when their sizes agree and each entry
                    // has the same page index and displayedArea. Example: the second page's left
                    // edge moving from 18.5% to 20% sends onPageScroll.
                    ArrayList<PageStatus> previous = lastStatuses;
                    boolean equal = false;
                    if (statuses.size() == previous.size()) {
                        equal = true;
                        int count = statuses.size();
                        for (int i = 0; i < count; i++) {
                            PageStatus status = statuses.get(i);
                            PageStatus old = previous.get(i);
                            if (status.pageIndex != old.pageIndex || !status.displayedArea.equals(old.displayedArea)) {
                                equal = false;
                                break;
                            }
                        }
                    }
                    if (!equal) {
                        listener.onPageScroll(statuses);
                    }
                }
                // Stored after reporting, so the next call compares against what the listener last
                // saw.
                lastStatuses = statuses;
                lastZoom = zoom;
            }
        }
    }

    /**
     * Keeps the item list from onItemsLoaded and the spread offsets from onReady. It fires
     * one-shot id, text and target listeners when the two agree.
     */
    public static final class PageNavigationState {
        @NonNull
        public final ListenerSet<String> idListeners = new ListenerSet<>();
        @NonNull
        public final ListenerSet<String> urlListeners = new ListenerSet<>();
        @NonNull
        public final ListenerSet<CommandTarget> linkListeners = new ListenerSet<>();
        /**
         * Replaced as a whole by onItemsLoaded. Entries whose present flag is false are left out
         * of the list notifications.
         */
        public final ArrayList<OptionalLink> pages = new ArrayList<>();
        /**
         * Position of the current item in pages, set by onItemsLoaded before dispatch.
         */
        public int index = 0;
        /**
         * Offsets of the shown spread, copied from onReady when it reports a page change. They
         * start at -1.
         */
        public int firstStart = -1;
        public int firstEnd = -1;
        public int secondStart = -1;
        public int secondEnd = -1;

        /**
         * Compares the first two items' offsets with the spread offsets. An empty list gives
         * false.
         */
        public final boolean matchesCurrentSpread() {
            if (pages.isEmpty()) {
                return false;
            }
            OptionalLink leftPage = pages.get(0);
            OptionalLink rightPage = pages.get(1);
            return leftPage.startOffset == firstStart
                    && leftPage.endOffset == firstEnd
                    && rightPage.startOffset == secondStart
                    && rightPage.endOffset == secondEnd;
        }

        /**
         * Fires nothing until the items match the spread. Then the current item's id, text and
         * target go to single-value listeners, and the ids, texts and targets of present items go
         * to list listeners. A null text or target throws RuntimeException.
         */
        public final void dispatch() {
            if (!matchesCurrentSpread()) {
                return;
            }
            OptionalLink page = pages.get(index);
            idListeners.notifyValue(page.getId());
            String link = page.text;
            if (link == null) {
                throw new RuntimeException();
            }
            urlListeners.notifyValue(link);
            CommandTarget command = page.target;
            if (command == null) {
                throw new RuntimeException();
            }
            linkListeners.notifyValue(command);

            ArrayList<String> ids = new ArrayList<>();
            for (OptionalLink item : pages) {
                if (!item.present) {
                    continue;
                }
                ids.add(item.getId());
            }
            idListeners.notifyList(ids);

            ArrayList<String> texts = new ArrayList<>();
            for (OptionalLink item : pages) {
                if (!item.present) {
                    continue;
                }
                String text = item.text;
                if (text == null) {
                    throw new RuntimeException();
                }
                texts.add(text);
            }
            urlListeners.notifyList(texts);

            ArrayList<CommandTarget> targets = new ArrayList<>();
            for (OptionalLink item : pages) {
                if (!item.present) {
                    continue;
                }
                CommandTarget target = item.target;
                if (target == null) {
                    throw new RuntimeException();
                }
                targets.add(target);
            }
            linkListeners.notifyList(targets);
        }
    }

    /**
     * Two listener sets, one for single values and one for lists, kept in concurrent sets so
     * adding from another thread during a notification does not break iteration.
     */
    public static final class ListenerSet<T> {
        public final Set<StringCallback> valueListeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
        public final Set<StringCallback> listListeners = Collections.newSetFromMap(new ConcurrentHashMap<>());

        // Listeners are one-shot: they are removed before being notified.
        public final void notifyValue(@NonNull T value) {
            if (!valueListeners.isEmpty()) {
                ArrayList<StringCallback> list = new ArrayList<>(valueListeners);
                valueListeners.clear();
                for (StringCallback listener : list) {
                    listener.accept(value);
                }
            }
        }

        /**
         * Like notifyValue, one-shot. A listener added while the loop runs lands in the emptied
         * set and waits for the next notification, because the loop walks a copy.
         */
        public final void notifyList(@NonNull ArrayList<T> values) {
            if (!listListeners.isEmpty()) {
                ArrayList<StringCallback> list = new ArrayList<>(listListeners);
                listListeners.clear();
                for (StringCallback listener : list) {
                    listener.accept(values);
                }
            }
        }
    }

    /**
     * Told when a newly current item is larger than the view: its id, and whether it overflows
     * horizontally and vertically.
     */
    public interface OnAccessScrollListener {}

    /**
     * Receives the answer to requestImageAtPoint. The type tells which core callback produced it,
     * as set in BookPageEventListener.
     */
    public interface NavigationResultListener {
        void onResult(@NonNull NavigationResult result);

        /**
         * Types used here: 1 loading result, 2 title text, 3 image, 4 video, 5 source, 6 search, 7
         * other link.
         */
        final class NavigationResult {
            public final int requestId;
            public final float x;
            public final float y;
            public final boolean success;
            public final int type;
            public final Uri uri;
            public final String text;

            /**
             * Shorthand for a successful answer with a Uri and no text.
             */
            public NavigationResult(@NonNull int requestId, float x, float y, @NonNull int type, @NonNull Uri uri) {
                this(requestId, x, y, true, type, uri, null);
            }

            public NavigationResult(@NonNull int requestId, float x, float y, boolean success, @NonNull int type,
                    @Nullable Uri uri, @Nullable String text) {
                this.requestId = requestId;
                this.x = x;
                this.y = y;
                this.success = success;
                this.type = type;
                this.uri = uri;
                this.text = text;
            }
        }
    }

    public interface TouchEventWithSelectingListener {}

    public interface SelectionEventListener {}

    public interface OnPageChangedListener {
        /**
         * The focused page (zero-based), the pages on screen, and whether the first and the last
         * page of the book are reached (no page before them, none after).
         */
        void onPageChanged(int page, @NonNull List<Integer> visiblePages, boolean isStart, boolean isEnd,
                boolean isPagerUpdated);

        /** A page turn was asked for before the first page. */
        default void onStartReached(ProgressionDirection direction) {}

        /** A page turn was asked for past the last page. */
        default void onEndReached(ProgressionDirection direction) {}
    }

    public interface OnDrawListener {}

    public interface OnAnalysisListener {}

    /**
     * Asked to move to the previous or next block when a page turn runs past the spread on
     * screen: BookPageView.MovingBlockHandler, whose view's BlockNavigator moves.
     */
    public interface OnRequestMovingBlockListener {}

    public interface OnContentLinkActivatedListener {}

    public interface OnViewEventListener {}

    public interface OnScaleChangedListener {}

    /**
     * Settings sent by flushViewerCommands and read directly by layout. Changes here reach the
     * core only with the next flush.
     */
    public static final class ContentViewStyle {
        /**
         * Sent as 1 or 0 under tag 1, sub-code 2.
         */
        public boolean layoutFlag;
        /**
         * Gap between neighbouring pages, in pixels.
         */
        public int margin;
        public String userStylesheet;
        public String defaultStylesheet;
        public boolean shadowEnabled;
        public boolean outlineEnabled;
        public float outlineWidth;
        public String outlineFont;
        /**
         * Starts at 1 and is sent through Enums.ordinal.
         */
        public int fontFamily = 1;
        /**
         * -1 until set, and sent as is.
         */
        public float scale = -1.0F;
        /**
         * Starts as ColorValue.EMPTY. For the outline record an unset colour becomes black.
         */
        public ColorValue color;
        public ColorValue highlightColor;
        public ColorValue selectionColor;
        public ColorValue cursorColor;
        public int textColor;
        public int linkColor;
        public int frameColor;
        public int marginLeft;
        public int marginTop;
        public int marginRight;
        public int marginBottom;
        public int activeTextColor;
        public int activeBackgroundColor;
        public int inactiveTextColor;
        public int inactiveBackgroundColor;
        /**
         * Must stay above 0, or flushViewerCommands throws.
         */
        public int blockSize;
        // Set by BookPageView.applyMarsViewStyle from the viewer configuration; no command sends
        // them.
        public ColorValue visitedLinkColor = ColorValue.EMPTY;
        public int backgroundColor;
        public int layoutMode;
        public boolean enableZoom;
        public boolean enableScroll;
        public float lineHeight;

        /**
         * Defaults: colour values empty, opaque white text and frame, a blue link colour, margins
         * 24/24/10/10, yellow active and inactive backgrounds with white text, block size 20.
         */
        public ContentViewStyle() {
            ColorValue empty = ColorValue.EMPTY;
            color = empty;
            highlightColor = empty;
            selectionColor = empty;
            cursorColor = empty;
            textColor = Color.argb(255, 255, 255, 255);
            linkColor = Color.argb(255, 30, 144, 255);
            frameColor = Color.argb(255, 255, 255, 255);
            marginLeft = 24;
            marginTop = 24;
            marginRight = 10;
            marginBottom = 10;
            activeTextColor = Color.argb(255, 255, 255, 255);
            activeBackgroundColor = Color.argb(255, 255, 255, 0);
            inactiveTextColor = Color.argb(255, 255, 255, 255);
            inactiveBackgroundColor = Color.argb(255, 255, 255, 0);
            blockSize = 20;
        }
    }

    /**
     * Resends the start command once after an error when reloadPending was set.
     */
    public final class ReloadOnErrorListener implements ErrorListener {
        @Override
        public final void onError(@NonNull ErrorCodeException error) {
            MarsView view = MarsView.this;
            // The flag is consumed by the first error whatever its code. Only code 10 sends the
            // kind-1 command, as an initial one, and flushes.
            if (view.reloadPending) {
                view.reloadPending = false;
                if (error.errorCode == 10) {
                    MarsView.executeCommand(view, new Command(1, null, null), true);
                    MarsView.this.viewerCore.flush();
                }
            }
        }
    }

    /**
     * Tracks a swipe across page boundaries and settles it back inside the scroll range when it
     * ends short of a turn.
     */
    public final class PageTransitionState {
        /**
         * Incremented when the next page shows, decremented for the previous one, reset on press
         * and on first-page layout.
         */
        public int direction;
        /**
         * Defaults to 0.5; setPageTransitionThreshold changes it together with the curl threshold.
         */
        public float threshold = 0.5F;

        // Scrolls back inside the page bounds after an incomplete page turn.
        public final void settle() {
            int x = MarsView.this.pageLayout.getPageLeft();
            int y = MarsView.this.pageLayout.getPageTop();
            MarsView view = MarsView.this;
            PageLayoutController layout = view.pageLayout;
            // Only the paging axis is corrected. A position past 0 returns to 0, one below the
            // limit returns to the limit, and a position inside the range starts no animation.
            if (layout.vertical) {
                if (y > 0) {
                    view.startScrollAnimation(x, 0);
                    return;
                }
                int limit = layout.getMaxScrollY();
                if (y < limit) {
                    MarsView.this.startScrollAnimation(x, limit);
                }
            } else {
                if (x > 0) {
                    view.startScrollAnimation(0, y);
                    return;
                }
                int limit = layout.getMaxScrollX();
                if (x < limit) {
                    MarsView.this.startScrollAnimation(limit, y);
                }
            }
        }
    }

    /**
     * Turns pinch gestures into zoom steps clamped to 1.0 to maxScale. The anchor taken at begin
     * is reused for every step of the gesture.
     */
    public final class PinchScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        /**
         * Created in onScaleBegin and passed to applyPinchZoom on each step.
         */
        public PinchAnchor anchor;

        @Override
        public final boolean onScale(ScaleGestureDetector detector) {
            PageLayoutController layout = MarsView.this.pageLayout;
            // While the layout is busy, steps are ignored. Returning true still tells the detector
            // the step was handled.
            if (layout.animating) {
                return true;
            }
            float current = layout.getScaleFactor();
            // The detector's factor is relative to the last handled step, so it is multiplied onto
            // the current zoom.
            float scaleFactor = detector.getScaleFactor() * current;
            MarsView view = MarsView.this;
            float max = view.maxScale;
            // Example: current 2.0 and step 1.5 give 3.0, kept. Step 3.0 gives 6.0, cut to the
            // maximum of 4.0.
            if (scaleFactor > max) {
                scaleFactor = max;
            } else if (scaleFactor < 1.0F) {
                scaleFactor = 1.0F;
            }
            // An unchanged factor, as at either clamp, skips the relayout and listener call.
            if (scaleFactor == current) {
                return true;
            }
            view.applyPinchZoom(anchor, detector.getFocusX(), detector.getFocusY(), scaleFactor);
            MarsView target = MarsView.this;
            PinchGestureListener listener = target.pinchGestureListener;
            if (listener != null) {
                listener.onScaling(target, target.getZoomScale());
            }
            return true;
        }

        /**
         * Allows a pinch only near the scroll range. The page is first snapped back inside it,
         * then the anchor is taken. Returning false makes the detector ignore the gesture.
         */
        @Override
        public final boolean onScaleBegin(ScaleGestureDetector detector) {
            PageLayoutController layout = MarsView.this.pageLayout;
            if (layout.animating) {
                return false;
            }
            // x is the overscroll past either edge, 0 inside the range. Example: limit -1000 and
            // pageLeft -1015 give x = -15.
            int x = layout.getPageLeft();
            if (x <= 0) {
                int limit = layout.getMaxScrollX();
                if (x < limit) {
                    x -= limit;
                } else {
                    x = 0;
                }
            }
            PageLayoutController verticalLayout = MarsView.this.pageLayout;
            int y = verticalLayout.getPageTop();
            if (y <= 0) {
                int limit = verticalLayout.getMaxScrollY();
                if (y < limit) {
                    y -= limit;
                } else {
                    y = 0;
                }
            }
            // Both overscrolls must be within 30 pixels and the curl edge offset at most 0.2.
            // Example: pageLeft 45 gives x = 45 and refuses the pinch.
            if (Math.abs(x) <= 30 && Math.abs(y) <= 30 && !(MarsView.this.pageViewController.getEdgeOffset() > 0.2F)) {
                // Snapping first means the anchor below is taken from the in-range position, and
                // the curl state is reset so it does not overlap the zoom.
                MarsView.this.pageLayout.scrollBy(x, y);
                anchor = new PinchAnchor(detector.getFocusX(), detector.getFocusY(), MarsView.this.pageLayout);
                MarsView view = MarsView.this;
                PinchGestureListener listener = view.pinchGestureListener;
                if (listener != null) {
                    listener.onScalingBegin(view, view.getZoomScale());
                }
                MarsView.this.pageViewController.reset();
                return true;
            }
            return false;
        }

        /**
         * Reports the final areas regardless of the touching flag, then the final factor.
         */
        @Override
        public final void onScaleEnd(ScaleGestureDetector detector) {
            MarsView.this.pageStatusNotifier.notifyIfChanged();
            MarsView view = MarsView.this;
            PinchGestureListener listener = view.pinchGestureListener;
            if (listener != null) {
                listener.onScalingEnd(view, view.getZoomScale());
            }
        }
    }

    /**
     * Scrolls the page for flings and drags while it is zoomed larger than the view. Otherwise
     * flings and drags become page turns, block moves or settles, as pageChangingGesture allows.
     */
    public final class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returns true on every path. Flings are ignored while the layout is busy, scrolling is
         * disabled, a curl is animating, or a single-page curl is shown.
         */
        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            MarsView view = MarsView.this;
            if (!view.pageLayout.animating && view.scrollEnabled && !view.pageViewController.isAnimating()
                    && !MarsView.this.pageLayout.isCurlSinglePage()) {
                // When the page can move by this velocity, the fling scrolls it instead of
                // turning.
                boolean canScroll = MarsView.this.pageLayout.canScrollBy(velocityX, velocityY);
                if (canScroll) {
                    PageLayoutController layout = MarsView.this.pageLayout;
                    ScrollTracker controller = layout.scroller;
                    int startX = layout.getPageLeft();
                    int startY = layout.getPageTop();
                    int currentVelocityX = (int) velocityX;
                    int currentVelocityY = (int) velocityY;
                    int limitX = layout.getMaxScrollX();
                    int limitY = layout.getMaxScrollY();
                    // With flywheel on, a fling during a running fling adds the old velocity when
                    // both axes keep their sign. Example: old 2000 and new 1500 give 3500 px/s.
                    if (controller.flywheel) {
                        ScrollTracker.Axis horizontal = controller.horizontal;
                        if (!(horizontal.finished && controller.vertical.finished)) {
                            float oldVelocityX = horizontal.currentVelocity;
                            float oldVelocityY = controller.vertical.currentVelocity;
                            float newVelocityX = currentVelocityX;
                            if (Math.signum(newVelocityX) == Math.signum(oldVelocityX)) {
                                float newVelocityY = currentVelocityY;
                                if (Math.signum(newVelocityY) == Math.signum(oldVelocityY)) {
                                    currentVelocityY = (int) (newVelocityY + oldVelocityY);
                                    currentVelocityX = (int) (newVelocityX + oldVelocityX);
                                }
                            }
                        }
                    }
                    // Mode 1 makes computeScroll advance each axis by its own fling update,
                    // bounded by the scroll limits.
                    controller.mode = 1;
                    controller.horizontal.fling(startX, currentVelocityX, limitX, 0, 0);
                    controller.vertical.fling(startY, currentVelocityY, limitY, 0, 0);
                    MarsView.this.postInvalidateOnAnimation();
                    return true;
                }
                // Page turns by fling need FLICK or FLICK_AND_SWIPE.
                MarsView target = MarsView.this;
                PageChangingGesture gesture = target.pageChangingGesture;
                if (gesture == PageChangingGesture.FLICK_AND_SWIPE || gesture == PageChangingGesture.FLICK) {
                    PageLayoutController layout = target.pageLayout;
                    float absX = Math.abs(velocityX);
                    float absY = Math.abs(velocityY);
                    // The fling must lean along the paging axis: vertical speed above horizontal
                    // in a vertical layout, horizontal speed above vertical otherwise.
                    if (layout.vertical ? absX < absY : absX > absY) {
                        // Flings below a tenth of the maximum speed do nothing. Example: 700
                        // against 8000 gives 0.0875.
                        if (!MarsView.this.pageLayout.vertical && Math.abs(velocityX) / MarsView.this.maxFlingVelocity < 0.1
                                || MarsView.this.pageLayout.vertical && Math.abs(velocityY) / MarsView.this.maxFlingVelocity < 0.1) {
                            return true;
                        }
                        PageLayoutController pageLayout2 = MarsView.this.pageLayout;
                        int gravity;
                        if (pageLayout2.vertical) {
                            int y = pageLayout2.getPageTop();
                            int limit = MarsView.this.pageLayout.getMaxScrollY();
                            // Mid-way through a page, a downward fling past the top edge turns
                            // with direction 1 and an upward fling past the bottom edge turns with
                            // 2. Anything else settles back.
                            if (y != 0 && y != limit) {
                                if (y > 0 && velocityY > 0.0F) {
                                    MarsView.this.tryPageTurn(1, null);
                                    return true;
                                }
                                if (y >= 0 || !(velocityY < 0.0F)) {
                                    MarsView.this.pageTransition.settle();
                                    return true;
                                }
                                gravity = 2;
                            } else {
                                // At the top or bottom edge, a fling toward a neighbouring block
                                // moves to that block. With no block there, the fling turns a page
                                // by its sign, and zero speed does nothing.
                                ViewerCore core = MarsView.this.viewerCore;
                                core.ensureInitialized();
                                if (!core.atStart && velocityY > 0.0F) {
                                    MarsView.this.moveToPreviousBlock(true);
                                    return true;
                                }
                                ViewerCore endCore = MarsView.this.viewerCore;
                                endCore.ensureInitialized();
                                if (!endCore.atEnd && velocityY < 0.0F) {
                                    MarsView.this.moveToNextBlock(true);
                                    return true;
                                }
                                if (velocityY > 0.0F) {
                                    MarsView.this.tryPageTurn(1, null);
                                    return true;
                                }
                                if (!(velocityY < 0.0F)) {
                                    return true;
                                }
                                gravity = 2;
                            }
                        } else {
                            // Mid-way horizontally, x above 0 with rightward speed turns with 3, x
                            // below 0 with leftward speed with 4. Anything else settles.
                            int x = pageLayout2.getPageLeft();
                            int limit = MarsView.this.pageLayout.getMaxScrollX();
                            if (x != 0 && x != limit) {
                                if (x <= 0 || !(velocityX > 0.0F)) {
                                    if (x >= 0 || !(velocityX < 0.0F)) {
                                        MarsView.this.pageTransition.settle();
                                        return true;
                                    }
                                    gravity = 4;
                                } else {
                                    gravity = 3;
                                }
                            } else {
                                // At a horizontal edge the previous block lies rightward for
                                // left-to-right reading and leftward for right-to-left, and the
                                // next block the other way. Without a block, the fling turns with
                                // 3 or 4 by its sign.
                                ViewerCore core = MarsView.this.viewerCore;
                                core.ensureInitialized();
                                if (!core.atStart && (velocityX > 0.0F && !MarsView.this.viewerCore.isRightToLeft()
                                        || velocityX < 0.0F && MarsView.this.viewerCore.isRightToLeft())) {
                                    MarsView.this.moveToPreviousBlock(true);
                                    return true;
                                }
                                ViewerCore endCore = MarsView.this.viewerCore;
                                endCore.ensureInitialized();
                                if (!endCore.atEnd && (velocityX > 0.0F && MarsView.this.viewerCore.isRightToLeft()
                                        || velocityX < 0.0F && !MarsView.this.viewerCore.isRightToLeft())) {
                                    MarsView.this.moveToNextBlock(true);
                                    return true;
                                }
                                if (!(velocityX > 0.0F)) {
                                    if (!(velocityX < 0.0F)) {
                                        return true;
                                    }
                                    gravity = 4;
                                } else {
                                    gravity = 3;
                                }
                            }
                        }
                        MarsView.this.tryPageTurn(gravity, null);
                    }
                }
            }
            return true;
        }

        /**
         * Returns true on every path and does nothing while the layout is busy or scrolling is
         * disabled. A zoomed page moves within its range; otherwise the drag may pull the page
         * toward a neighbour.
         */
        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            MarsView view = MarsView.this;
            PageLayoutController layout = view.pageLayout;
            if (!layout.animating && view.scrollEnabled) {
                float dx = -distanceX;
                float dy = -distanceY;
                boolean canScroll = layout.canScrollBy(dx, dy);
                float offsetX = 0.0F;
                // When the page can move by this drag, the amounts are taken per axis. The
                // horizontal one is pageLeft when pageLeft - distanceX is positive, pageLeft minus
                // the limit when it passes getMaxScrollX(), and distanceX otherwise. The vertical
                // one uses pageTop and getMaxScrollY() the same way.
                if (canScroll) {
                    PageLayoutController horizontalLayout = MarsView.this.pageLayout;
                    int pageLeft = horizontalLayout.getPageLeft();
                    float moveX = pageLeft;
                    float nextX = moveX - distanceX;
                    if (!(nextX > 0.0F)) {
                        int limit = horizontalLayout.getMaxScrollX();
                        moveX = nextX < limit ? pageLeft - limit : distanceX;
                    }
                    PageLayoutController verticalLayout = MarsView.this.pageLayout;
                    int pageTop = verticalLayout.getPageTop();
                    float moveY = pageTop;
                    float nextY = moveY - distanceY;
                    if (!(nextY > 0.0F)) {
                        int limit = verticalLayout.getMaxScrollY();
                        moveY = nextY < limit ? pageTop - limit : distanceY;
                    }
                    MarsView.this.pageLayout.scrollBy((int) moveX, (int) moveY);
                } else {
                    // Dragging the page out of place needs SWIPE or FLICK_AND_SWIPE.
                    MarsView target = MarsView.this;
                    PageChangingGesture gesture = target.pageChangingGesture;
                    if (!(gesture == PageChangingGesture.FLICK_AND_SWIPE || gesture == PageChangingGesture.SWIPE)) {
                        return true;
                    }
                    PageLayoutController targetLayout = target.pageLayout;
                    boolean enabled = false;
                    // Allowed only outside single-page curl, and only when there is overscroll or
                    // a neighbouring page in the drag direction.
                    if (!targetLayout.isCurlSinglePage()) {
                        if (targetLayout.vertical) {
                            int y = targetLayout.getPageTop();
                            if (dy > 0.0F && (y < 0 || targetLayout.hasPreviousPage())
                                    || dy < 0.0F && (y > targetLayout.getMaxScrollY() || targetLayout.hasNextPage())) {
                                enabled = true;
                            }
                        } else {
                            int x = targetLayout.getPageLeft();
                            if (dx > 0.0F && (x < 0 || targetLayout.canScrollBackward())
                                    || dx < 0.0F && (x > targetLayout.getMaxScrollX() || targetLayout.canScrollForward())) {
                                enabled = true;
                            }
                        }
                    }
                    if (!enabled) {
                        return true;
                    }
                    int scrollOffset = MarsView.this.pageLayout.getScrollOffset();
                    PageLayoutController offsetLayout = MarsView.this.pageLayout;
                    boolean vertical = offsetLayout.vertical;
                    int nextOffset = scrollOffset - (vertical ? (int) distanceY : (int) distanceX);
                    float offsetY;
                    if (vertical) {
                        // A drag that would carry the offset across 0 stops at 0. Example: offset
                        // 40 and distance 100 give a next offset of -60, so the distance becomes
                        // 40.
                        if (scrollOffset > 0 && nextOffset < 0 || scrollOffset < 0 && nextOffset > 0) {
                            distanceY = scrollOffset;
                        }
                        // With no page before, the pull past the start edge is limited: the move
                        // becomes pageTop unless pageTop - distanceY is not positive, in which
                        // case distanceY is kept.
                        if (distanceY < 0.0F && !offsetLayout.hasPreviousPage()) {
                            offsetY = offsetLayout.getPageTop();
                            if (!(offsetY - distanceY > 0.0F)) {
                                offsetY = distanceY;
                            }
                        } else {
                            // With no page after, the distance is cut so the page stops at
                            // getMaxScrollY().
                            if (distanceY > 0.0F && !offsetLayout.hasNextPage()) {
                                int pageTop = offsetLayout.getPageTop();
                                int limit = offsetLayout.getMaxScrollY();
                                if (pageTop - distanceY < limit) {
                                    distanceY = pageTop - limit;
                                }
                            }
                            offsetY = distanceY;
                        }
                    } else {
                        // Horizontal mirror of the vertical case, with canScrollBackward and
                        // canScrollForward as the neighbour tests.
                        if (scrollOffset > 0 && nextOffset < 0 || scrollOffset < 0 && nextOffset > 0) {
                            distanceX = scrollOffset;
                        }
                        if (distanceX < 0.0F && !offsetLayout.canScrollBackward()) {
                            offsetX = offsetLayout.getPageLeft();
                            if (!(offsetX - distanceX > 0.0F)) {
                                offsetX = distanceX;
                            }
                        } else {
                            if (distanceX > 0.0F && !offsetLayout.canScrollForward()) {
                                int pageLeft = offsetLayout.getPageLeft();
                                int limit = offsetLayout.getMaxScrollX();
                                if (pageLeft - distanceX < limit) {
                                    distanceX = pageLeft - limit;
                                }
                            }
                            offsetX = distanceX;
                        }
                        offsetY = 0.0F;
                    }
                    MarsView.this.pageLayout.scrollBy((int) offsetX, (int) offsetY);
                }
                // Runs after both branches, so the layout can react to the new position, which
                // includes counting a crossing onto another page.
                MarsView.this.pageLayout.updatePageState();
            }
            return true;
        }

        /**
         * Taps and double taps are consumed here without action. The caller's gestureDetector in
         * onTouchEvent is where taps are handled.
         */
        @Override
        public final boolean onDoubleTap(MotionEvent event) {
            return true;
        }

        @Override
        public final boolean onDoubleTapEvent(MotionEvent event) {
            return true;
        }

        @Override
        public final void onLongPress(MotionEvent event) {}

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent event) {
            return true;
        }

        @Override
        public final boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }

    /**
     * Connects the core's render context to the four scroller layers. release detaches them when
     * the constructor replaces this listener.
     */
    public final class ViewerCoreListener implements RenderContextCallback {
        /** The view whose layers this listener attaches. */
        public final MarsView marsView = MarsView.this;

        /**
         * Called by the core once a context exists, or directly from the constructor when the
         * context was already present.
         */
        @Override
        public final void onRenderContextReady(@NonNull ViewerCore.RenderContext renderContext) {
            ViewerScroller scroller = MarsView.this.pageViewController;
            scroller.scrollTracker.attachRenderer(renderContext);
            scroller.horizontalEdge.attachRenderer(renderContext);
            scroller.verticalEdge.attachRenderer(renderContext);
            scroller.flingTracker.attachRenderer(renderContext);
        }

        final void release() {
            ViewerScroller scroller = MarsView.this.pageViewController;
            scroller.scrollTracker.release();
            scroller.horizontalEdge.release();
            scroller.verticalEdge.release();
            scroller.flingTracker.release();
        }
    }

    /**
     * Lets ViewerScroller ask whether a curl gesture kind may turn pages under the current
     * pageChangingGesture.
     */
    public final class PageScrollListener implements ViewerScroller.ScrollCallback {
        /** The view whose page turns ViewerScroller runs. */
        public final MarsView outer = MarsView.this;

        /**
         * FLICK blocks action 2, SWIPE blocks 3, DISABLE blocks both, and FLICK_AND_SWIPE allows
         * both.
         */
        public final boolean canScroll(@NonNull int action) {
            switch (MarsView.this.pageChangingGesture) {
                case FLICK:
                    return action != 2;
                case SWIPE:
                    return action != 3;
                case DISABLE:
                    return !(action == 3 || action == 2);
                default:
                    return true;
            }
        }
    }

    /**
     * Coalesces core completions into one redraw per frame through redrawPosted.
     */
    public final class RedrawScheduler implements SimpleCallback {
        @Override
        public final void onComplete() {
            MarsView view = MarsView.this;
            if (!view.redrawPosted) {
                view.postOnAnimation(view.redrawRunnable);
                view.redrawPosted = true;
            }
        }
    }

    /**
     * Follows the page layout: the gutter's page rects are rebuilt from each new layout, and a drag
     * that crossed onto the next or previous page is counted in pageTransition.direction (positive
     * next, negative previous), which the touch release measures the turn from.
     */
    public final class ViewerCoreEventHandler implements Observer {
        @Override
        public void onFirstPageLaidOut() {
            MarsView.this.pageTransition.direction = 0;
        }

        @Override
        public void onPageStateUpdated() {
            MarsView.this.gutterController.updateRects();
        }

        @Override
        public void onPreviousPageShown() {
            MarsView.this.pageTransition.direction--;
        }

        @Override
        public void onNextPageShown() {
            MarsView.this.pageTransition.direction++;
        }
    }

    /**
     * pause relays the pages out and resume lays out the first page again.
     */
    public final class ScreenOrientationListener implements Pausable {
        @Override
        public final void resume() {
            MarsView.this.pageLayout.layoutFirstPage();
        }

        @Override
        public final void pause() {
            MarsView.this.pageLayout.relayoutPages();
        }
    }

    /**
     * start relays the pages out and stop lays out the first page again.
     */
    public final class MediaPlaybackListener implements Startable {
        @Override
        public final void start() {
            MarsView.this.pageLayout.relayoutPages();
        }

        @Override
        public final void stop() {
            MarsView.this.pageLayout.layoutFirstPage();
        }
    }

    /**
     * A navigation request for executeCommand. The constructor checks which of text and point the
     * kind needs.
     */
    public static final class Command {
        public int kind;
        public String text;
        public Position point;
        public CommandTarget target;

        /**
         * Kind 1 takes neither text nor point, kinds 2 and 3 need text, kind 4 needs a point, and
         * any other kind throws IllegalArgumentException.
         */
        public Command(@NonNull int kind, @Nullable String text, @Nullable Position point) {
            switch (kind - 1) {
                case 0:
                    if (text != null || point != null) {
                        throw new IllegalArgumentException();
                    }
                    break;
                case 1:
                case 2:
                    if (text == null) {
                        throw new IllegalArgumentException();
                    }
                    break;
                case 3:
                    if (point == null) {
                        throw new IllegalArgumentException();
                    }
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            this.kind = kind;
            this.text = text;
            this.point = point;
            // The constructor leaves target null.
            this.target = null;
        }
    }

    /**
     * An index and name pair passed to sendNavigationCommand, and also what link listeners receive
     * from pageNavigationState.
     */
    public static final class CommandTarget {
        public final int index;
        public final String name;

        public CommandTarget(int index, @NonNull String name) {
            this.index = index;
            this.name = name;
        }
    }

    /**
     * Two ints, written as x then y after tag 25, sub-code 4.
     */
    public static final class Position {
        public final int x;
        public final int y;

        public Position(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Handles the core's answers to hit-tests, selection changes and page messages. Each hit-test
     * answer builds a NavigationResult from pendingUriRequest and clears it.
     */
    public final class BookPageEventListener implements ViewerListener {
        /**
         * A title answer gives type 2 with the title as text. An already-answered request is not
         * answered again, but is still cleared.
         */
        @Override
        public final void onTitleChanged(String title) {
            PendingUriRequest req = MarsView.this.pendingUriRequest;
            if (req == null) {
                return;
            }
            NavigationResultListener callback = req.callback;
            if (!req.done) {
                req.done = true;
                callback.onResult(new NavigationResultListener.NavigationResult(req.requestId, req.x, req.y, true, 2, null, title));
            }
            MarsView.this.pendingUriRequest = null;
        }

        /**
         * A source answer gives type 5 with the source parsed as a Uri, even if the request was
         * already done.
         */
        @Override
        public final void onSourceChanged(String source) {
            PendingUriRequest req = MarsView.this.pendingUriRequest;
            if (req == null) {
                return;
            }
            NavigationResultListener callback = req.callback;
            req.done = true;
            callback.onResult(new NavigationResultListener.NavigationResult(req.requestId, req.x, req.y, 5, Uri.parse(source)));
            MarsView.this.pendingUriRequest = null;
        }

        /**
         * type 1 ends an active selection, CLEAR and ADJUST act on the existing selection, and
         * other type-2 events start a new one. A missing range throws IllegalStateException.
         */
        @Override
        public final void onLinkChanged(@NonNull String url, @NonNull SelectionEvent selectionEvent, @NonNull SelectionAction selectionAction) {
            int type = selectionEvent.type;
            int handleType = 2;
            if (type == 1) {
                PageTouchTracker tracker = MarsView.this.selectionController;
                // Only a selection not held by a touch (mode 2) and carrying a cfi is ended.
                // Handle bounds and cursors are cleared on the owning view only when a selection
                // listener is set.
                if (tracker.mode != 2 && tracker.initialized && tracker.cfi != null) {
                    tracker.metrics = null;
                    PageTouchTracker.assertMainThread();
                    SelectionEventListener listener = tracker.listener;
                    tracker.initialized = false;
                    BookPageView owner = MarsView.this.getBookPageView();
                    if (listener != null && owner != null) {
                        OverlayView selectionView = owner.selectionView;
                        selectionView.rightBounds = null;
                        selectionView.leftBounds = null;
                        selectionView.invalidate();
                        owner.startSelectionCursor = null;
                        owner.endSelectionCursor = null;
                    }
                    tracker.cfi = null;
                }
                return;
            }
            // Clearing stores mode 1 and sends the bare tag 37.
            if (selectionAction == SelectionAction.CLEAR) {
                MarsView view = MarsView.this;
                view.selectionController.mode = 1;
                ViewerCore core = view.viewerCore;
                core.ensureInitialized();
                boolean complete;
                int mark = core.commandBuffer.position();
                do {
                    complete = true;
                    try {
                        core.commandBuffer.put((byte) 37);
                    } catch (BufferOverflowException e) {
                        core.resetBuffer(mark);
                        complete &= false;
                    }
                } while (!complete);
                view.viewerCore.flush();
                return;
            }
            // With handle metrics known, the range is set from the handle centres. Without them, a
            // type-2 event sends tag 38 with 0 when the start handle's bounds are empty and 1
            // otherwise.
            if (selectionAction == SelectionAction.ADJUST) {
                MarsView view = MarsView.this;
                HighlightInfo info = view.selectionController.metrics;
                if (info != null) {
                    Rect rect = info.firstRect;
                    Rect rect2 = info.secondRect;
                    view.setSelectionRange(rect.exactCenterX(), rect.exactCenterY(), rect2.exactCenterX(), rect2.exactCenterY());
                    return;
                }
                if (type == 2) {
                    SelectionRange range = selectionEvent.range;
                    if (range != null) {
                        SelectionRect start = range.start;
                        if (new Rect(start.bounds).isEmpty()) {
                            handleType = 1;
                        }
                        ViewerCore core = view.viewerCore;
                        core.ensureInitialized();
                        boolean complete;
                        int mark = core.commandBuffer.position();
                        do {
                            complete = true;
                            try {
                                core.commandBuffer.put((byte) 38);
                                core.commandBuffer.put(handleType == 1 ? (byte) 0 : (byte) 1);
                            } catch (BufferOverflowException e) {
                                core.resetBuffer(mark);
                                complete &= false;
                            }
                        } while (!complete);
                        view.viewerCore.flush();
                        return;
                    }
                }
                throw new IllegalStateException();
            }
            if (type == 2) {
                SelectionRange range = selectionEvent.range;
                if (range != null) {
                    SelectionRect start = range.start;
                    Rect startRect = new Rect(start.bounds);
                    SelectionRect end = range.end;
                    Rect endRect = new Rect(end.bounds);
                    // Handles are nudged one pixel: up when the end rect is wider than tall, left
                    // otherwise. Example: a 40x20 end rect moves both rects up by 1.
                    if (endRect.bottom - endRect.top < endRect.right - endRect.left) {
                        startRect.offset(0, -1);
                        endRect.offset(0, -1);
                    } else {
                        startRect.offset(-1, 0);
                        endRect.offset(-1, 0);
                    }
                    // Any curl state is reset before the tracker takes the new selection.
                    // isFirstStart is true for a range that is not vertical.
                    MarsView.this.pageViewController.reset();
                    MarsView.this.selectionController.setup(url, new HighlightInfo(startRect, endRect, range.start.handleType,
                            range.end.handleType, !range.vertical));
                    return;
                }
                throw new IllegalStateException();
            }
        }

        /**
         * A search answer gives type 6 with the parsed Uri, even if already done.
         */
        @Override
        public final void onSearchChanged(String source) {
            PendingUriRequest req = MarsView.this.pendingUriRequest;
            if (req == null) {
                return;
            }
            NavigationResultListener callback = req.callback;
            req.done = true;
            callback.onResult(new NavigationResultListener.NavigationResult(req.requestId, req.x, req.y, 6, Uri.parse(source)));
            MarsView.this.pendingUriRequest = null;
        }

        /**
         * Page listeners get the raw message first. The JSON listener gets it next if the text
         * parses and has a type field. A missing type throws JSONException, which is swallowed
         * like a parse failure.
         */
        @Override
        public final void onErrorMessage(int id, @NonNull String message) {
            for (ContentEventListener pageListener : MarsView.this.pageListeners) {
                pageListener.onContentEvent(new ContentEvent(id, message));
            }
            JavaScriptMessageListener listener = MarsView.this.javaScriptMessageListener;
            if (listener != null) {
                try {
                    JSONObject event = new JSONObject(message);
                    // Internal playback messages are the engine's own and go to no listener.
                    if (!"internal-play".equals(event.getString("type"))) {
                        listener.onJsonEvent(id, event);
                    }
                } catch (JSONException e) {
                }
            }
        }

        @Override
        public final void onLoadingChanged(boolean success) {
            PendingUriRequest req = MarsView.this.pendingUriRequest;
            if (req == null) {
                return;
            }
            NavigationResultListener callback = req.callback;
            if (!req.done) {
                req.done = true;
                callback.onResult(new NavigationResultListener.NavigationResult(req.requestId, req.x, req.y, success, 1, null, null));
            }
            MarsView.this.pendingUriRequest = null;
        }

        /**
         * Classifies the url by file extension: video gives type 4, image gives 3, and anything
         * else, including an unknown extension, gives 7.
         */
        @Override
        public final void onNotice(String url) {
            PendingUriRequest req = MarsView.this.pendingUriRequest;
            if (req == null) {
                return;
            }
            NavigationResultListener callback = req.callback;
            req.done = true;
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            String mimeType;
            // A platform table without webm still treats a webm extension as video.
            if (!MimeTypeMap.getSingleton().hasExtension(extension) && "webm".equals(extension)) {
                mimeType = "video/webm";
            } else {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
            }
            callback.onResult(mimeType != null && mimeType.startsWith("video")
                    ? new NavigationResultListener.NavigationResult(req.requestId, req.x, req.y, 4, Uri.parse(url))
                    : mimeType != null && mimeType.startsWith("image")
                    ? new NavigationResultListener.NavigationResult(req.requestId, req.x, req.y, 3, Uri.parse(url))
                    : new NavigationResultListener.NavigationResult(req.requestId, req.x, req.y, 7, Uri.parse(url)));
            MarsView.this.pendingUriRequest = null;
        }

        /**
         * A deferred state change takes over the pending moveTo callback. Otherwise the callback
         * is answered false at once.
         */
        @Override
        public final void onStateChanged(@NonNull BooleanCallback callback, boolean deferred) {
            if (deferred) {
                MarsView.this.pageCountTracker.pendingCallback = callback;
            } else {
                callback.onResult(false);
            }
        }

        @Override
        public final void onClose() {}

        @Override
        public final void onPageChanged() {}
    }

    /**
     * Turns the core's repeated onReady calls into transitions by comparing with the values saved
     * at the end of the previous call.
     */
    public final class ViewerStateListener implements ViewerEventListener {
        /**
         * The readiness, page count and state of the previous call. They start as not ready, 0 and
         * state 1.
         */
        public boolean lastReady = false;
        public int lastPageCount = 0;
        public int lastState = 1;

        /**
         * Sets the curl scroller's default mode: 1 for right-to-left reading, 2 otherwise.
         */
        @Override
        public final void onResume() {
            MarsView view = MarsView.this;
            view.pageViewController.defaultMode = view.viewerCore.isRightToLeft() ? 1 : 2;
        }

        /**
         * Compares the core's readiness, page count and state with the last call. From the
         * difference it reports analysis start or finish, sends tag 62 on leaving state 5, opens
         * or closes drawing, reports a page change, and answers a pending moveTo.
         */
        @Override
        public final void onReady() {
            boolean wasReady = lastReady;
            ViewerCore core = MarsView.this.viewerCore;
            core.ensureInitialized();
            boolean ready = core.ready;
            int previousPageCount = lastPageCount;
            int pageCount = MarsView.this.getPageCount();
            int previousState = lastState;
            ViewerCore stateCore = MarsView.this.viewerCore;
            stateCore.ensureInitialized();
            int state = stateCore.state;
            // Analysis starts when the state leaves 1, or when the page count falls from positive
            // to 0.
            boolean analysisStarted = state != 1 && previousState == 1 || pageCount == 0 && previousPageCount > 0;
            // Analysis finishes when the count rises from 0. Example: 0 last time and 312 now.
            boolean analysisFinished = pageCount > 0 && previousPageCount == 0;
            // Leaving state 5 sends the bare tag 62.
            boolean leftReadyState = state != 5 && previousState == 5;
            // Leaving state 2 drops a pending reload, so a later error does not resend the start
            // command.
            if (state != 2 && previousState == 2) {
                MarsView.this.reloadPending = false;
            }
            if (analysisStarted) {
                MarsView view = MarsView.this;
                view.selectionController.mode = 1;
                boolean layoutDone = !view.pageLayout.animating;
                MarsView.ensureUiThread();
                OnAnalysisListener listener = view.onAnalysisListener;
                BookPageView owner = view.getBookPageView();
                if (listener != null && owner != null) {
                    BookPageView.LoadingState.onLoadStarted(owner.loadingState, layoutDone);
                }
            } else if (analysisFinished) {
                MarsView view = MarsView.this;
                MarsView.ensureUiThread();
                OnAnalysisListener listener = view.onAnalysisListener;
                BookPageView owner = view.getBookPageView();
                if (listener != null && owner != null) {
                    BookPageView.LoadingState.onLoadFinished(owner.loadingState, true);
                }
            }
            if (leftReadyState) {
                MarsView view = MarsView.this;
                ViewerCore leftCore = view.viewerCore;
                leftCore.ensureInitialized();
                boolean complete;
                int mark = leftCore.commandBuffer.position();
                do {
                    complete = true;
                    try {
                        leftCore.commandBuffer.put((byte) 62);
                    } catch (BufferOverflowException e) {
                        leftCore.resetBuffer(mark);
                        complete &= false;
                    }
                } while (!complete);
                view.viewerCore.flush();
            }
            // Fires when readiness flips, or when the state changes and the previous state was 3
            // or 1, or the new state is 3. It opens when ready outside state 3 and closes
            // otherwise.
            if (!(wasReady == ready && (previousState != 3 && state != 3 && previousState != 1 || previousState == state))) {
                MarsView view = MarsView.this;
                MarsView.ensureUiThread();
                OnDrawListener listener = view.onDrawListener;
                BookPageView owner = view.getBookPageView();
                PageStateListener2 drawStateListener = owner != null ? owner.drawListener : null;
                if (ready && state != 3) {
                    if (listener != null && drawStateListener != null) {
                        drawStateListener.onOpen();
                    }
                } else {
                    if (listener != null && drawStateListener != null) {
                        drawStateListener.onClose();
                    }
                }
            }

            // Page changes are judged only when the spread's offsets differ from the last reported
            // ones, so repeated calls with the same spread report nothing.
            PageCountTracker tracker = MarsView.this.pageCountTracker;
            int focusedPage = MarsView.this.getFocusedPage();
            ViewerCore pageCore = MarsView.this.viewerCore;
            pageCore.ensureInitialized();
            int firstPage = pageCore.readingFirstPage;
            pageCore.ensureInitialized();
            int secondPage = pageCore.readingSecondPage;
            pageCore.ensureInitialized();
            int firstStart = pageCore.firstStartOffset;
            pageCore.ensureInitialized();
            int firstEnd = pageCore.firstEndOffset;
            pageCore.ensureInitialized();
            int secondStart = pageCore.secondStartOffset;
            pageCore.ensureInitialized();
            int secondEnd = pageCore.secondEndOffset;
            boolean changed;
            if (!(firstStart == tracker.lastFirstStart && firstEnd == tracker.lastFirstEnd
                    && secondStart == tracker.lastSecondStart && secondEnd == tracker.lastSecondEnd)) {
                // A page index of -3 on either side marks the spread as pending.
                boolean pagesPending = firstPage == -3 || secondPage == -3;
                ViewerCore focusCore = MarsView.this.viewerCore;
                focusCore.ensureInitialized();
                focusCore.ensureInitialized();
                int focused = focusCore.focusedPage;
                if (focused < 0) {
                    focused = -1;
                }
                boolean focusedVisible;
                if (focused >= 0) {
                    focusCore.ensureInitialized();
                    if (focused != focusCore.readingFirstPage) {
                        focusCore.ensureInitialized();
                        focusedVisible = focused == focusCore.readingSecondPage;
                    } else {
                        focusedVisible = true;
                    }
                } else {
                    focusedVisible = false;
                }
                // If the focused page is not on screen, a change is reported on the 4-to-5 or
                // 3-to-6 state step, or while pages are pending. If it is on screen, both sides
                // must be settled, the state 5 or 6, and a page index different from the last
                // recorded one.
                changed = !focusedVisible
                        ? (state == 5 && previousState == 4 || state == 6 && previousState == 3) || pagesPending
                        : !pagesPending && (state == 5 || state == 6) && (firstPage != tracker.lastFirstPage || secondPage != tracker.lastSecondPage);
            } else {
                changed = false;
            }
            // The new offsets are recorded and passed to pageNavigationState, so its item
            // listeners can fire for this spread.
            if (changed) {
                tracker.lastFirstStart = firstStart;
                tracker.lastFirstEnd = firstEnd;
                tracker.lastSecondStart = secondStart;
                tracker.lastSecondEnd = secondEnd;
                PageNavigationState navigation = MarsView.this.pageNavigationState;
                navigation.firstStart = firstStart;
                navigation.firstEnd = firstEnd;
                navigation.secondStart = secondStart;
                navigation.secondEnd = secondEnd;
                navigation.dispatch();
                MarsView.ensureUiThread();
                MarsView view = MarsView.this;
                OnPageChangedListener listener = view.onPageChangedListener;
                if (listener != null) {
                    view.getReadingFirstPage();
                    MarsView.this.getReadingSecondPage();
                    ViewerCore startCore = MarsView.this.viewerCore;
                    startCore.ensureInitialized();
                    boolean hasPrevious = !startCore.atStart;
                    ViewerCore endCore = MarsView.this.viewerCore;
                    endCore.ensureInitialized();
                    boolean hasNext = !endCore.atEnd;
                    // The listener turns these into a one-based page turn with the time since the
                    // previous one; start and finished are the first and the last page reached.
                    listener.onPageChanged(focusedPage, view.getCurrentPageIndexes(), !hasPrevious, !hasNext, false);
                }
            }

            // Checked again after reporting. A pending moveTo is answered true once the focused
            // page is on screen, both sides are settled and the state is 5 or 6. The page indexes
            // recorded here feed the next comparison.
            ViewerCore focusCore = MarsView.this.viewerCore;
            focusCore.ensureInitialized();
            focusCore.ensureInitialized();
            int focused = focusCore.focusedPage;
            if (focused < 0) {
                focused = -1;
            }
            boolean focusedVisible;
            if (focused >= 0) {
                focusCore.ensureInitialized();
                if (focused != focusCore.readingFirstPage) {
                    focusCore.ensureInitialized();
                    focusedVisible = focused == focusCore.readingSecondPage;
                } else {
                    focusedVisible = true;
                }
            } else {
                focusedVisible = false;
            }
            if (focusedVisible && firstPage != -3 && secondPage != -3 && (state == 5 || state == 6)) {
                tracker.lastFirstPage = firstPage;
                tracker.lastSecondPage = secondPage;
                BooleanCallback callback = tracker.pendingCallback;
                if (callback != null) {
                    tracker.pendingCallback = null;
                    callback.onResult(true);
                }
            }
            Enums.ordinal(state);
            // Saved last, so the next call compares against this one.
            lastReady = ready;
            lastPageCount = pageCount;
            lastState = state;
        }

        /**
         * Resets count and state to the starting values. The next onReady past state 1 is then
         * seen as a new analysis start, and the owner's analysis is reset and reported failed.
         */
        @Override
        public final void onError() {
            lastPageCount = 0;
            lastState = 1;
            MarsView view = MarsView.this;
            MarsView.ensureUiThread();
            OnAnalysisListener listener = view.onAnalysisListener;
            BookPageView owner = view.getBookPageView();
            if (listener != null && owner != null) {
                owner.resetAnalysis();
                BookPageView.LoadingState.onLoadFinished(owner.loadingState, false);
            }
        }

        /**
         * Rebuilds the gutter rects when the core finishes.
         */
        @Override
        public final void onFinish() {
            MarsView.this.gutterController.updateRects();
        }

        /**
         * Receives the item list and the current index. Before replacing pageNavigationState's
         * list, it may show the owner's scroll hint for a newly current item larger than the view.
         */
        @Override
        public final void onItemsLoaded(int index, @NonNull ArrayList links) {
            OptionalLink link = (OptionalLink) links.get(index);
            ViewerCore core = MarsView.this.viewerCore;
            core.ensureInitialized();
            PageSetting[] settings = core.pageSettings;
            // Bits 4 to 6 of the second page setting's flags. Example: flags 0x35 shift to 0x3 and
            // mask to 3.
            int scrollHint = settings[1].flags >> 4 & 7;
            if (MarsView.this.onAccessScrollListener != null) {
                String id = link.getId();
                PageNavigationState navigation = MarsView.this.pageNavigationState;
                // The id is compared with the current item of the previous list. This happens
                // before the list is replaced below, so a hint appears only when the current item
                // changes. An empty previous list counts as a change.
                if (!id.equals(navigation.pages.isEmpty() ? null : navigation.pages.get(navigation.index).getId())
                        && scrollHint != 1) {
                    PageLayoutController widthLayout = MarsView.this.pageLayout;
                    boolean wider = widthLayout.getScaledWidth(widthLayout.getDisplayAlignment(), widthLayout.getPageSize(1.0F)) > widthLayout.pageWidth;
                    PageLayoutController heightLayout = MarsView.this.pageLayout;
                    boolean taller = heightLayout.getScaledHeight(heightLayout.getDisplayAlignment(), heightLayout.getPageSize(1.0F)) > heightLayout.pageHeight;
                    // Hint 2 needs the page wider than the view, 3 taller, and 4 either. The
                    // indicator is told which of the two overflows.
                    if (scrollHint == 2 && wider || scrollHint == 3 && taller || scrollHint == 4 && (wider || taller)) {
                        OnAccessScrollListener listener = MarsView.this.onAccessScrollListener;
                        String linkId = link.getId();
                        DrawableView hintView = ((BookPageView.AccessScrollHandler) listener).outer.scrollIndicatorView;
                        hintView.visible = true;
                        hintView.drawn = !hintView.slots.add(linkId);
                        hintView.showPrimary = taller;
                        hintView.showSecondary = wider;
                        hintView.refreshDrawables();
                        hintView.invalidate();
                    }
                }
            }
            // Replaces the list and index, then dispatches. Dispatch fires only if onReady's
            // spread offsets match the new items.
            PageNavigationState navigation = MarsView.this.pageNavigationState;
            navigation.index = index;
            navigation.pages.clear();
            navigation.pages.addAll(links);
            navigation.dispatch();
        }

        @Override
        public final void onStart() {}

        @Override
        public final void onStop() {}

        @Override
        public final void onPause() {}

        @Override
        public final void onSizeChanged2(int start, int end) {}

        @Override
        public final void onLoad() {}
    }

    public final class ViewerClientImpl implements ViewerCore.ViewerClient {
        @Override
        public final String getDefaultVideoPosterMimeType() {
            DefaultVideoPosterProvider provider = MarsView.this.defaultVideoPosterProvider;
            return null;
        }

        @Override
        public final InputStream getDefaultVideoPosterStream() {
            DefaultVideoPosterProvider provider = MarsView.this.defaultVideoPosterProvider;
            return null;
        }
    }

    public interface DefaultVideoPosterProvider {}

    /**
     * Runs once per posted frame. It writes the bare tag 2 and flushes, then schedules one surface
     * refresh a second later unless one is already waiting.
     */
    public final class RedrawRunnable implements Runnable {
        @Override
        public final void run() {
            MarsView view = MarsView.this;
            // Cleared first, so completions arriving during this run can post the next frame.
            view.redrawPosted = false;
            ViewerCore core = view.viewerCore;
            Buffer buffer = core.commandBuffer;
            // The record is written only when the command buffer exists, but the flush runs either
            // way.
            if (buffer != null) {
                boolean complete;
                int mark = buffer.position();
                do {
                    complete = true;
                    try {
                        core.commandBuffer.put((byte) 2);
                    } catch (BufferOverflowException e) {
                        core.resetBuffer(mark);
                        complete &= false;
                    }
                } while (!complete);
            }
            MarsView.this.viewerCore.flush();
            MarsView target = MarsView.this;
            // The delayed refresh clears redrawScheduled when it runs, letting the next redraw
            // schedule another one.
            if (!target.redrawScheduled) {
                target.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        MarsView.this.viewerCore.refreshSurface();
                        MarsView.this.viewerCore.flush();
                        MarsView.this.redrawScheduled = false;
                    }
                }, 1000L);
                MarsView.this.redrawScheduled = true;
            }
        }
    }

    /**
     * Read by onFling (FLICK), onScroll (SWIPE) and PageScrollListener. DISABLE blocks page turns
     * by both gestures.
     */
    public enum PageChangingGesture {
        FLICK_AND_SWIPE,
        FLICK,
        SWIPE,
        DISABLE
    }

    /**
     * Stored in pageLayout.transitionType; isCurlSinglePage decides whether turns curl or slide.
     */
    public enum PageTransitionAnimation {
        CURL,
        SLIDE
    }
}
