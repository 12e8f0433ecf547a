/*
 * Shows a book as sheets of pages on an OpenGL ES 1.x surface and turns touch input into paging,
 * scrolling, flinging and pinch zoom. onTouchEvent finishes swipes, tracks the pressed link, feeds
 * the scale and gesture detectors and then reports settled changes. The gesture callbacks either
 * move the SheetLayout offsets directly or start the OverScroller, whose steps computeScroll
 * applies frame by frame. ViewRenderer draws on demand: each sheet with its background, shadow,
 * loading tiles, gutter and load indicator, then the link frame, and it posts the center sheet's
 * readiness to the UI thread. GL work from any thread goes through glHandler, which parks
 * callbacks in glRunnables until onSurfaceCreated replays them; zoom and page jumps change the
 * layout under SheetLayout.lock, which the renderer holds while saving sheet state.
 */
package jp.welvimex.android.chogazo.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import glutil.GlColor;
import jp.welvimex.android.chogazo.core.PageLoadTask;
import pagerender.AtlasTexture;
import pagerender.Gutter;
import pagerender.PageKey;
import pagerender.StaticPage;
import pagerender.PagePlacement;
import pagerender.PageState;
import pagerender.ShadowTexture;
import pagerender.SinglePageTexture;
import pagerender.TextureBase;
import pagerender.CancelPendingLoadsTask;
import app.texture.GlCallback;
import app.texture.GlExecutor;
import app.texture.GlTextures;
import app.texture.Size;
import app.texture.RequestKey;
import app.texture.TileGrid;
import app.texture.TileManager2;
import app.epub.toc.ArrayUtils;
import error.BitmapLoadException;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class BookView extends GLSurfaceView {
  /**
   * Opaque light blue-gray. clearBackground drops any alpha, so only the red, green and blue parts
   * of this color, or of any color set later, matter.
   */
  public static final int DEFAULT_BACKGROUND_COLOR = Color.rgb(235, 235, 245);

  // Listeners.
  @Nullable
  public DrawingAreaChangedListener drawingAreaChangedListener;
  @Nullable
  public PageManipulationCompleteListener pageManipulationCompleteListener;
  @Nullable
  public PageChangedListener pageChangedListener;
  @Nullable
  public PinchGestureListener pinchGestureListener;
  @Nullable
  public AccessScrollListener accessScrollListener;
  @Nullable
  public ViewerStageChangeListener viewerStageChangeListener;

  // Page scroll/flip.
  public boolean flingingSheet;
  /**
   * Set on every scroller step and cleared by the first computeScroll after the scroller finishes,
   * so the end-of-scroll work there runs once per scroll.
   */
  public boolean scrolling;
  /**
   * Stored by runAfterScroll for a started scroll. computeScroll clears it and then runs it when
   * the scroller finishes; a later started scroll replaces it.
   */
  @Nullable
  public Runnable onAnimationEnd;

  // Data.
  public GL10 gl;
  /**
   * Written by onSurfaceChanged on the rendering thread and null until the surface has a size.
   * While it is null, setContent skips setting the page size and the renderer skips the link
   * frame.
   */
  public Size viewSize;
  /**
   * Null when no content is set, and replaced by resetPager. Most operations first check
   * isPagerReady, so they do nothing before the pager is laid out.
   */
  public SheetLayout pager;
  /**
   * Animated atlas drawn over sheets that are not ready, and over the whole view while no pager is
   * ready. Each frame that draws it advances its frame index.
   */
  public AtlasTexture loadIndicator;
  /**
   * Built by setErrorImages from bitmaps; showErrorImage uses only the first entry.
   */
  public SinglePageTexture[] errorImages;
  public PageKey[] blankPageData;
  public ShadowTexture shadow;
  /**
   * Null after setGutterScale(0); in that case the renderer draws no gutter.
   */
  public Gutter gutter;
  @Nullable
  public TapEventListener tapEventListener;
  @Nullable
  public DrawListener onDrawListener;

  // Viewer status.
  public final SwipeState swipeState = new SwipeState();
  /**
   * Remembers the last reported page statuses, so scroll and zoom steps reach the drawing-area
   * listener only when a page index or drawing area changed.
   */
  public final DrawingAreaNotifier drawingAreaNotifier = new DrawingAreaNotifier();
  public final PageManipulationNotifier pageManipulationNotifier = new PageManipulationNotifier();
  public final ViewerStageNotifier viewerStageNotifier = new ViewerStageNotifier();
  /**
   * Maps a page location to its pending access-scroll report. notifyPageChanged removes the entry
   * for the current page and reports it once.
   */
  public final PendingPageMap pendingPageMap = new PendingPageMap();
  /**
   * Backed by a ConcurrentHashMap, so listeners can be added or removed while another thread
   * iterates the set.
   */
  public final Set<PageStateListener> pageStateListeners =
      Collections.newSetFromMap(new ConcurrentHashMap<>());
  public final LoadExecutor loadExecutor = new LoadExecutor();
  /**
   * Lets the renderer post work to the UI thread: onDrawFrame posts stage changes and
   * onSurfaceChanged posts the page refresh.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  /** Runs a callback on the rendering thread, or keeps it until a surface exists. */
  public final GlExecutor glHandler = new GlExecutor() {
    @Override
    public final void execute(@NonNull final GlCallback callback) {
      // queueEvent runs the body on the rendering thread, so callers on any thread get their GL
      // work done on the one thread that owns the context.
      BookView.this.queueEvent(new Runnable() {
        @Override
        public final void run() {
          BookView view = BookView.this;
          GL10 currentGl = view.gl;
          // gl is null before onSurfaceCreated and after a SurfaceReleasedCallback has run. In
          // that state the callback is kept in glRunnables and onSurfaceCreated replays it.
          if (currentGl == null) {
            // A release is dropped instead of kept, because replayed after onSurfaceCreated it
            // would null the new context right after it was stored.
            if (!(callback instanceof SurfaceReleasedCallback)) {
              view.glRunnables.add(callback);
            }
            return;
          }
          callback.draw(currentGl);
        }
      });
    }
  };
  /**
   * Filled on the rendering thread and cleared by resetPager on the caller's thread. The
   * copy-on-write list lets onSurfaceCreated iterate it while such changes happen.
   */
  public final CopyOnWriteArrayList<GlCallback> glRunnables = new CopyOnWriteArrayList<>();

  // Settings.
  public int backgroundColor = BookView.DEFAULT_BACKGROUND_COLOR;
  /**
   * 0 means the page area has no background of its own. The renderer then skips the background
   * quad, and the no-pager clear falls back to backgroundColor.
   */
  public int pageLayoutAreaBackgroundColor = 0;
  public boolean spreadMode = false;
  public boolean verticalScroll = false;
  public ScaleType scaleType = ScaleType.FIT_CENTER;
  public PageDrawingStyle pageDrawingStyle = PageDrawingStyle.ALL_AT_ONCE;
  public PageTransitionAnimation pageTransitionAnimation = PageTransitionAnimation.SLIDE;
  public PageChangingGesture pageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;
  public boolean lockScrollDirection = false;
  /**
   * Pixels between sheets. The swipe decision in onTouchEvent subtracts half of this from the
   * dragged distance.
   */
  public int pageGap = 50;
  /**
   * Upper bound for zoomAt and pinch zoom; the lower bound is fixed at 1.
   */
  public float maxScale = 5.0F;
  public boolean keepScale = false;
  /**
   * Milliseconds for the slides started by movePage, swipe release and flick; a NONE transition
   * uses 0 in the paged paths.
   */
  public int slideAnimationDuration = 250;

  public final OverScroller scroller;
  public final PageAnimationController animationController;
  public final GestureDetector gestureDetector;
  public final ScaleGestureDetector scaleGestureDetector;
  /**
   * In paged mode, flings slower than a tenth of this along the reading axis do not change sheets.
   */
  public final int maxFlingVelocity;
  public final LinkRectOverlay linkRectOverlay;

  /** Compares page indexes and drawing areas of two status lists. */
  public static boolean isSamePageStatuses(ArrayList<PageStatus> statuses, List<PageStatus> otherStatuses) {
    // Equal only when both lists have the same length and, position by position, the same page
    // index and an equal drawing area. Keys, sizes and link boxes are not compared, and neither
    // list may be null.
    int size = statuses.size();
    int otherSize = otherStatuses.size();
    boolean same = false;
    if (size == otherSize) {
      int count = statuses.size();
      for (int i = 0; i < count; i++) {
        PageStatus status = statuses.get(i);
        PageStatus other = otherStatuses.get(i);
        if (status.pageIndex != other.pageIndex || !status.drawingArea.equals(other.drawingArea)) {
          return same;
        }
      }
      same = true;
    }
    return same;
  }

  /**
   * Starts a zoom animation about the point (x, y). The scale is clamped to [1, maxScale], so 7
   * with a maximum of 5 becomes 5 and 0.5 becomes 1. The animation starts only when none is
   * running and the center sheet is aligned.
   */
  public final void zoomAt(float x, float y, float scale, boolean force) {
    SheetLayout pager = this.pager;
    // Without force, a StaticPage as the current page blocks zooming; notifyIfSettled passes force
    // to bring such a page back to scale 1.
    if (!force && pager != null) {
      PagePlacement page = pager.getSheetItem(getCurrentPageIndex());
      if (page instanceof StaticPage) {
        return;
      }
    }
    if (scale < 1.0F) {
      scale = 1.0F;
    } else if (scale > maxScale) {
      scale = maxScale;
    }
    PageAnimationController controller = animationController;
    if (!controller.isAnimating()) {
      SheetLayout target = controller.bookView.getPager();
      if (target != null && target.isSheetAligned()) {
        // Scroll mode zooms about the point. Paged mode builds the smooth zoom under
        // SheetLayout.lock, the same lock the renderer holds while saving sheet state.
        if (controller.bookView.isScrollMode()) {
          controller.currentAnimation = controller.new PointZoomAnimation(target, x, y, scale);
        } else {
          synchronized (SheetLayout.lock) {
            controller.currentAnimation = controller.new SmoothZoomAnimation(target, x, y, scale);
          }
        }
        controller.currentAnimation.run();
      }
    }
  }

  @Override
  public final void computeScroll() {
    // The View framework calls this while drawing, after postInvalidateOnAnimation. Each call
    // takes one scroller step and applies it; the first call after the scroller stops finishes the
    // scroll.
    SheetLayout pager = this.pager;
    if (!isPagerReady(pager)) {
      return;
    }
    if (scroller.computeScrollOffset()) {
      scrolling = true;
      if (flingingSheet) {
        // flingingSheet is true for paged-mode flings, where the scroller holds the center sheet
        // offset itself. The position is therefore set directly and the sheet's page bounds are
        // recomputed.
        pager.setScrollOffset(scroller.getCurrX(), scroller.getCurrY(), true);
        pager.sheetSlots[1].updatePageBounds(false);
      } else {
        // In scroll mode the scroller tracks the pager offset, so the step is the gap between the
        // current offset and the scroller position. Offset 100 with scroller position 80 passes 20
        // to scrollBy.
        pager.scrollBy(pager.offsetX - scroller.getCurrX(), pager.offsetY - scroller.getCurrY());
        pager.setSheetVisible(false);
      }
      requestRender();
      // Keeps computeScroll coming on each animation frame until computeScrollOffset returns
      // false.
      postInvalidateOnAnimation();
      drawingAreaNotifier.notifyDrawingAreaChanged();
    } else if (scrolling) {
      scrolling = false;
      // Cleared before it runs, so a callback that starts another move can store its own end
      // callback.
      Runnable runnable = onAnimationEnd;
      onAnimationEnd = null;
      if (runnable != null) {
        runnable.run();
      }
      PageManipulationNotifier notifier = pageManipulationNotifier;
      // While a finger is down or a zoom animation runs, the report waits; the touch-up path or
      // the end of a later scroll makes it.
      if (!notifier.touching && !isAnimating()) {
        notifier.notifyIfSettled();
        notifier.notifyIfChanged();
      }
    }
  }

  /** Stops loading and clears the loader state of the current pager. */
  public final void releasePager() {
    // Stops the workers and posts a cancel of pending loads to the loader's handler. The loader
    // fields are then cleared at once on the calling thread, so the loader is marked not ready
    // even before the cancel has run.
    SheetLayout pager = this.pager;
    if (pager != null) {
      pager.stopWorkers();
      PageLoader loader = pager.pageCache;
      loader.handler.post(new CancelPendingLoadsTask(loader));
      loader.ready = false;
      loader.laidOut = false;
      loader.pages = null;
      loader.bitmaps = null;
    }
  }

  /**
   * Scroll mode flings the pager offset between the pager's minimum and maximum horizontally and
   * between its minimum and 0 vertically. Paged mode flings the center sheet offset between the
   * sheet's minimum offset and 0 horizontally.
   */
  public final void fling(float velocityX, float velocityY) {
    SheetLayout pager = this.pager;
    if (!isPagerReady(pager)) {
      return;
    }
    int velX;
    int velY;
    int minY;
    int startX;
    int startY;
    int minX;
    int maxX;
    int maxY;
    if (isScrollMode()) {
      flingingSheet = false;
      startX = (int) pager.offsetX;
      startY = (int) pager.offsetY;
      minX = (int) pager.getMinScrollX();
      maxX = (int) pager.getMaxScrollX();
      minY = (int) pager.getMinScrollY();
      velX = (int) velocityX;
      velY = (int) velocityY;
      maxY = 0;
    } else {
      flingingSheet = true;
      startX = (int) pager.getCenterOffsetX();
      startY = (int) pager.getCenterOffsetY();
      minX = (int) pager.getMinSheetOffset(pager.sheetSlots[1]);
      PageLayout sheet = pager.sheetSlots[1];
      float height = pager.pageSize.height;
      // The lowest vertical offset is the page height minus the taller of the zoomed page height
      // and the content height. A page height of 1000 with the taller at 1500 gives a range of
      // -500 to 0.
      minY = (int) (height - Math.max(sheet.getOsdScale(false) * height, sheet.getMaxContentHeight(false)));
      velX = (int) velocityX;
      velY = (int) velocityY;
      maxX = 0;
      maxY = 0;
    }
    scroller.fling(startX, startY, velX, velY, minX, maxX, minY, maxY);
    postInvalidateOnAnimation();
  }

  /** Moves to the next or previous sheet; the callback runs when the move is done. */
  public final boolean movePage(boolean forward, @Nullable Runnable callback) {
    // Returns false and runs the callback at once when the pager is not ready, an animation runs,
    // or the target lies past either end, which is also reported to the listener. A started move
    // defers the callback to computeScroll.
    SheetLayout pager = this.pager;
    boolean ready = isPagerReady(pager);
    boolean moved = false;
    if (ready && !isAnimating()) {
      int target = pager.getCurrentSheetIndex() + (forward ? 1 : -1);
      if (isScrollMode()) {
        // In scroll mode, a forward move is also refused at the end of the scroll range even if a
        // later sheet index exists; a backward move is refused at the start.
        if (target >= pager.getSheetCount() || forward && isAtEnd()) {
          runAfterScroll(false, callback);
          notifyEndReached(false);
          return false;
        }
        if (target < 0 || !forward && isAtStart()) {
          runAfterScroll(false, callback);
          notifyStartReached(false);
          return false;
        }
        if (target >= 0 && target < pager.getSheetCount()) {
          float offsetX = pager.offsetX;
          int startX = (int) offsetX;
          int startY = (int) pager.offsetY;
          // Only the reading axis moves: horizontal scrolling keeps offsetY and vertical scrolling
          // keeps offsetX.
          int endX = (int) (!verticalScroll ? pager.getPageX(target, forward) : offsetX);
          int endY = (int) (verticalScroll ? pager.getPageY(target, forward) : pager.offsetY);
          int duration = slideAnimationDuration;
          flingingSheet = false;
          scroller.startScroll(startX, startY, endX - startX, endY - startY, duration);
          postInvalidateOnAnimation();
          moved = true;
        }
      } else {
        if (target >= pager.getSheetCount()) {
          runAfterScroll(false, callback);
          notifyEndReached(false);
          return false;
        }
        if (target < 0) {
          runAfterScroll(false, callback);
          notifyStartReached(false);
          return false;
        }
        // NONE uses a zero duration, so the scroller lands on the target at its next step.
        // scrollToPage fails only for a pager that is not ready, which was already ruled out.
        moved = scrollToPage(target, pageTransitionAnimation == PageTransitionAnimation.NONE ? 0 : slideAnimationDuration);
        if (moved) {
          float y = 0.0F;
          // The new sheet's own offset is placed at the edge it is entered from. Vertically, a
          // forward move puts it at its lowest offset (the bound fling uses) and a backward move
          // puts it at 0.
          if (verticalScroll) {
            float centerX = pager.getCenterOffsetX();
            if (forward) {
              PageLayout sheet = pager.sheetSlots[1];
              float height = pager.pageSize.height;
              y = height - Math.max(sheet.getOsdScale(false) * height, sheet.getMaxContentHeight(false));
            }
            pager.setScrollOffset(centerX, y, true);
          } else {
            // Left-to-right forward or right-to-left backward puts the sheet at its minimum
            // horizontal offset; the other two cases put it at 0.
            pager.setScrollOffset((!forward || !pager.rtl) && (forward || pager.rtl)
                ? pager.getMinSheetOffset(pager.sheetSlots[1]) : y, pager.getCenterOffsetY(), true);
          }
          pager.sheetSlots[1].updatePageBounds(false);
          requestRender();
        }
      }
      runAfterScroll(moved, callback);
      return moved;
    }
    runAfterScroll(false, callback);
    return false;
  }

  @NonNull
  public ProgressionDirection getProgressionDirection() {
    // Vertical scrolling wins over the right-to-left setting; without a pager the direction is
    // left to right.
    if (verticalScroll) {
      return ProgressionDirection.TOP_TO_BOTTOM;
    }
    SheetLayout pager = this.pager;
    if (pager != null && pager.rtl) {
      return ProgressionDirection.RIGHT_TO_LEFT;
    }
    return ProgressionDirection.LEFT_TO_RIGHT;
  }

  @NonNull
  public ScaleType getScaleType() {
    // Paged mode returns the setting. Scroll mode ignores it and derives the type: vertical
    // scrolling fits width, horizontal scrolling in landscape fits height, and otherwise the page
    // fits the center.
    if (!isScrollMode()) {
      return scaleType;
    }
    if (verticalScroll) {
      return ScaleType.FIT_WIDTH;
    }
    if (isLandscape()) {
      return ScaleType.FIT_HEIGHT;
    }
    return ScaleType.FIT_CENTER;
  }

  public final void jumpToPage(int page) {
    SheetLayout pager = this.pager;
    if (pager == null) {
      return;
    }
    // The scroller and any zoom animation are stopped first, so their next steps do not overwrite
    // the offsets set for the new page.
    abortScroll();
    PageAnimationController.PageAnimation animation = animationController.currentAnimation;
    if (animation != null) {
      animation.cancel();
    }
    synchronized (SheetLayout.lock) {
      // setCurrentPageAt moves the offsets to the page, lays the sheets out around it and tells
      // the page listener; without a page size (or spread sizes) yet, only the page is set.
      if (!pager.setCurrentPageAt(page)) {
        pager.setCurrentPage(page);
      }
      // A layout is run only when the pager has never been laid out.
      if (!pager.isReady()) {
        pager.layoutSheets(false);
      }
    }
    pager.bookView.requestRender();
    // Listeners hear of the jump right away, because no scroll step follows to report it.
    drawingAreaNotifier.notifyDrawingAreaChanged();
  }

  /**
   * At the start when the offset has reached its starting limit: offsetY at or above 0 when
   * vertical, offsetX at or below the minimum when right-to-left, and at or above the maximum when
   * left-to-right. Without a ready pager it is false, so no edge is reported before layout.
   */
  public final boolean isAtStart() {
    SheetLayout pager = this.pager;
    if (!isPagerReady(pager)) {
      return false;
    }
    if (verticalScroll) {
      return pager.offsetY >= 0.0F;
    }
    if (pager.rtl) {
      return pager.offsetX <= pager.getMinScrollX();
    }
    return pager.offsetX >= pager.getMaxScrollX();
  }

  /**
   * Mirror of isAtStart: offsetY at or below its minimum when vertical, offsetX at or above the
   * maximum when right-to-left, and at or below the minimum otherwise.
   */
  public final boolean isAtEnd() {
    SheetLayout pager = this.pager;
    if (!isPagerReady(pager)) {
      return false;
    }
    if (verticalScroll) {
      return pager.offsetY <= pager.getMinScrollY();
    }
    if (pager.rtl) {
      return pager.offsetX >= pager.getMaxScrollX();
    }
    return pager.offsetX <= pager.getMinScrollX();
  }

  /**
   * Spreads need spreadMode and a scale type other than FIT_WIDTH. In scroll mode they also need
   * horizontal scrolling in landscape, so vertical scroll mode never shows spreads.
   */
  public final boolean isSpreadEnabled() {
    return spreadMode && scaleType != ScaleType.FIT_WIDTH && (!isScrollMode() || !verticalScroll && isLandscape());
  }

  @Override
  public final void onPause() {
    // The texture deletions are queued before the context release and queued events run in order,
    // so the deletions still see a context.
    releaseTextures(loadIndicator, shadow);
    releaseTextures(errorImages);
    SheetLayout pager = this.pager;
    if (pager != null) {
      pager.stopWorkers();
    }
    // Once this runs, glHandler parks callbacks until onSurfaceCreated stores a new context.
    glHandler.execute(new SurfaceReleasedCallback());
    super.onPause();
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public final boolean onTouchEvent(MotionEvent event) {
    // Handles the event in four stages in this order: swipe completion, link highlight, the two
    // gesture detectors, then the manipulation report. Every event is consumed.
    int action = event.getAction();
    if (action != MotionEvent.ACTION_DOWN) {
      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
        // Finish a swipe: go to the neighbouring sheet past the threshold, otherwise back.
        SwipeState swipe = swipeState;
        SheetLayout pager = this.pager;
        if (isPagerReady(pager) && !isScrollMode()) {
          // Only a sheet dragged away from its place needs settling; an extent of 0 means nothing
          // was scrolled.
          float scrolled = pager.getScrollExtent();
          if (scrolled != 0.0F) {
            boolean rtl = pager.rtl;
            boolean vertical = verticalScroll;
            int viewLength = vertical ? viewSize.height : viewSize.width;
            int page = pager.getCurrentSheetIndex();
            // Fraction of the view dragged, less half the page gap. Width 1000, gap 50 and a
            // 600-pixel drag give (600 - 25) / 1000 = 0.575, which passes the default threshold of
            // 0.5.
            float ratio = (Math.abs(scrolled) - pageGap / 2.0F) / viewLength;
            int startPage = swipe.startPageIndex;
            // Once the current index has already switched to the neighbour, the fraction is taken
            // from that side: 0.575 becomes 0.425, and a value at or below the threshold returns
            // the swipe to the start sheet.
            if (page != startPage) {
              ratio = 1.0F - ratio;
            }
            if (page == startPage && ratio > swipe.threshold) {
              // A negative extent advances when vertical or left-to-right, and a positive one
              // advances when right-to-left; the other sign goes back one sheet.
              if (vertical && scrolled < 0.0F || !vertical && (scrolled > 0.0F && rtl || scrolled < 0.0F && !rtl)) {
                page++;
              } else {
                page--;
              }
            } else if (page != startPage && ratio <= swipe.threshold) {
              page = startPage;
            }
            // Called even when the index is unchanged, which slides the sheet back to its own
            // place.
            scrollToPage(page, slideAnimationDuration);
          }
        }
      }
    } else {
      // A new touch stops any running scroller, so the pager stays where the last applied step
      // left it.
      abortScroll();
    }

    // Link highlight.
    LinkRectOverlay overlay = linkRectOverlay;
    float x = event.getX();
    float y = event.getY();
    int linkAction = event.getAction();
    PageStatus hitStatus = null;
    if (linkAction != MotionEvent.ACTION_DOWN) {
      if (linkAction != MotionEvent.ACTION_UP) {
        if (linkAction != MotionEvent.ACTION_MOVE) {
          if (linkAction == MotionEvent.ACTION_CANCEL) {
            // Cancel, release, or a move off the link rect clears the selection, so the frame
            // shows only while the press stays on the link.
            overlay.selectedLink = null;
            requestRenderIfIdle();
          }
        } else {
          LinkHighlight selected = overlay.selectedLink;
          if (selected != null && !selected.rect.contains(x, y)) {
            overlay.selectedLink = null;
            requestRenderIfIdle();
          }
        }
      } else {
        overlay.selectedLink = null;
        requestRenderIfIdle();
      }
    } else {
      SheetLayout pager = this.pager;
      if (pager != null) {
        // On press, the link under the finger is looked up. The first sheet slot whose page at
        // that point has a status then gives the page the link belongs to.
        ImageMap.Link link = pager.getLinkAt(x, y);
        if (link != null) {
          for (PageLayout sheet : pager.sheetSlots) {
            PageStatus status = pager.getPageViewItem(sheet, sheet.indexAt(x, y));
            if (status != null) {
              hitStatus = status;
              break;
            }
          }
          if (hitStatus != null) {
            // Link bounds are in page pixels and are mapped to the screen by the zoom ratio and
            // the drawing area's origin: left 100 with ratio 0.5 on an area starting at x 20
            // becomes 70.
            float ratio = hitStatus.getZoomRatio();
            RectF area = hitStatus.drawingArea;
            RectF bounds = link.getBounds();
            float left = bounds.left * ratio + area.left;
            float top = bounds.top * ratio + area.top;
            float right = bounds.width() * ratio + left;
            float bottom = bounds.height() * ratio + top;
            overlay.selectedLink = new LinkHighlight(hitStatus, new RectF(left, top, right, bottom));
            requestRenderIfIdle();
          }
        }
      }
    }

    scaleGestureDetector.onTouchEvent(event);
    // Scroll mode feeds both detectors. Paged mode keeps the gesture detector out while a pinch
    // runs, so a pinch does not also swipe or fling.
    if (isScrollMode() || !scaleGestureDetector.isInProgress()) {
      gestureDetector.onTouchEvent(event);
    }

    // touching holds settled reports back during a touch. On release the report happens now unless
    // an animation runs, in which case computeScroll makes it when the scroller ends.
    PageManipulationNotifier notifier = pageManipulationNotifier;
    int notifyAction = event.getAction();
    if (notifyAction != MotionEvent.ACTION_DOWN) {
      if (notifyAction == MotionEvent.ACTION_UP || notifyAction == MotionEvent.ACTION_CANCEL) {
        notifier.touching = false;
        if (!isAnimating()) {
          notifier.notifyIfSettled();
          notifier.notifyIfChanged();
        }
      }
    } else {
      notifier.touching = true;
    }
    return true;
  }

  /** Uploads textures now if a GL context is given, otherwise on the rendering thread. */
  public final void uploadTextures(@Nullable GL10 gl, @Nullable final TextureBase... textures) {
    // A texture whose first id is nonzero counts as uploaded and is skipped, so the call can be
    // repeated; null entries are ignored.
    if (textures == null) {
      return;
    }
    // Without a context the upload goes through glHandler and runs on the rendering thread. If no
    // surface exists yet, it waits in glRunnables.
    if (gl == null) {
      glHandler.execute(new GlCallback() {
        @Override
        public final void draw(@NonNull GL10 glThread) {
          for (TextureBase texture : textures) {
            if (texture != null) {
              int[] ids = texture.textureIds;
              if (ids[0] == 0) {
                GlTextures.loadTexture(glThread, ids, 0, texture.bitmap);
              }
            }
          }
          BookView.this.requestRenderIfIdle();
        }
      });
    } else {
      for (TextureBase texture : textures) {
        if (texture != null) {
          int[] ids = texture.textureIds;
          if (ids[0] == 0) {
            GlTextures.loadTexture(gl, ids, 0, texture.bitmap);
          }
        }
      }
      requestRenderIfIdle();
    }
  }

  public final void notifyEndReached(boolean byGesture) {
    PageChangedListener listener = pageChangedListener;
    if (listener == null) {
      return;
    }
    // The direction is read at call time from the current scroll and right-to-left settings.
    listener.onEndReached(getProgressionDirection());
  }

  public final void notifyStartReached(boolean byGesture) {
    PageChangedListener listener = pageChangedListener;
    if (listener == null) {
      return;
    }
    listener.onStartReached(getProgressionDirection());
  }

  public void setContent(@Nullable pagerender.PageLayout book) {
    SheetLayout pager = resetPager(book);
    if (pager != null) {
      // An empty book starts at index -1 (0 items minus 1); any other book starts at 0.
      pager.currentPage = pager.getItemCount() <= 0 ? pager.getItemCount() - 1 : 0;
      pager.startWorkers();
      Size size = viewSize;
      // Before the surface has a size, the page size is left for onSurfaceChanged to set.
      if (size != null) {
        pager.setPageSize(size.width, size.height);
        pager.refreshPage(true);
      }
    }
    requestRender();
  }

  public void setErrorImages(@Nullable Bitmap[] bitmaps) throws IllegalArgumentException {
    // The old textures' release is queued through the same GL queue as the new upload, so the
    // deletion runs first.
    releaseTextures(errorImages);
    if (bitmaps == null) {
      errorImages = null;
      requestRenderIfIdle();
    } else {
      if (bitmaps.length == 0) {
        // An empty array is rejected; null is the way to clear the images.
        throw new IllegalArgumentException("length of bitmaps is 0");
      }
      SinglePageTexture[] textures = new SinglePageTexture[bitmaps.length];
      for (int i = 0; i < bitmaps.length; i++) {
        textures[i] = new SinglePageTexture(bitmaps[i]);
      }
      errorImages = textures;
      uploadTextures(null, textures);
    }
    // Any error image shown on a visible page is cleared, whether the images were replaced or
    // removed.
    List<Integer> currentPageIndexes = getCurrentPageIndexes();
    if (currentPageIndexes != null) {
      for (Integer integer : currentPageIndexes) {
        int pageIndex = integer;
        SheetLayout pager = this.pager;
        if (pager != null && pageIndex >= 0) {
          pager.setHighlight(pageIndex, null);
          requestRenderIfIdle();
        }
      }
    }
  }

  public void setPageGap(int pageGap) {
    // Negative gaps are rejected, and an unchanged value skips the relayout.
    if (pageGap < 0) {
      throw new IllegalArgumentException("page gap = " + pageGap);
    }
    if (pageGap != this.pageGap) {
      this.pageGap = pageGap;
      SheetLayout pager = this.pager;
      if (pager != null) {
        pager.refreshPage(false);
      }
    }
  }

  public void setPageManipulationCompleteListener(@Nullable PageManipulationCompleteListener listener) {
    pageManipulationCompleteListener = listener;
    // Resetting the baseline sends the next report to the new listener. Zoom here is clamped to at
    // least 1, so the 0 baseline turns the first report into onZoom.
    PageManipulationNotifier notifier = pageManipulationNotifier;
    notifier.lastStatuses = null;
    notifier.lastZoomScale = 0.0F;
  }

  public void setSlideAnimationDuration(@IntRange(from = 0L) int duration) {
    if (duration < 0) {
      throw new IllegalArgumentException("duration=" + duration);
    }
    slideAnimationDuration = duration;
  }

  public final void notifyPageChanged() {
    // Start and end are judged by sheet index: the first and the last sheet.
    SheetLayout pager = this.pager;
    PageChangedListener listener = pageChangedListener;
    if (pager != null && listener != null) {
      int sheetIndex = pager.getCurrentSheetIndex();
      int currentPageIndex = getCurrentPageIndex();
      ArrayList<Integer> pageIndexes = pager.getVisiblePageIndices();
      boolean isStart = sheetIndex == 0;
      boolean isEnd = sheetIndex == pager.getSheetCount() - 1;
      listener.onPageChanged(currentPageIndex, pageIndexes, isStart, isEnd, false);
      PagePlacement page = pager.getSheetItem(getCurrentPageIndex());
      String location;
      if (page != null) {
        location = page.source.getLocation();
      } else {
        location = null;
      }
      // A pending access report is consumed here only while a page-changed listener is set, since
      // the whole body depends on that listener.
      if (location != null) {
        PendingPageMap pendingPages = pendingPageMap;
        PendingPage pending = pendingPages.pages.remove(location);
        if (pending != null) {
          pendingPages.notifyPageLoaded(pending);
        }
      }
    }
  }

  @Nullable
  public final SheetLayout resetPager(@Nullable pagerender.PageLayout book) {
    // Animations stop and the old pager's loading is cancelled before the pager is replaced. GL
    // callbacks queued for the old content are dropped, and every notifier baseline is reset so
    // the new content reports fresh.
    abortScroll();
    PageAnimationController.PageAnimation animation = animationController.currentAnimation;
    if (animation != null) {
      animation.cancel();
    }
    releasePager();
    glRunnables.clear();
    LinkRectOverlay overlay = linkRectOverlay;
    overlay.selectedLink = null;
    requestRenderIfIdle();
    drawingAreaNotifier.lastStatuses = null;
    PageManipulationNotifier notifier = pageManipulationNotifier;
    notifier.lastStatuses = null;
    notifier.lastZoomScale = 0.0F;
    pendingPageMap.pages.clear();
    if (book != null) {
      pager = new SheetLayout(this, book);
    } else {
      pager = null;
    }
    return pager;
  }

  public final void scrollBy(float dx, float dy) {
    SheetLayout pager = this.pager;
    if (!isPagerReady(pager)) {
      return;
    }
    pager.scrollBy(dx, dy);
    pager.setSheetVisible(false);
    requestRender();
  }

  public final void showErrorImage(int pageIndex) throws IllegalArgumentException {
    SheetLayout pager = this.pager;
    // Nothing happens without a pager or for a negative index. Otherwise a null or empty image set
    // throws, and only the first image is shown.
    if (pager != null && pageIndex >= 0) {
      SinglePageTexture[] images = errorImages;
      if (images == null) {
        throw new IllegalArgumentException("ErrorImages=null");
      }
      if (images.length <= 0) {
        throw new IllegalArgumentException("ErrorImages.length=" + images.length + ", imageIndex=" + 0);
      }
      pager.setHighlight(pageIndex, images[0]);
      requestRenderIfIdle();
    }
  }

  /**
   * Animates the pager offset to the sheet's coordinates; setting flingingSheet to false routes
   * the steps through scrollBy in computeScroll. A duration of 0 lands at the next step, and the
   * result is false only when the pager is not ready.
   */
  public final boolean scrollToPage(int page, int duration) {
    SheetLayout pager = this.pager;
    if (!isPagerReady(pager)) {
      return false;
    }
    int startX = (int) pager.offsetX;
    int startY = (int) pager.offsetY;
    int endX = (int) pager.getSheetX(page);
    int endY = (int) pager.getSheetY(page);
    flingingSheet = false;
    scroller.startScroll(startX, startY, endX - startX, endY - startY, duration);
    postInvalidateOnAnimation();
    return true;
  }

  public BookView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The decelerating interpolator shapes startScroll slides; flings follow the scroller's own
    // deceleration.
    scroller = new OverScroller(context, new DecelerateInterpolator(2.0F));
    animationController = new PageAnimationController(this);
    gestureDetector = new GestureDetector(context, new GestureListener());
    scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
    maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
    linkRectOverlay = new LinkRectOverlay(context);
    // Frames are drawn only on request, which is why state changes call requestRender or
    // requestRenderIfIdle.
    setRenderer(new ViewRenderer());
    setRenderMode(RENDERMODE_WHEN_DIRTY);
  }

  public static boolean isPagerReady(@Nullable SheetLayout pager) {
    return pager != null && pager.isReady();
  }

  public final void abortScroll() {
    // If a step had already been applied, scrolling stays true, so the next computeScroll still
    // runs the end work, including onAnimationEnd.
    if (!scroller.isFinished()) {
      scroller.abortAnimation();
    }
  }

  /** Runs the callback now, or after the scroll when one was started. */
  public final void runAfterScroll(boolean scrollStarted, @Nullable Runnable callback) {
    if (callback == null) {
      return;
    }
    // Only one callback is held; a second started scroll replaces the first.
    if (scrollStarted) {
      onAnimationEnd = callback;
    } else {
      callback.run();
    }
  }

  public final void releaseTextures(@Nullable TextureBase... textures) {
    if (textures == null) {
      return;
    }
    // The ids are deleted on the rendering thread; without a context, the release waits in
    // glRunnables.
    glHandler.execute(new TextureReleaser(textures));
  }

  @Nullable
  public PageKey[] getBlankPageData() {
    return blankPageData;
  }

  @Nullable
  public pagerender.PageLayout getBook() {
    SheetLayout pager = this.pager;
    return pager != null ? pager.dataSource : null;
  }

  /**
   * Collects the page ids at both positions of every sheet slot and skips negative ids. The
   * capacity of 3 is only an initial size.
   */
  @Nullable
  public List<Integer> getConnectedPageIndexes() {
    SheetLayout pager = this.pager;
    ArrayList<Integer> indexes;
    if (pager == null) {
      indexes = null;
    } else {
      indexes = new ArrayList<>(3);
      for (PageLayout sheet : pager.sheetSlots) {
        int first = sheet.getPageId(0);
        if (first >= 0) {
          indexes.add(Integer.valueOf(first));
        }
        int second = sheet.getPageId(1);
        if (second >= 0) {
          indexes.add(Integer.valueOf(second));
        }
      }
    }
    return indexes;
  }

  public int getCurrentPageIndex() {
    // Returns 0 when there is no pager.
    SheetLayout pager = this.pager;
    return pager == null ? 0 : pager.currentPage;
  }

  @Nullable
  public List<Integer> getCurrentPageIndexes() {
    SheetLayout pager = this.pager;
    return pager == null ? null : pager.getVisiblePageIndices();
  }

  @Nullable
  public List<PageStatus> getCurrentPageStatuses() {
    SheetLayout pager = this.pager;
    if (pager == null) {
      return null;
    }
    return pager.getPageItems();
  }

  @NonNull
  public GlExecutor getGlHandler() {
    return glHandler;
  }

  @Nullable
  public Gutter getGutter() {
    return gutter;
  }

  public float getGutterScale() {
    Gutter gutter = this.gutter;
    return gutter != null ? gutter.scale : 0.0F;
  }

  @ColorInt
  public int getLinkRectColor() {
    return linkRectOverlay.color;
  }

  @NonNull
  public LoadExecutor getLoadExecutor() {
    return loadExecutor;
  }

  @Nullable
  public AtlasTexture getLoadIndicator() {
    return loadIndicator;
  }

  public boolean getLockScrollDirection() {
    return lockScrollDirection;
  }

  public float getMaxScale() {
    return maxScale;
  }

  @NonNull
  public DrawingAreaNotifier getOnDrawingAreaChangedNotifier() {
    return drawingAreaNotifier;
  }

  @NonNull
  public PageChangingGesture getPageChangingGesture() {
    return pageChangingGesture;
  }

  public int getPageCount() {
    SheetLayout pager = this.pager;
    return pager == null ? 0 : pager.getItemCount();
  }

  /**
   * Counts against the pager's own blank pages, not blankPageData. 20 pages with 2 blank pages
   * give 18, and a null blank-page array gives the full count.
   */
  public int getPageCountWithoutBlankPage() {
    SheetLayout pager = this.pager;
    int count = 0;
    if (pager != null) {
      int pageCount = pager.getItemCount();
      PageKey[] blankPages = pager.blankPages;
      if (blankPages != null) {
        count = blankPages.length;
      }
      count = pageCount - count;
    }
    return count;
  }

  @NonNull
  public PageDrawingStyle getPageDrawingStyle() {
    return pageDrawingStyle;
  }

  public int getPageGap() {
    return pageGap;
  }

  @ColorInt
  public int getPageLayoutAreaBackgroundColor() {
    return pageLayoutAreaBackgroundColor;
  }

  @NonNull
  public PageManipulationNotifier getPageManipulationCompleteNotifier() {
    return pageManipulationNotifier;
  }

  @NonNull
  public PageTransitionAnimation getPageTransitionAnimation() {
    return pageTransitionAnimation;
  }

  @FloatRange(from = 0.0, fromInclusive = false, to = 1.0, toInclusive = false)
  public float getPageTransitionThreshold() {
    return swipeState.threshold;
  }

  @Nullable
  public SheetLayout getPager() {
    return pager;
  }

  @Nullable
  public ShadowTexture getShadow() {
    return shadow;
  }

  public int getShadowSize() {
    ShadowTexture shadow = this.shadow;
    return shadow != null ? shadow.shadowWidth : 0;
  }

  public int getSlideAnimationDuration() {
    return slideAnimationDuration;
  }

  public float getZoomScale() {
    SheetLayout pager = this.pager;
    // Returns 1 while the pager is not ready.
    return isPagerReady(pager) ? pager.getZoom() : 1.0F;
  }

  public final boolean isAnimating() {
    // Covers both the scroller and the zoom animation controller.
    return !scroller.isFinished() || animationController.isAnimating();
  }

  public final boolean isScrollMode() {
    return pageTransitionAnimation == PageTransitionAnimation.SCROLL;
  }

  public final boolean isLandscape() {
    return getWidth() > getHeight();
  }

  @Override
  public final void onResume() {
    SheetLayout pager = this.pager;
    if (pager != null) {
      pager.startWorkers();
    }
    super.onResume();
  }

  /**
   * True when the reading axis strictly dominates, and equal magnitudes count as neither axis. (3,
   * 4) is along the axis only when scrolling vertically.
   */
  public final boolean isAlongReadingAxis(float x, float y) {
    float absX = Math.abs(x);
    float absY = Math.abs(y);
    return verticalScroll ? absX < absY : absX > absY;
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public final boolean performClick() {
    return true;
  }

  @Override
  public void setBackgroundColor(@ColorInt int color) {
    // Overrides View's background: the value is stored for the GL clear, where its alpha is
    // ignored.
    backgroundColor = color;
    requestRenderIfIdle();
  }

  public void setBlankPageData(@Nullable PageKey[] blankPageData) {
    this.blankPageData = blankPageData;
  }

  public void setErrorImage(int pageIndex) {
    showErrorImage(pageIndex);
  }

  public void setGutterScale(float scale) throws IllegalArgumentException {
    // 0 removes the gutter; any other value builds a new one, with no sign check here.
    if (scale == 0.0F) {
      gutter = null;
    } else {
      gutter = new Gutter(getContext(), scale);
    }
    requestRenderIfIdle();
  }

  public void setKeepScale(boolean keepScale) {
    if (keepScale != this.keepScale) {
      this.keepScale = keepScale;
      SheetLayout pager = this.pager;
      if (pager != null) {
        pager.refreshPage(true);
      }
    }
  }

  public void setLinkRectColor(@ColorInt int color) {
    linkRectOverlay.color = color;
  }

  public void setLoadIndicator(@Nullable Bitmap[] bitmaps) throws IllegalArgumentException {
    // The old indicator is released first. The new one uploads now if a context exists, otherwise
    // later.
    releaseTextures(loadIndicator);
    if (bitmaps == null) {
      loadIndicator = null;
      requestRenderIfIdle();
    } else {
      uploadTextures(null, loadIndicator = new AtlasTexture(bitmaps));
    }
  }

  public void setLockScrollDirection(boolean lockScrollDirection) {
    this.lockScrollDirection = lockScrollDirection;
  }

  public void setMaxScale(@FloatRange(from = 1.0) float scale) {
    // Only the limit is stored; the current zoom is not re-clamped until the next zoom change.
    if (scale < 1.0F) {
      throw new IllegalArgumentException("scale=" + scale);
    }
    maxScale = scale;
  }

  public void setOnAccessScrollListener(@Nullable AccessScrollListener accessScrollListener) {
    this.accessScrollListener = accessScrollListener;
  }

  public void setOnDrawListener(@Nullable DrawListener onDrawListener) {
    this.onDrawListener = onDrawListener;
  }

  public void setOnDrawingAreaChangedListener(
      @Nullable DrawingAreaChangedListener drawingAreaChangedListener) {
    this.drawingAreaChangedListener = drawingAreaChangedListener;
    drawingAreaNotifier.lastStatuses = null;
  }

  public void setOnPageChangedListener(@Nullable PageChangedListener pageChangedListener) {
    this.pageChangedListener = pageChangedListener;
  }

  public void setPageChangingGesture(@NonNull PageChangingGesture gesture) {
    pageChangingGesture = gesture;
  }

  public void setPageDrawingStyle(@NonNull PageDrawingStyle style) {
    pageDrawingStyle = style;
    requestRenderIfIdle();
  }

  public void setPageLayoutAreaBackgroundColor(@ColorInt int color) {
    pageLayoutAreaBackgroundColor = color;
    requestRenderIfIdle();
  }

  public void setPageTransitionAnimation(@NonNull PageTransitionAnimation animation) {
    // The runtime check backs the annotation, which is not enforced.
    if (animation == null) {
      throw new IllegalArgumentException("animation is null");
    }
    // A change relays out the pager, because scroll mode changes the derived scale type and the
    // spread rules.
    if (animation != pageTransitionAnimation) {
      pageTransitionAnimation = animation;
      SheetLayout pager = this.pager;
      if (pager != null) {
        pager.refreshPage(true);
      }
    }
  }

  public void setPageTransitionThreshold(
      @FloatRange(from = 0.0, fromInclusive = false, to = 1.0, toInclusive = false) float threshold) {
    // Compared on release with the dragged fraction of the view; no range check is made here.
    swipeState.threshold = threshold;
  }

  public void setPinchGestureListener(@Nullable PinchGestureListener pinchGestureListener) {
    this.pinchGestureListener = pinchGestureListener;
  }

  public void setScaleType(@NonNull ScaleType scaleType) {
    // Goes through updateLayoutMode, so the pager is relaid out only on an actual change.
    updateLayoutMode(spreadMode, scaleType);
  }

  public void setShadowSize(int size) throws IllegalArgumentException {
    // 0 removes the shadow; the old texture's release is queued before the new upload.
    releaseTextures(shadow);
    if (size == 0) {
      shadow = null;
      requestRenderIfIdle();
    } else {
      uploadTextures(null, shadow = new ShadowTexture(size));
    }
  }

  public void setSpreadMode(boolean spreadMode) {
    updateLayoutMode(spreadMode, scaleType);
  }

  public void setTapEventListener(@Nullable TapEventListener tapEventListener) {
    this.tapEventListener = tapEventListener;
  }

  public void setVerticalScroll(boolean verticalScroll) {
    if (this.verticalScroll != verticalScroll) {
      this.verticalScroll = verticalScroll;
      SheetLayout pager = this.pager;
      if (pager != null) {
        pager.refreshPage(true);
      }
    }
  }

  public void setViewerStageChangeListener(@Nullable ViewerStageChangeListener viewerStageChangeListener) {
    this.viewerStageChangeListener = viewerStageChangeListener;
  }

  public final void requestRenderIfIdle() {
    // Does nothing while isAnimating is true; computeScroll asks for a frame on every scroller
    // step.
    if (isAnimating()) {
      return;
    }
    requestRender();
  }

  public final void updateLayoutMode(boolean spreadMode, @NonNull ScaleType scaleType) {
    // Relayout happens only when the spread mode or scale type differs from the stored value.
    if (scaleType == null) {
      throw new IllegalArgumentException("scaleType is null");
    }
    if (this.spreadMode != spreadMode || this.scaleType != scaleType) {
      this.spreadMode = spreadMode;
      this.scaleType = scaleType;
      SheetLayout pager = this.pager;
      if (pager != null) {
        pager.refreshPage(true);
      }
    }
  }

  /** Drops the GL context reference on the rendering thread. */
  public final class SurfaceReleasedCallback implements GlCallback {
    @Override
    public final void draw(@NonNull GL10 gl) {
      BookView.this.gl = null;
    }
  }

  public interface ViewerStageChangeListener {
    /** Run on the UI thread when the center sheet becomes ready (its pages loaded) or stops being ready. */
    void onViewerStageChanged(boolean ready);
  }

  public interface AccessScrollListener {
    /**
     * @param title          key of the loaded page
     * @param isHorizontal   {@code true} when scale type is FIT_WIDTH
     * @param isVertical     {@code true} when scale type is FIT_HEIGHT
     */
    void onPageLoaded(@NonNull String title, boolean isHorizontal, boolean isVertical);
  }

  public interface PageChangedListener {
    /** Run when the start of the content is reached. */
    void onStartReached(ProgressionDirection direction);

    /** Run when the end of the content is reached. */
    void onEndReached(ProgressionDirection direction);

    /** Run when the page has changed. */
    void onPageChanged(int page, @NonNull List<Integer> visiblePages, boolean isStart, boolean isEnd, boolean isPagerUpdated);
  }

  /**
   * onZoom fires when the zoom differs from the last report; otherwise onPageScroll fires when the
   * statuses differ. Neither fires when nothing changed.
   */
  public interface PageManipulationCompleteListener {
    void onZoom(@NonNull List<PageStatus> statuses);

    void onPageScroll(@NonNull List<PageStatus> statuses);
  }

  public interface DrawingAreaChangedListener {
    void notifyDrawingAreaChanged(@NonNull List<PageStatus> statuses);
  }

  public interface DrawListener {}

  public interface PinchGestureListener {
    /**
     * Invoked while scaling.
     * @param scaleFactor current zoom scale
     */
    void onScaling(@NonNull BookView bookView, float scaleFactor);

    /**
     * Invoked when scaling begins.
     * @param scaleFactor current zoom scale
     */
    void onScalingBegin(@NonNull BookView bookView, float scaleFactor);

    /**
     * Invoked when scaling ended.
     * @param scaleFactor current zoom scale
     */
    void onScalingEnd(@NonNull BookView bookView, float scaleFactor);
  }

  public interface TapEventListener {
    void onSingleTap(float x, float y);

    void onDoubleTap(float x, float y);

    void onLongPress(float x, float y);
  }

  public interface PageStateListener {
    void onStatus(@NonNull BitmapLoadException exception, int pageIndex);
  }

  /** Page drawing style. */
  public enum PageDrawingStyle {
    PER_PART,
    PER_LAYER,
    ALL_AT_ONCE
  }

  /** Progression direction. */
  public enum ProgressionDirection {
    /** From left to right. */
    LEFT_TO_RIGHT,
    /** From right to left. */
    RIGHT_TO_LEFT,
    /** From top to bottom. */
    TOP_TO_BOTTOM
  }

  public enum PageChangingGesture {
    /** Flick and Swipe. */
    FLICK_AND_SWIPE,
    /** Flick. */
    FLICK,
    /** Swipe. */
    SWIPE,
    /** Disable page change by gesture. */
    DISABLE
  }

  public enum PageTransitionAnimation {
    SLIDE,
    SCROLL,
    /** Don't animate page scroll. */
    NONE
  }

  /** Layout mode for setting display position. */
  public enum ScaleType {
    FIT_CENTER,
    FIT_WIDTH,
    FIT_HEIGHT
  }

  public static final class Highlight {
    @Override
    public final boolean equals(Object other) {
      if (other instanceof Highlight) {
        throw null;
      }
      return false;
    }

    @Override
    public final int hashCode() {
      throw null;
    }

    @Override
    @NonNull
    public final String toString() {
      return "Highlight(id=null, pageIndex=0, color=0, rect=null)";
    }
  }

  /** Class for holding page data of Pager. */
  public static final class PageStatus {
    /** Key value corresponding to page contents. */
    public final String key;
    /** Page number of Page/PageList. */
    public final int pageIndex;
    /** Index of error image. */
    public final int errorImageIndex;
    public final Size surfaceSize;
    public final Size size;
    /** Drawing area of page. */
    public final RectF drawingArea;
    /** Page display area (%). */
    public final RectF displayedArea;
    /** The bounding box of the clickable links. */
    public final List<RectF> linkBoundingBoxes;
    public final boolean isBlankPage;

    public PageStatus(@NonNull String key, int pageIndex, int errorImageIndex,
               @NonNull Size surfaceSize, @NonNull Size size, @NonNull RectF drawingArea,
               @NonNull ArrayList<RectF> linkBoundingBoxes,
               boolean isBlankPage) {
      this.key = key;
      this.pageIndex = pageIndex;
      this.errorImageIndex = errorImageIndex;
      this.surfaceSize = surfaceSize;
      this.size = size;
      this.drawingArea = drawingArea;

      // displayedArea is the visible part of the drawing area, in percent of the area's own size.
      // A 1500-wide area from -200 to 1300 on a 1000-wide surface gives left 200 and right 1500 -
      // 300 = 1200, so 13.3 % to 80 %.
      final float w = drawingArea.width();
      final float h = drawingArea.height();
      final float left = drawingArea.left < 0 ? -drawingArea.left : 0;
      final float top = drawingArea.top < 0 ? -drawingArea.top : 0;
      final float right = drawingArea.right > surfaceSize.width
                          ? w - (drawingArea.right - surfaceSize.width)
                          : w;
      final float bottom = drawingArea.bottom > surfaceSize.height
                           ? h - (drawingArea.bottom - surfaceSize.height)
                           : h;
      this.displayedArea = new RectF((left / w) * 100, (top / h) * 100,
                                     (right / w) * 100, (bottom / h) * 100);

      this.linkBoundingBoxes = linkBoundingBoxes;
      this.isBlankPage = isBlankPage;
    }

    @NonNull
    @Override
    public final String toString() {
      return new StringBuilder()
          .append("PageStatus(key=").append(key)
          .append(", pageIndex=").append(pageIndex)
          .append(", errorImageIndex=").append(errorImageIndex)
          .append(", surfaceSize=").append(surfaceSize)
          .append(", size=").append(size)
          .append(", drawingArea=").append(drawingArea)
          .append(", displayedArea=").append(displayedArea)
          .append(", linkBoundingBoxes=").append(linkBoundingBoxes)
          .append(", isBlankPage=").append(isBlankPage)
          .append(")")
          .toString();
    }

    public final float getZoomRatio() {
      // Drawn width per source pixel: a 1000-pixel page drawn 500 wide gives 0.5.
      return drawingArea.width() / size.width;
    }
  }

  public static final class PendingPage {
    public final String key;
    public final ScaleType scaleType;

    public PendingPage(@NonNull String key, @NonNull ScaleType scaleType) {
      this.key = key;
      this.scaleType = scaleType;
    }
  }

  public final class PendingPageMap {
    public HashMap<String, PendingPage> pages = new HashMap<>();

    /**
     * FIT_WIDTH and FIT_HEIGHT each set one of the two flags, and FIT_CENTER reports both as
     * false. Nothing happens without an access listener.
     */
    public final void notifyPageLoaded(@NonNull PendingPage page) {
      AccessScrollListener listener = BookView.this.accessScrollListener;
      if (listener == null) {
        return;
      }
      String key = page.key;
      ScaleType type = page.scaleType;
      boolean fitWidth = type == ScaleType.FIT_WIDTH;
      boolean fitHeight = type == ScaleType.FIT_HEIGHT;
      listener.onPageLoaded(key, fitWidth, fitHeight);
    }
  }

  /**
   * Posted by the renderer when the center sheet becomes ready or stops being ready; runs on the UI
   * thread, records the stage and tells the view's ViewerStageChangeListener.
   */
  public static final class ViewerStageChangeTask implements Runnable {
    public final ViewerStageNotifier notifier;
    public final boolean ready;

    public ViewerStageChangeTask(@NonNull ViewerStageNotifier notifier, boolean ready) {
      this.notifier = notifier;
      this.ready = ready;
    }

    @Override
    public final void run() {
      // Runs on the UI thread. The renderer already set lastStage before posting, and it is set
      // again here.
      notifier.lastStage = ready;
      ViewerStageChangeListener listener = notifier.getOuter().viewerStageChangeListener;
      if (listener != null) {
        listener.onViewerStageChanged(ready);
      }
    }
  }

  /** Last viewer stage reported to the UI thread. */
  public final class ViewerStageNotifier {
    /**
     * Null until the first report, so the first frame always posts a stage; after that, a stage is
     * posted only when it differs.
     */
    public Boolean lastStage;

    final BookView getOuter() {
      return BookView.this;
    }
  }

  /** Class for event manipulation related to Page. */
  public final class PageManipulationNotifier {
    /** Whether a finger is on the view. */
    public boolean touching;
    /** Last notified page status list. */
    public ArrayList<PageStatus> lastStatuses = null;
    /** Last notified zoom value. */
    public float lastZoomScale = 0.0F;

    /** Notifies the listener when zoom or page statuses changed. */
    public final void notifyIfChanged() {
      // A zoom change takes priority: a zoom from 1 to 2 reports onZoom even if the statuses
      // changed too. The baselines are stored after either report, or when nothing is reported.
      BookView view = BookView.this;
      SheetLayout pager = view.pager;
      PageManipulationCompleteListener listener = view.pageManipulationCompleteListener;
      if (pager != null && listener != null) {
        ArrayList<PageStatus> statuses = pager.getPageItems();
        float scale = pager.getZoom();
        if (scale != lastZoomScale) {
          listener.onZoom(statuses);
        } else if (!BookView.isSamePageStatuses(statuses, lastStatuses)) {
          listener.onPageScroll(statuses);
        }
        lastStatuses = statuses;
        lastZoomScale = scale;
      }
    }

    /** Resets the zoom to the view center when a zoomed blank page is shown. */
    public final void notifyIfSettled() {
      BookView view = BookView.this;
      SheetLayout pager = view.pager;
      if (pager != null) {
        PagePlacement page = pager.getSheetItem(view.getCurrentPageIndex());
        if (page instanceof StaticPage) {
          SheetLayout current = BookView.this.pager;
          // zoomAt is forced past the StaticPage check, but it still does nothing while an
          // animation runs.
          if (BookView.isPagerReady(current) && current.getZoom() != 1.0F) {
            Size size = BookView.this.viewSize;
            BookView.this.zoomAt(size.width / 2.0F, size.height / 2.0F, 1.0F, true);
          }
        }
      }
    }
  }

  /** Page drawing area notification manager. */
  public final class DrawingAreaNotifier {
    /** Last notified page status list. */
    public ArrayList<PageStatus> lastStatuses = null;

    /**
     * Unchanged statuses are skipped, so listeners are not called on every scroll step.
     */
    public final void notifyDrawingAreaChanged() {
      SheetLayout pager = BookView.this.pager;
      if (pager == null) {
        return;
      }
      ArrayList<PageStatus> statuses = pager.getPageItems();
      ArrayList<PageStatus> last = lastStatuses;
      // A null baseline, left by a reset, always leads to a report.
      if (last != null && BookView.isSamePageStatuses(statuses, last)) {
        return;
      }
      LinkRectOverlay overlay = BookView.this.linkRectOverlay;
      LinkHighlight selected = overlay.selectedLink;
      if (selected != null) {
        // Drop the link highlight once its page status is no longer shown.
        PageStatus prev = selected.pageStatus;
        boolean found = false;
        for (PageStatus status : statuses) {
          if (status.pageIndex == prev.pageIndex && status.drawingArea.equals(prev.drawingArea)) {
            found = true;
            break;
          }
        }
        if (!found) {
          overlay.selectedLink = null;
          BookView.this.requestRenderIfIdle();
        }
      }
      DrawingAreaChangedListener listener = BookView.this.drawingAreaChangedListener;
      if (listener != null) {
        listener.notifyDrawingAreaChanged(statuses);
      }
      lastStatuses = statuses;
    }
  }

  /** Swipe state used to decide the page when the finger is released. */
  public final class SwipeState {
    /**
     * The sheet index the current swipe started on, compared on release with the current sheet
     * index.
     */
    public int startPageIndex;
    /**
     * Fraction of the view length a swipe must exceed to change sheets; 0.5 means more than half.
     */
    public float threshold = 0.5F;
  }

  public final class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Zoom at the start of a paged-mode pinch; each step divides its zoom by this to scale
     * focusPoint.
     */
    public float startScale;
    /**
     * Center offset minus the gesture focus at the start of the pinch, in paged mode.
     */
    public final PointF focusPoint = new PointF();

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
      SheetLayout pager = BookView.this.pager;
      if (BookView.isPagerReady(pager) && pager.isCenterReady() && !BookView.this.animationController.isAnimating()) {
        float zoom = pager.getZoom();
        float newZoom = detector.getScaleFactor() * zoom;
        // Growing at the maximum or shrinking at 1 changes nothing. Otherwise the result is
        // clamped: 4.8 times 1.1 becomes 5 with a maximum of 5, and 1.2 times 0.5 becomes 1.
        if (!(newZoom > BookView.this.maxScale) || pager.getZoom() != BookView.this.maxScale) {
          float zoomSize = 1.0F;
          if (!(newZoom < 1.0F) || pager.getZoom() != 1.0F) {
            float max = BookView.this.maxScale;
            if (newZoom > max) {
              newZoom = max;
            }
            if (!(newZoom < 1.0F)) {
              zoomSize = newZoom;
            }
            synchronized (SheetLayout.lock) {
              if (BookView.this.isScrollMode()) {
                // Scroll mode anchors at the focus. x and y are the focus in content coordinates,
                // adjusted by the page found there, and the offset moves by x·(1 − r), where r is
                // new over old zoom; x = -300 with r = 2 moves it by 300.
                float x = pager.offsetX - detector.getFocusX();
                float y = pager.offsetY - detector.getFocusY();
                float p = pager.findPageAt(x, y);
                BookView view = BookView.this;
                if (view.verticalScroll) {
                  y += p;
                } else {
                  x = x - p + view.viewSize.width;
                }
                float scale = zoomSize / pager.getZoom();
                pager.setZoom(zoomSize);
                pager.scrollBy(x - x * scale, y - scale * y);
                pager.setSheetVisible(true);
              } else {
                // Paged mode places the center offset at the start offset, scaled by the zoom
                // change, plus the current focus. focusPoint (-200, -100), start zoom 1, new zoom
                // 2 and focus (400, 300) give (0, 100).
                float baseScale = zoomSize / startScale;
                float x = focusPoint.x * baseScale + detector.getFocusX();
                float y = focusPoint.y * baseScale + detector.getFocusY();
                pager.setZoom(zoomSize);
                pager.setScrollOffset(x, y, true);
                pager.sheetSlots[1].updatePageBounds(true);
              }
              // Sheets are refreshed inside the lock, so the renderer's saveState never runs
              // between the zoom change and the refresh.
              pager.refreshSheets();
            }
            BookView.this.requestRender();
            BookView.this.drawingAreaNotifier.notifyDrawingAreaChanged();
            BookView view = BookView.this;
            PinchGestureListener listener = view.pinchGestureListener;
            if (listener != null) {
              listener.onScaling(view, view.getZoomScale());
            }
          }
        }
      }
      return true;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
      SheetLayout pager = BookView.this.pager;
      // A pinch is refused for a StaticPage, during an animation, or before the center sheet is
      // ready. Returning false makes the detector ignore the rest of the gesture.
      if (BookView.isPagerReady(pager) && pager.isCenterReady()) {
        PagePlacement page = pager.getSheetItem(BookView.this.getCurrentPageIndex());
        if (!(page instanceof StaticPage) && !BookView.this.animationController.isAnimating()) {
          if (!BookView.this.isScrollMode()) {
            // If scrolling is less than 30 pixels then absorb scrolling and assume a scale event.
            float scrolled = pager.getScrollExtent();
            // A sheet dragged more than 30 pixels stays a swipe; a drag of 30 or less is absorbed
            // into the pinch.
            if (scrolled > 30.0F || scrolled < -30.0F) {
              return false;
            }
            // Cancel scrolling
            BookView.this.scrollBy(scrolled, scrolled);
            // Only paged mode records the start zoom and focus; scroll mode anchors each step
            // afresh.
            startScale = pager.getZoom();
            focusPoint.set(pager.getCenterOffsetX() - detector.getFocusX(), pager.getCenterOffsetY() - detector.getFocusY());
          }
          BookView view = BookView.this;
          PinchGestureListener listener = view.pinchGestureListener;
          if (listener != null) {
            listener.onScalingBegin(view, view.getZoomScale());
          }
          return true;
        }
      }
      return false;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {
      // Reports the settled zoom the same way a touch release does.
      PageManipulationNotifier notifier = BookView.this.pageManipulationNotifier;
      notifier.notifyIfSettled();
      notifier.notifyIfChanged();
      BookView view = BookView.this;
      PinchGestureListener listener = view.pinchGestureListener;
      if (listener != null) {
        listener.onScalingEnd(view, view.getZoomScale());
      }
    }
  }

  public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    /** 0: undecided, 1: free, 2: horizontal, 3: vertical. */
    public int gestureAxis;

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
      TapEventListener listener = BookView.this.tapEventListener;
      if (listener != null) {
        listener.onDoubleTap(event.getX(), event.getY());
      }
      return true;
    }

    @Override
    public final boolean onDown(MotionEvent event) {
      SheetLayout pager = BookView.this.pager;
      // At zoom 1 the axis is free from the start, so direction locking applies only to zoomed
      // pages, where the first scroll or fling decides the axis.
      gestureAxis = BookView.isPagerReady(pager) && pager.getZoom() != 1.0F ? 0 : 1;
      return super.onDown(event);
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      if (gestureAxis == 0) {
        gestureAxis = detectGestureAxis(velocityX, velocityY);
      }
      BookView view = BookView.this;
      // With locking on, the cross-axis velocity is dropped once a horizontal or vertical axis has
      // been decided.
      if (view.lockScrollDirection) {
        int axis = gestureAxis;
        if (axis == 2) {
          velocityY = 0.0F;
        } else if (axis == 3) {
          velocityX = 0.0F;
        }
      }
      SheetLayout pager = view.pager;
      if (BookView.isPagerReady(pager) && !BookView.this.animationController.isAnimating()) {
        if (BookView.this.isScrollMode()) {
          boolean start = false;
          boolean end = false;
          // In scroll mode, an outward fling at the start or end becomes a start or end report
          // instead of a fling. Flings off the reading axis always scroll.
          if (BookView.this.isAlongReadingAxis(velocityX, velocityY)) {
            if (view.verticalScroll) {
              start = velocityY > 0.0F && view.isAtStart();
              end = velocityY < 0.0F && view.isAtEnd();
            } else if (pager.rtl) {
              start = velocityX < 0.0F && view.isAtStart();
              end = velocityX > 0.0F && view.isAtEnd();
            } else {
              start = velocityX > 0.0F && view.isAtStart();
              end = velocityX < 0.0F && view.isAtEnd();
            }
          }
          if (!start) {
            if (!end) {
              BookView.this.fling(velocityX, velocityY);
              return true;
            }
            BookView.this.notifyEndReached(true);
            return true;
          }
        } else {
          // When pager.isAtEdge accepts the velocity, the zoomed sheet is flung instead of
          // changing sheets.
          if (pager.isAtEdge(velocityX, velocityY)) {
            BookView.this.fling(velocityX, velocityY);
            return true;
          }
          PageChangingGesture gesture = view.pageChangingGesture;
          if (!(gesture == PageChangingGesture.FLICK_AND_SWIPE || gesture == PageChangingGesture.FLICK)
              || !view.isAlongReadingAxis(velocityX, velocityY)) {
            return true;
          }
          // Flicks below a tenth of the maximum fling velocity are ignored; with a maximum of
          // 8000, the reading-axis speed must reach 800.
          if (!view.verticalScroll && Math.abs(velocityX) / view.maxFlingVelocity < 0.1
              || view.verticalScroll && Math.abs(velocityY) / view.maxFlingVelocity < 0.1) {
            return true;
          }
          float scrolled = pager.offsetX - pager.getSheetX(pager.getCurrentSheetIndex());
          float scrolledY = pager.offsetY - pager.getSheetY(pager.getCurrentSheetIndex());
          int pageIndex = pager.getCurrentSheetIndex();
          // An aligned sheet turns by velocity sign: a non-positive velocity advances when
          // vertical or left-to-right, and a positive one advances when right-to-left.
          if (scrolled == 0.0F && scrolledY == 0.0F) {
            if (view.verticalScroll ? !(velocityY > 0.0F) : pager.rtl ? velocityX > 0.0F : !(velocityX > 0.0F)) {
              pageIndex++;
            } else {
              pageIndex--;
            }
          } else if (scrolled > 0.0F && velocityX > 0.0F || scrolledY > 0.0F && velocityY > 0.0F) {
            // A displaced sheet turns only if the fling continues its displacement. A fling
            // against it leaves the index as it is, and scrollToPage slides the sheet back.
            if (!view.verticalScroll && pager.rtl) {
              pageIndex++;
            } else {
              pageIndex--;
            }
          } else if (scrolled < 0.0F && velocityX < 0.0F || scrolledY < 0.0F && velocityY < 0.0F) {
            if (view.verticalScroll || !pager.rtl) {
              pageIndex++;
            } else {
              pageIndex--;
            }
          }
          // Going past the last sheet reports the end; a negative index falls through to the start
          // report below.
          if (pageIndex >= pager.getSheetCount()) {
            view.notifyEndReached(true);
            return true;
          }
          if (pageIndex >= 0) {
            int duration = view.pageTransitionAnimation == PageTransitionAnimation.NONE ?
                0 : view.slideAnimationDuration;
            view.scrollToPage(pageIndex, duration);
            return true;
          }
        }
        // Reached by a negative sheet index in paged mode and by an outward fling at the start in
        // scroll mode.
        BookView.this.notifyStartReached(true);
      }
      return true;
    }

    @Override
    public final void onLongPress(MotionEvent event) {
      TapEventListener listener = BookView.this.tapEventListener;
      if (listener != null) {
        listener.onLongPress(event.getX(), event.getY());
      }
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      // Distances are the previous position minus the current one, so a finger moving left gives a
      // positive distanceX.
      if (gestureAxis == 0) {
        gestureAxis = detectGestureAxis(distanceX, distanceY);
      }
      BookView view = BookView.this;
      if (view.lockScrollDirection) {
        int axis = gestureAxis;
        if (axis == 2) {
          distanceY = 0.0F;
        } else if (axis == 3) {
          distanceX = 0.0F;
        }
      }
      SheetLayout pager = view.pager;
      if (BookView.isPagerReady(pager) && !BookView.this.animationController.isAnimating()) {
        if (BookView.this.isScrollMode()) {
          // Drag (pan) of the viewing image on the page.
          BookView.this.scrollBy(distanceX, distanceY);
        } else if (pager.isAtEdge(-distanceX, -distanceY)) {
          // Drag (pan) of a zoomed image.
          pager.setScrollOffset(pager.getCenterOffsetX() - distanceX, pager.getCenterOffsetY() - distanceY, true);
          pager.sheetSlots[1].updatePageBounds(false);
          BookView.this.requestRender();
        } else {
          PageChangingGesture gesture = view.pageChangingGesture;
          if ((gesture == PageChangingGesture.FLICK_AND_SWIPE || gesture == PageChangingGesture.SWIPE)
              && view.pageTransitionAnimation != PageTransitionAnimation.NONE) {
            // Swipe; the drag stops where the sheet returns to its own position.
            float scrolled = pager.getScrollExtent();
            boolean vertical = view.verticalScroll;
            float distance = vertical ? distanceY : distanceX;
            // The drag is cut where the extent would change sign. Extent 30 with distance 50 would
            // give -20, so 30 is used and the extent lands at 0.
            if (scrolled > 0.0F && scrolled - distance < 0.0F || scrolled < 0.0F && scrolled - distance > 0.0F) {
              if (vertical) {
                distanceY = scrolled;
              } else {
                distanceX = scrolled;
              }
            }
            view.scrollBy(distanceX, distanceY);
          }
        }
        // Reported after every kind of drag, including drags that moved nothing.
        BookView.this.drawingAreaNotifier.notifyDrawingAreaChanged();
      }
      return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event) {
      TapEventListener listener = BookView.this.tapEventListener;
      if (listener != null) {
        listener.onSingleTap(event.getX(), event.getY());
      }
      return true;
    }

    /**
     * One axis wins only by a factor over 2: (300, 100) gives horizontal (2), while (150, 100)
     * stays free (1).
     */
    public int detectGestureAxis(float x, float y) {
      float absX = Math.abs(x);
      float absY = Math.abs(y);
      if (absX > absY * 2.0F) {
        return 2;
      }
      if (absY > absX * 2.0F) {
        return 3;
      }
      return 1;
    }
  }

  public static final class LinkHighlight {
    public final PageStatus pageStatus; // Owning page status.
    public final RectF rect;            // On-screen rect.

    public LinkHighlight(@NonNull PageStatus pageStatus, @NonNull RectF rect) {
      this.pageStatus = pageStatus;
      this.rect = rect;
    }
  }

  /** Selected link and the color of its frame. */
  public final class LinkRectOverlay {
    /**
     * Set on the UI thread by touch handling and read by the renderer on the rendering thread.
     */
    public LinkHighlight selectedLink;
    /**
     * Alpha 128; a color of 0 turns the frame off in the renderer.
     */
    public int color = Color.argb(128, 255, 153, 0);
    /**
     * Screen density, read once at construction and used for the link frame's line width.
     */
    public final float density;

    public LinkRectOverlay(@NonNull Context context) {
      density = context.getResources().getDisplayMetrics().density;
    }
  }

  public final class ViewRenderer implements GLSurfaceView.Renderer {
    @Override
    public final void onDrawFrame(GL10 gl) {
      // Draws each sheet slot in turn, then the link frame, then reports readiness. With no ready
      // pager, it clears the view and draws only the full-view indicator.
      SheetLayout pager = BookView.this.pager;
      if (BookView.isPagerReady(pager)) {
        clearBackground(gl, BookView.this.backgroundColor);
        // All slots save their state inside one hold of SheetLayout.lock, the lock that zoom and
        // page jumps also take, so they are saved from the same layout.
        synchronized (SheetLayout.lock) {
          for (PageLayout sheet : pager.sheetSlots) {
            sheet.saveState();
          }
        }
        AtlasTexture loadIndicator = pager.bookView.getLoadIndicator();
        ShadowTexture shadow = pager.bookView.getShadow();
        Gutter gutter = pager.bookView.getGutter();
        PageDrawingStyle pageDrawingStyle = pager.bookView.getPageDrawingStyle();
        int bgColor = pager.bookView.getPageLayoutAreaBackgroundColor();
        boolean repeat = false;
        for (PageLayout sheet : pager.sheetSlots) {
          boolean hasActivePage = false;
          for (PageState page : sheet.pages) {
            if (!page.isIdle()) {
              hasActivePage = true;
              break;
            }
          }
          // A slot whose pages are all idle draws nothing.
          if (!hasActivePage) {
            continue;
          }
          // PER_PART and PER_LAYER draw the page area and the sheet before the readiness check, so
          // partial content shows while loading; ALL_AT_ONCE waits for readiness.
          if (pageDrawingStyle != PageDrawingStyle.ALL_AT_ONCE) {
            if (bgColor != 0) {
              Size size = sheet.getFirstPageImage();
              RectF bounds = sheet.getBounds();
              if (size != null && bounds != null) {
                float x = bounds.left;
                float y = bounds.top;
                float w = bounds.width();
                float h = bounds.height();
                gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
                GlColor.setColor(gl, bgColor);
                GlTextures.drawQuad(gl, size, x, y, w, h);
              }
            }
            sheet.draw(gl);
          }

          // Whether every page of the sheet can be drawn.
          boolean pagesReady = sheet.wasScaled;
          // PER_PART skips the per-page test, so for it only wasScaled decides.
          if (pagesReady && pageDrawingStyle != PageDrawingStyle.PER_PART) {
            for (PageState page : sheet.pages) {
              boolean ready;
              // A page is ready when it is idle, at loadState 2, or holding both a surface and a
              // texture. Otherwise it must be loading, with document state 6 and loaded set.
              if (!page.isIdle() && page.loadState != 2
                  && (page.document.surface == null || page.getTexture() == null)) {
                ready = page.isLoading() && page.document.state == 6 && page.document.loaded;
              } else {
                ready = true;
              }
              if (!ready) {
                pagesReady = false;
                break;
              }
            }
          }

          if (pagesReady) {
            if (pageDrawingStyle == PageDrawingStyle.ALL_AT_ONCE) {
              if (bgColor != 0) {
                Size size = sheet.getFirstPageImage();
                RectF bounds = sheet.getBounds();
                if (size != null && bounds != null) {
                  float x = bounds.left;
                  float y = bounds.top;
                  float w = bounds.width();
                  float h = bounds.height();
                  gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
                  GlColor.setColor(gl, bgColor);
                  GlTextures.drawQuad(gl, size, x, y, w, h);
                }
              }
              sheet.draw(gl);
            }

            // minX and minY come from the non-idle pages, taking the smaller value when both are
            // active; w is their summed scaled width and h the sheet's content height. Nothing is
            // drawn while w or h is 0 or the shadow texture is not uploaded.
            if (shadow != null) {
              // Shadow.
              gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
              Size size = sheet.getFirstPageImage();
              float minX;
              if (!sheet.pages[0].isIdle() && !sheet.pages[1].isIdle()) {
                minX = Math.min(sheet.pages[0].getDocWidth(), sheet.pages[1].getDocWidth());
              } else if (!sheet.pages[0].isIdle()) {
                minX = sheet.pages[0].getDocWidth();
              } else if (sheet.pages[1].isIdle()) {
                minX = 0.0F;
              } else {
                minX = sheet.pages[1].getDocWidth();
              }
              float minY;
              if (!sheet.pages[0].isIdle() && !sheet.pages[1].isIdle()) {
                minY = Math.min(sheet.pages[0].document.scratchB.y, sheet.pages[1].document.scratchB.y);
              } else if (!sheet.pages[0].isIdle()) {
                minY = sheet.pages[0].document.scratchB.y;
              } else if (sheet.pages[1].isIdle()) {
                minY = 0.0F;
              } else {
                minY = sheet.pages[1].document.scratchB.y;
              }
              float w;
              if (!sheet.laidOut) {
                w = 0.0F;
              } else {
                w = 0.0F;
                for (PageState page : sheet.pages) {
                  w += page.getScaledWidth(true);
                }
              }
              float h = sheet.getMaxContentHeight(true);
              if (size != null && !(w <= 0.0F) && !(h <= 0.0F)) {
                int shadowTx = shadow.textureIds[0];
                if (shadowTx != 0) {
                  // Corners.
                  GlTextures.drawTextureF(gl, shadowTx, shadow.getWidth(), size,
                                          shadow.innerRects[4], shadow.outerRects[4],
                                          minX - shadow.shadowWidth, minY - shadow.shadowWidth);
                  float right = minX + w;
                  GlTextures.drawTextureF(gl, shadow.textureIds[0], shadow.getWidth(), size,
                                          shadow.innerRects[5], shadow.outerRects[5],
                                          right, minY - shadow.shadowWidth);
                  float bottom = minY + h;
                  GlTextures.drawTextureF(gl, shadow.textureIds[0], shadow.getWidth(), size,
                                          shadow.innerRects[6], shadow.outerRects[6], right, bottom);
                  GlTextures.drawTextureF(gl, shadow.textureIds[0], shadow.getWidth(), size,
                                          shadow.innerRects[7], shadow.outerRects[7],
                                          minX - shadow.shadowWidth, bottom);

                  // Upper and lower sides.
                  for (float tileW = w; tileW > 1.0F; tileW -= shadow.innerRects[1].width()) {
                    // Edges are tiled from the left. w = 250 with tiles 100 wide draws at offsets
                    // 0 and 100, then a 50-wide cropped tile at 200; a remainder of 1 or less is
                    // left undrawn.
                    RectF topSrc = shadow.innerRects[1];
                    RectF bottomSrc = shadow.innerRects[3];
                    RectF topDst = shadow.outerRects[1];
                    RectF bottomDst = shadow.outerRects[3];
                    if (tileW < topSrc.width()) {
                      topSrc = new RectF(0.0F, 0.0F, tileW, shadow.innerRects[1].height());
                      RectF outer = shadow.outerRects[1];
                      topDst = new RectF(outer.left, outer.top, outer.left + tileW, outer.bottom);
                      RectF outer3 = shadow.outerRects[3];
                      bottomDst = new RectF(outer3.left, outer3.top, outer3.left + tileW, outer3.bottom);
                      bottomSrc = topSrc;
                    }
                    int tx = shadow.textureIds[0];
                    int alpha = shadow.getWidth();
                    float y = minY - shadow.shadowWidth;
                    float x = w - tileW + minX;
                    GlTextures.drawTextureF(gl, tx, alpha, size, topSrc, topDst, x, y);
                    GlTextures.drawTextureF(gl, shadow.textureIds[0], shadow.getWidth(), size,
                                            bottomSrc, bottomDst, x, bottom);
                  }

                  // Left and right sides.
                  for (float sideH = h; sideH > 1.0F; sideH -= shadow.innerRects[0].height()) {
                    // The same tiling runs downward for the left and right edges, cropping the
                    // height of the last tile.
                    RectF leftSrc = shadow.innerRects[0];
                    RectF rightSrc = shadow.innerRects[2];
                    RectF leftDst = shadow.outerRects[0];
                    RectF rightDst = shadow.outerRects[2];
                    if (sideH < leftSrc.height()) {
                      leftSrc = new RectF(0.0F, 0.0F, shadow.innerRects[0].width(), sideH);
                      RectF outer = shadow.outerRects[0];
                      leftDst = new RectF(outer.left, outer.top, outer.right, outer.top + sideH);
                      RectF outer2 = shadow.outerRects[2];
                      rightDst = new RectF(outer2.left, outer2.top, outer2.right, outer2.top + sideH);
                      rightSrc = leftSrc;
                    }
                    int tx = shadow.textureIds[0];
                    int alpha = shadow.getWidth();
                    float x = minX - shadow.shadowWidth;
                    float y = h - sideH + minY;
                    GlTextures.drawTextureF(gl, tx, alpha, size, leftSrc, leftDst, x, y);
                    GlTextures.drawTextureF(gl, shadow.textureIds[0], shadow.getWidth(), size,
                                            rightSrc, rightDst, right, y);
                  }
                }
              }
            }

            // Tiles of pages that are loading.
            for (int i = 0; i < 2; i++) {
              // Each of the two positions draws its base tile, then every grid layer, all at the
              // document origin and with its opacity. drawn records whether any tile reported
              // drawing.
              gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
              PageState page = sheet.pages[i];
              boolean drawn;
              if (page.isLoading()) {
                TileManager2 document = page.document;
                if (document.state == 6) {
                  boolean tileDrawn;
                  if (!document.loaded) {
                    tileDrawn = false;
                  } else {
                    Size surface = document.surface;
                    PointF origin = document.scratchB;
                    float x = origin.x;
                    float y = origin.y;
                    float opacity = document.opacity;
                    RequestKey baseTile = document.currentTile;
                    if (baseTile != null) {
                      tileDrawn = GlTextures.drawTile(gl, document.textureIds[0], baseTile.size, surface,
                                                      baseTile.src, baseTile.dst, x, y, opacity);
                    } else {
                      tileDrawn = false;
                    }
                    // Layers are drawn from the highest index down, so lower-index layers end up
                    // on top.
                    for (int layerIndex = document.grids.length - 1; layerIndex >= 0; layerIndex--) {
                      TileGrid layer = document.grids[layerIndex];
                      if (layer != null) {
                        int count = layer.textureIds.length;
                        for (int t = 0; t < count; t++) {
                          RequestKey tile = layer.tiles[t];
                          tileDrawn |= GlTextures.drawTile(gl, layer.textureIds[t], tile.size, surface,
                                                           tile.src, tile.dst, x, y, opacity);
                        }
                      }
                    }
                  }
                  drawn = tileDrawn;
                } else {
                  drawn = false;
                }
              } else {
                drawn = false;
              }
              if (drawn) {
                int pageIndex = sheet.getPageId(i);
                if (pageIndex != -1) {
                  for (Object highlight : pager.observers) {
                    if (pageIndex != 0 || sheet.getPageImage(pageIndex) != null) {
                      continue;
                    }
                    float scale = 0.0F;
                    float w = 0.0F;
                    float h = 0.0F;
                    if (sheet.scaled) {
                      for (PageState candidate : sheet.pages) {
                        if (candidate.matchesRequest(pageIndex)) {
                          scale = candidate.getScale(true) * candidate.zoom;
                          break;
                        }
                      }
                    }
                    if (sheet.laidOut) {
                      for (PageState candidate : sheet.pages) {
                        if (candidate.matchesRequest(pageIndex)) {
                          w = candidate.getScaledWidth(true);
                          h = candidate.getScaledHeight(true);
                          break;
                        }
                      }
                    }
                    if (scale != 0.0F && w != 0.0F && h != 0.0F) {
                      throw null;
                    }
                  }
                }
              }
            }

            // The gutter is drawn once per sheet, at the first page with a nonzero width smaller
            // than the whole sheet. Side 2 puts it at that page's width past its doc width, side 3
            // at its doc width, and other sides are skipped.
            if (gutter != null) {
              RectF r = sheet.getBounds();
              if (r != null) {
                float totalW = sheet.getTotalWidth(true);
                for (PageState page : sheet.pages) {
                  float w = page.getScaledWidth(true);
                  if (w != 0.0F && !(w >= totalW)) {
                    int side = page.pageIndex;
                    float center;
                    Size size;
                    if (side == 2) {
                      size = sheet.getFirstPageImage();
                      center = page.getDocWidth() + w;
                    } else {
                      if (side != 3) {
                        continue;
                      }
                      size = sheet.getFirstPageImage();
                      center = page.getDocWidth();
                    }
                    float top = r.top;
                    float zoom = sheet.getOsdScale(false);
                    if (size != null && !(totalW <= 0.0F)) {
                      float h = size.height * zoom;
                      float baseWidth = gutter.baseWidth;
                      float gutterScale = gutter.scale;
                      // Half-widths scale with zoom and are capped at half the sheet. Base 4,
                      // scale 1, zoom 1 and a 30-wide sheet give a dark band 8 wide and borders of
                      // 20, cut to 15 - 4 = 11.
                      float gutterBgWidth = baseWidth * 2.0F * gutterScale * zoom / 2.0F;
                      float gutterBdWidth = baseWidth * 10.0F * gutterScale * zoom / 2.0F;
                      float gutterBasic = totalW / 2.0F;
                      if (gutterBgWidth > gutterBasic) {
                        gutterBgWidth = gutterBasic;
                      }
                      if (gutterBgWidth + gutterBdWidth > gutterBasic) {
                        gutterBdWidth = gutterBasic - gutterBgWidth;
                      }
                      gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
                      GlColor.setColor(gl, Color.BLACK);
                      float left = center - gutterBgWidth;
                      GlTextures.drawQuad(gl, size, left, top, gutterBgWidth * 2.0F, h);
                      // Draw gutter's border
                      if (gutterBdWidth > 0.0F) {
                        // The color array gives the border its gradient. It is disabled right
                        // after, so later quads use a single color again.
                        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
                        gl.glColorPointer(4, GL10.GL_FLOAT, 0, Gutter.LEFT_COLORS);
                        GlTextures.drawQuad(gl, size, left - gutterBdWidth, top, gutterBdWidth, h);
                        gl.glColorPointer(4, GL10.GL_FLOAT, 0, Gutter.RIGHT_COLORS);
                        GlTextures.drawQuad(gl, size, center + gutterBgWidth, top, gutterBdWidth, h);
                        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
                      }
                    }
                    break;
                  }
                }
              }
            }
            // A ready sheet skips the load indicator below.
            continue;
          }

          // A sheet that is not ready still draws what it has in ALL_AT_ONCE, then the indicator
          // at the sheet origin over its first page image. A drawn indicator asks for another
          // frame, so it keeps animating.
          if (pageDrawingStyle == PageDrawingStyle.ALL_AT_ONCE) {
            sheet.draw(gl);
          }
          boolean indicatorDrawn;
          if (loadIndicator != null) {
            Size size = sheet.getFirstPageImage();
            if (size == null) {
              indicatorDrawn = false;
            } else {
              gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
              indicatorDrawn = loadIndicator.draw(gl, size, sheet.originX, sheet.originY, size.width, size.height);
            }
          } else {
            indicatorDrawn = false;
          }
          repeat |= indicatorDrawn;
        }
        if (loadIndicator != null) {
          // Advances once per frame and wraps at cells times cell size: 8 cells of size 2 cycle
          // from 0 to 15.
          loadIndicator.currentIndex = ++loadIndicator.currentIndex % (loadIndicator.cells.length * loadIndicator.cellSize);
        }
        if (repeat) {
          BookView.this.requestRenderIfIdle();
        }

        // Frame of the selected link, drawn over the pages.
        LinkRectOverlay overlay = BookView.this.linkRectOverlay;
        LinkHighlight selected = overlay.selectedLink;
        if (selected != null && BookView.this.viewSize != null) {
          int color = overlay.color;
          if (color != 0) {
            // The line is 2 density units times the zoom, and bar height is capped at half of
            // height plus line. Zoom 1, density 2 and a 100 by 40 rect at (10, 20) give bars 104
            // by 4 at (8, 18) and (8, 58), and sides 4 by 36 at (8, 22) and (108, 22).
            float lineWidth = BookView.this.getZoomScale() * (overlay.density * 2.0F);
            Size size = BookView.this.viewSize;
            RectF rect = selected.rect;
            float left = rect.left;
            float top = rect.top;
            float width = rect.width();
            float height = rect.height();
            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            GlColor.setColor(gl, color);
            float half = lineWidth / 2.0F;
            float lineHeight = (lineWidth + height) / 2.0F;
            if (!(lineWidth > lineHeight)) {
              lineHeight = lineWidth;
            }
            float outerWidth = lineWidth + width;
            float sideWidth = outerWidth / 2.0F;
            if (!(lineWidth > sideWidth)) {
              sideWidth = lineWidth;
            }
            float inset = lineHeight - half;
            float sideHeight = height - 2.0F * inset;
            float x = left - half;
            GlTextures.drawQuad(gl, size, x, top - half, outerWidth, lineHeight);
            GlTextures.drawQuad(gl, size, x, height + top - inset, outerWidth, lineHeight);
            float sideTop = top + inset;
            GlTextures.drawQuad(gl, size, x, sideTop, sideWidth, sideHeight);
            GlTextures.drawQuad(gl, size, left + width - (sideWidth - half), sideTop, sideWidth, sideHeight);
          }
        }
      } else {
        BookView view = BookView.this;
        int color;
        // With no ready pager, the page-area color replaces the background only in the two partial
        // drawing styles.
        if (view.pageDrawingStyle == PageDrawingStyle.ALL_AT_ONCE || (color = view.pageLayoutAreaBackgroundColor) == 0) {
          color = view.backgroundColor;
        }
        clearBackground(gl, color);
        AtlasTexture indicator = BookView.this.loadIndicator;
        if (indicator != null) {
          gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
          Size size = BookView.this.viewSize;
          // The indicator covers the whole view and asks for the next frame itself, so it animates
          // until a pager is ready.
          indicator.draw(gl, size, 0.0F, 0.0F, size.width, size.height);
          indicator.currentIndex = ++indicator.currentIndex % (indicator.cells.length * indicator.cellSize);
          BookView.this.requestRenderIfIdle();
        }
      }

      // Report whether the center sheet has finished loading.
      ViewerStageNotifier notifier = BookView.this.viewerStageNotifier;
      SheetLayout current = BookView.this.pager;
      boolean ready;
      if (current != null) {
        // Readiness covers the center slot only. That slot must be laid out and scaled, with every
        // page idle, at loadState 2, or with a decremented document state of 2, 4 or 5.
        PageLayout sheet = current.sheetSlots[1];
        boolean allLoaded = false;
        if (current.isReady() && sheet.scaled) {
          allLoaded = true;
          for (PageState page : sheet.pages) {
            int ordinal;
            boolean done = page.isIdle() || page.loadState == 2
                || (ordinal = ArrayUtils.decrement(page.document.state)) == 2 || ordinal == 4 || ordinal == 5;
            if (!done) {
              allLoaded = false;
              break;
            }
          }
        }
        ready = allLoaded;
      } else {
        ready = false;
      }
      // Posts only when the result differs from lastStage, and a null lastStage always posts.
      // Storing the stage here before posting stops the next frames from posting the same stage
      // again.
      if ((!ready || notifier.lastStage != Boolean.TRUE) && (ready || notifier.lastStage != Boolean.FALSE)) {
        notifier.lastStage = ready;
        BookView.this.mainHandler.post(new ViewerStageChangeTask(notifier, ready));
      }
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
      // Runs on the rendering thread: the page size is set here, but the relayout is posted to the
      // UI thread.
      BookView.this.viewSize = new Size(width, height);
      gl.glViewport(0, 0, width, height);
      BookView view = BookView.this;
      final SheetLayout pager = view.pager;
      if (pager == null) {
        view.requestRender();
        return;
      }
      pager.setPageSize(width, height);
      BookView.this.mainHandler.post(new Runnable() {
        @Override
        public final void run() {
          SheetLayout current = BookView.this.pager;
          // Skipped when resetPager swapped the pager before the post ran, so new content is not
          // refreshed on behalf of the old one.
          if (current == pager) {
            current.refreshPage(true);
          }
        }
      });
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
      BookView.this.gl = gl;

      // Build VBO.
      GL11 gl11 = (GL11) gl;
      // Each vertex packs 3 position floats and 2 texture floats, a 20-byte stride with texture
      // coordinates at byte 12. The buffer size is the float count times 4 bytes.
      Buffer vbo = GlTextures.toFloatBuffer(GlTextures.QUAD_VERTICES);
      gl11.glEnable(GL11.GL_TEXTURE_2D);
      gl11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
      gl11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
      int[] buffers = new int[1];
      gl11.glGenBuffers(1, buffers, 0);
      gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, buffers[0]);
      gl11.glBufferData(GL11.GL_ARRAY_BUFFER, vbo.capacity() * 4, vbo, GL11.GL_STATIC_DRAW);
      gl11.glVertexPointer(3, GL11.GL_FLOAT, 5 * 4, 0);
      gl11.glTexCoordPointer(2, GL11.GL_FLOAT, 5 * 4, 3 * 4);
      // Unbinding leaves the pointers set above tied to the buffer object, so later quad draws
      // still use it.
      gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

      // Enable transparency.
      gl.glEnable(GL11.GL_BLEND);
      // Alpha in colors and textures, such as the link frame's alpha of 128, blends with what is
      // already drawn.
      gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

      // Run the callbacks that waited for a GL context.
      for (GlCallback callback : BookView.this.glRunnables) {
        // gl is set by now, so each re-queued callback runs on this thread once this method
        // returns. Clearing the list afterwards drops only the originals.
        BookView.this.glHandler.execute(callback);
      }
      BookView.this.glRunnables.clear();

      // Upload textures.
      BookView view = BookView.this;
      // Textures that already hold ids are skipped; the rest, including those set before the
      // surface existed, upload now.
      view.uploadTextures(gl, view.loadIndicator, view.shadow);
      view.uploadTextures(gl, view.errorImages);
    }

    public void clearBackground(GL10 gl, @ColorInt int color) {
      // Alpha is forced to 1, so the cleared frame is opaque.
      gl.glClearColor(Color.red(color) / 255.0F, Color.green(color) / 255.0F, Color.blue(color) / 255.0F, 1.0F);
      gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    }
  }
}
