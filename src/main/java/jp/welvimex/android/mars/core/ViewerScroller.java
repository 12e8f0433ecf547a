/*
 * Turns touch gestures and timed animations into page-curl geometry in normalized view
 * coordinates, where x runs from -1 at the left edge to 1 at the right and y from 1 at the top to
 * -1 at the bottom. A drag reaches ScrollGestureListener.onScroll, which on its first event asks
 * tryConsumeEdge to start a curl and then feeds each point to computeTrajectory. A fling or
 * programmatic turn goes through startAnimation, after which updateAnimation interpolates between
 * animStart and animEnd and also calls computeTrajectory. computeTrajectory rebuilds the mesh and
 * shadow lists of flingTracker and asks the viewer to render. reset ends a finished or rejected
 * turn on the outer view and clears the gesture and animation state that both paths share.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import names.DirectionNames;
import app.epub.toc.ArrayUtils;
import java.util.ArrayList;

public final class ViewerScroller
{
    /**
     * Nearly opaque white (alpha 0xE6 of 0xFF), used as the back color of flingTracker while mode
     * is 1; other modes use a fully transparent back.
     */
    public static final int overlayColor = Color.argb(0xE6, 0xFF, 0xFF, 0xFF);

    /**
     * Final and only ever assigned the MarsView.PageScrollListener passed to the constructor, so
     * the casts to that type throughout this class hold.
     */
    public final ScrollCallback listener;
    public final ScrollGestureListener gestureListener;

    public final PageCurl scrollTracker = new PageCurl(1);
    /**
     * Edge curls: horizontalEdge gets curlMode 1 and verticalEdge curlMode 2, both set once in the
     * constructor.
     */
    public final PageCurl horizontalEdge = new PageCurl(1);
    public final PageCurl verticalEdge = new PageCurl(1);
    /**
     * The curl whose geometry every turn here computes: getFitMode, computeTrajectory, setMode and
     * reset all work on it. Its curlMode is 3 in mode 1, and 1 or 2 in mode 2 as chosen by
     * tryConsumeEdge.
     */
    public final PageCurl flingTracker = new PageCurl(12);
    /**
     * Last point handed to computeTrajectory, in normalized coordinates; getEdgeOffset and
     * startAnimation read it as the current fold position.
     */
    public final PointF position = new PointF();
    /**
     * Last direction vector handed to computeTrajectory; startAnimation reuses it as animStep
     * while a drag is in progress.
     */
    public final PointF touchPoint = new PointF();
    /**
     * animStart and animEnd are the endpoints updateAnimation interpolates between; animPoint is
     * the reused per-frame result and animStep the constant direction passed with it.
     */
    public final PointF animStart = new PointF();
    public final PointF animEnd = new PointF();
    public final PointF animPoint = new PointF();
    public final PointF animStep = new PointF();

    public final ViewerCore viewer;

    /**
     * Current scroller mode.
     */
    public int mode;

    /**
     * Direction of the running page turn, 0 when there is none.
     */
    public int direction;

    /**
     * Pixel size of the view. toX and toY divide by these, so they must be set before any
     * conversion; a zero gives infinite or NaN results.
     */
    public int viewWidth;
    public int viewHeight;

    /**
     * Fit mode used while {@link #mode} is 1.
     */
    public int defaultMode = 2;

    /**
     * Animation start in wall-clock milliseconds and its scaled length; isAnimating treats either
     * being 0 as no animation.
     */
    public long startTime;
    public int duration;
    public float overlayAlpha;

    /**
     * Because mode starts at 0, the final setMode(1) always passes its equality check, configuring
     * flingTracker for mode 1 and calling reset, which at this point only clears state since no
     * turn is running.
     */
    public ViewerScroller(@NonNull Context context, @NonNull ViewerCore core, @NonNull MarsView.PageScrollListener listener)
    {
        viewer = core;
        this.listener = listener;
        gestureListener = new ScrollGestureListener(context.getApplicationContext());
        horizontalEdge.curlMode = 1;
        horizontalEdge.reset();
        verticalEdge.curlMode = 2;
        verticalEdge.reset();
        setMode(1);
    }

    /**
     * Draws the two pages with the given curl only while a turn is running, either animated
     * (direction) or dragged (scrollDirection).
     */
    public final void startTrack(@NonNull PageCurl scroller, @NonNull ScaleController current, @Nullable ScaleController next)
    {
        if (direction != 0 || gestureListener.scrollDirection != 0) {
            scroller.drawPage(current, next);
        }
    }

    /**
     * Returns how far the fold has travelled from its starting edge, taking the drag direction
     * first and the animation direction otherwise, and 0 when neither is set. In mode 1 x spans
     * the full width -1..1 and is halved, so position.x = 0 yields 0.5 in both cases; in other
     * modes the same x yields 1. Any ArrayUtils.decrement value other than 2 or 3 throws.
     */
    public final float getEdgeOffset()
    {
        int scrollDirection = gestureListener.scrollDirection;
        if (scrollDirection == 0) {
            scrollDirection = direction;
        }
        if (scrollDirection == 0) {
            return 0f;
        }

        switch (ArrayUtils.decrement(scrollDirection)) {
            case 2: {
                if (mode == 1) {
                    return (position.x + 1) / 2;
                } else {
                    return position.x + 1;
                }
            }
            case 3: {
                if (mode == 1) {
                    return -((position.x - 1) / 2);
                } else {
                    return -(position.x - 1);
                }
            }
            default: {
                throw new IllegalStateException("direction=" + DirectionNames.nameOf(scrollDirection));
            }
        }
    }

    /**
     * Mode 1 always returns defaultMode; otherwise ArrayUtils.decrement of flingTracker.curlMode
     * selects fit mode 1 for 0 and 2 for 1, and any other value throws.
     */
    @NonNull
    public final int getFitMode()
    {
        int fitMode = 1;
        if (mode == 1) {
            fitMode = defaultMode;
        } else {
            switch (ArrayUtils.decrement(flingTracker.curlMode)) {
                case 0: {
                    break;
                }
                case 1: {
                    fitMode = 2;
                    break;
                }
                default: {
                    throw new IllegalStateException();
                }
            }
        }

        return fitMode;
    }

    /**
     * Checks whether a page turn can start in the given direction and prepares the curl for it.
     * @param direction Page changing direction
     * @param source Origin of the request
     * @return {@code true} if the page turn can start, otherwise {@code false}
     */
    public final boolean tryConsumeEdge(@NonNull int direction, @NonNull int source)
    {
        // Only a listener that can scroll for this source gets further. For source 3 (the value
        // onFling uses) in single-page curl layout, the viewer state is refreshed and a first- or
        // last-page notice is shown when the turn would run past the start or end in the current
        // reading direction; the notices do not by themselves block the turn.
        final MarsView.PageScrollListener callback = (MarsView.PageScrollListener) listener;
        final boolean consumed;
        if (callback.canScroll(source)) {
            final boolean next = direction == 3;
            final boolean prev = direction == 4;

            if (callback.outer.pageLayout.isCurlSinglePage() && source == 3) {
                final ViewerCore core = callback.outer.viewerCore;
                core.refreshState();
                if (!core.hasPrevious &&
                    (next && !callback.outer.viewerCore.isRightToLeft() ||
                    prev && callback.outer.viewerCore.isRightToLeft())) {
                    callback.outer.showFirstPageNotice(true);
                } else {
                    final ViewerCore core2 = callback.outer.viewerCore;
                    core2.refreshState();
                    if (!core2.hasNext &&
                        (next && callback.outer.viewerCore.isRightToLeft() ||
                        prev && !callback.outer.viewerCore.isRightToLeft())) {
                        callback.outer.showLastPageNotice(true);
                    }
                }
            }

            // The turn is consumed only in single-page curl layout, only for direction 3 or 4, and
            // only when the layout has a page on that side; then the curl is started.
            consumed = callback.outer.pageLayout.isCurlSinglePage() && (prev || next) &&
                (!next || callback.outer.pageLayout.hasNextPage()) &&
                (!prev || callback.outer.pageLayout.hasPreviousPage());
            if (consumed) {
                callback.outer.pageLayout.startCurl();
            }
        } else {
            consumed = false;
        }

        // In mode 2 the curl is re-aimed for this turn: direction 3 gives curlMode 1 and direction
        // 4 gives 2, which getFitMode maps onward.
        if (consumed) {
            if (mode == 2) {
                flingTracker.curlMode = direction == 3 ? 1 : 2;
                flingTracker.reset();
            }
            return true;
        }

        return false;
    }

    /**
     * Ends any turn and clears all turn state. The outer view is only touched when a turn was
     * running: gutter mode reverts, the curl is finished and cleared, pages are relaid out and the
     * pending callback runs.
     */
    public final void reset()
    {
        if (direction != 0 || gestureListener.scrollDirection != 0) {
            final MarsView.PageScrollListener callback = (MarsView.PageScrollListener) listener;
            final MarsView view = callback.outer;
            view.gutterController.setMode(view.pageLayout.isCurlSinglePage() ? 2 : 1);
            final PageLayoutController scaleController = callback.outer.pageLayout;
            scaleController.finishCurl();
            scaleController.clearCurl();
            callback.outer.pageLayout.relayoutPages();
            final MarsView outer = callback.outer;
            // The pending callback is cleared before it runs, so it runs at most once even if it
            // triggers another reset.
            final Runnable pending = outer.pendingCallback;
            outer.pendingCallback = null;
            if (pending != null) {
                pending.run();
            }
            // Page status is reported only after the finger is up and both layout scrollers and
            // the page view have come to rest.
            if (!outer.pageStatusNotifier.touching) {
                final MarsView taskView = outer;
                if (taskView.pageLayout.scroller.horizontal.finished
                    && taskView.pageLayout.scroller.vertical.finished
                    && !taskView.pageViewController.isAnimating()) {
                    outer.pageStatusNotifier.notifyIfChanged();
                }
            }
        }
        // Clearing startTime and duration makes isAnimating false; clearing the gesture fields
        // makes the next onScroll pick a direction again.
        direction = 0;
        startTime = 0;
        duration = 0;
        position.set(0, 0);
        touchPoint.set(0, 0);
        flingTracker.reset();
        gestureListener.scrollDirection = 0;
        gestureListener.horizontalLock = null;
        gestureListener.touchActive = false;
    }

    /**
     * Switching modes reconfigures flingTracker (mode 1: curlMode 3 with the overlay back color;
     * other modes: transparent back) and then resets, abandoning any running turn. Setting the
     * current mode again does nothing.
     */
    public final void setMode(@NonNull int mode)
    {
        if (mode == this.mode) {
            return;
        }

        this.mode = mode;

        if (mode == 1) {
            flingTracker.curlMode = 3;
            flingTracker.reset();
            flingTracker.backColor = overlayColor;
        } else {
            flingTracker.backColor = 0x00000000;
        }

        reset();
    }

    /**
     * Maps pixel x to -1..1: 0 gives -1, viewWidth / 2 gives 0, viewWidth gives 1.
     */
    public final float toX(float x)
    {
        return -1f + (x * 2f / (float) viewWidth);
    }

    /**
     * Maps pixel y to 1..-1 with y growing upward: 0 gives 1, viewHeight gives -1.
     */
    public final float toY(float y)
    {
        return 1f - (y * 2f / (float) viewHeight);
    }

    /**
     * Start page turn animation.
     *
     * @param direction Page changing direction
     * @param duration Animation duration
     * @param turnPage Move to the adjacent page before animating
     * @param source Origin of the request
     */
    public final boolean startAnimation(@NonNull int direction, @IntRange(from = 1) int duration,
                                   boolean turnPage, @NonNull int source)
    {
        // Durations below 1 ms are rejected. The given duration is the time for a full travel and
        // is scaled below by the distance the fold really has to cover.
        if (duration < 1) {
            throw new IllegalArgumentException("duration=" + duration);
        }

        // A running animation, or a source that may not scroll, refuses the request.
        if (isAnimating() || !((MarsView.PageScrollListener) listener).canScroll(source)) {
            return false;
        }

        // During an active drag onScroll has already started the curl, so edge consumption is only
        // needed for untouched requests.
        if (!(gestureListener.touchActive && gestureListener.scrollDirection != 0) && !tryConsumeEdge(direction, source)) {
            return false;
        }

        this.direction = direction;
        startTime = System.currentTimeMillis();

        // When the page is turned first and no matching drag exists, the fold starts at the edge
        // it comes from, one sixth down the view: x = -1 for direction 3, 1 otherwise, and y =
        // toY(viewHeight / 6) ≈ 0.667. Otherwise it continues from the current fold position.
        if (turnPage && direction != gestureListener.scrollDirection) {
            animStart.set(toX(direction == 3 ? 0f : viewWidth), toY(viewHeight / 6f));
        } else {
            animStart.set(position.x, position.y);
        }

        // In mode 2 the fold ends at 1 or 0 for fit mode 2 and at -1 or 0 otherwise, keeping
        // animEnd.y from the previous animation. In mode 1 it ends at the right edge for direction
        // 3 and the left edge otherwise, at the start height.
        if (mode == 2) {
            final float x;

            if (getFitMode() == 2) {
                x = (direction != 4 ? 1 : 0);
            } else {
                x = (direction == 4 ? -1 : 0);
            }

            animEnd.set(x, animEnd.y);
        } else {
            animEnd.set(toX(direction == 3 ? viewWidth : 0f), animStart.y);
        }

        // A drag keeps its own direction vector; an untouched turn uses the small upward vector
        // (0, 0.03).
        if (gestureListener.touchActive && gestureListener.scrollDirection != 0) {
            animStep.set(touchPoint.x, touchPoint.y);
        } else {
            animStep.set(0, 0.03f);
        }

        final int actualDirection;

        // The target x used for timing depends on where the fold actually travels, which can
        // differ from the requested direction.
        if (animStart.x > animEnd.x) {
            actualDirection = 3;
        } else {
            actualDirection = 4;
        }

        final int maxDistance;

        if (mode != 1) {
            if (getFitMode() == 2) {
                if (actualDirection == 4) {
                    maxDistance = 1;
                } else {
                    maxDistance = 0;
                }
            } else if (actualDirection != 4) {
                maxDistance = -1;
            } else {
                maxDistance = 0;
            }
        } else if (actualDirection != 4) {
            maxDistance = -1;
        } else {
            maxDistance = 1;
        }

        // The duration scales with the remaining distance, halved in mode 1 where x spans 2 units.
        // Example: mode 1 from animStart.x = -1 towards maxDistance 1 gives distance 2, halved to
        // 1, so a 250 ms request stays 250 ms; starting at 0 gives 125 ms. A result that truncates
        // to 0 makes isAnimating false, so the updateAnimation call below resets at once.
        final double distance = maxDistance - animStart.x;
        this.duration = (int) (Math.abs(mode == 1 ? distance / 2d : distance) * duration);

        // Direction 3 moves the viewer to its left page and 4 to its right page before animating.
        // If there is no such page the turn is abandoned with reset, and any other direction
        // throws.
        if (turnPage) {
            final MarsView.PageScrollListener callback = (MarsView.PageScrollListener) listener;
            final boolean moved;

            switch (direction - 1) {
                case 2: {
                    final ViewerCore core = callback.outer.viewerCore;
                    core.refreshState();
                    if (!core.hasLeftPage) {
                        moved = false;
                    } else {
                        callback.outer.viewerCore.moveToLeftPage();
                        moved = true;
                    }
                    break;
                }
                case 3: {
                    final ViewerCore core = callback.outer.viewerCore;
                    core.refreshState();
                    if (!core.hasRightPage) {
                        moved = false;
                    } else {
                        callback.outer.viewerCore.moveToRightPage();
                        moved = true;
                    }
                    break;
                }
                default: {
                    throw new IllegalArgumentException("direction=" + DirectionNames.nameOf(direction));
                }
            }

            if (!moved) {
                reset();
                return false;
            }

            // Gutter mode during the animated turn: 4 for direction 3, 3 otherwise.
            callback.outer.gutterController.setMode(direction == 3 ? 4 : 3);
        }

        // The first frame is drawn immediately and the gesture state is cleared, so later touch
        // events start fresh instead of steering the animation; the invalidate schedules the next
        // frame.
        updateAnimation();
        gestureListener.scrollDirection = 0;
        gestureListener.horizontalLock = null;
        gestureListener.touchActive = false;
        ((MarsView.PageScrollListener) listener).outer.postInvalidateOnAnimation();

        return true;
    }

    /**
     * Rebuilds the curl mesh for a fold at position moving along delta, both in normalized
     * coordinates. x values are scaled by the curl's width/height ratio, the fold point is clamped
     * into the curl bounds, and the fold direction is forced negative for fit mode 2 and positive
     * otherwise, never zero. The page is then cut into strips along the fold, the strips are
     * wrapped around a cylinder of radius curlWidth, and shadow vertices are collected.
     */
    public final void computeTrajectory(@NonNull PointF position, @NonNull PointF delta)
    {
        this.position.set(position.x, position.y);
        touchPoint.set(delta.x, delta.y);
        final PageCurl curl = flingTracker;
        final int fitCurl = getFitMode();
        final float factor = (float) curl.width / curl.height;
        float x = position.x * factor;
        float y = position.y;
        float dx = delta.x * factor;
        float dy = delta.y;
        final RectF rect = curl.bounds;
        if (x < rect.left) {
            x = rect.left;
        } else if (x > rect.right) {
            x = rect.right;
        }
        // y grows upward, so top is the upper bound; the tiny margin keeps y strictly above
        // bottom.
        if (y > rect.top) {
            y = rect.top;
        } else if (y < rect.bottom + 0.000001f) {
            y = rect.bottom + 0.000001f;
        }

        // The curl radius is flingMax (4/30 ≈ 0.133) unless the fold nears the edge.
        final double flingMin = 1f / 40f;
        final double flingMax = 4d / 30d;
        double curlWidth = flingMax;

        if (fitCurl == 2) {
            final float minX = rect.left;
            final float centerX = rect.centerX();

            // Left of centre the radius scales with the distance from the left edge: with left 0
            // and centre 0.5, x = 0.25 gives half of 4/30 ≈ 0.067. Below 1/40 it is held at 1/40
            // unless curlMode is 3, which lets it shrink to 0.
            if (x < centerX) {
                final double multiplier = (minX - x) / (minX - centerX);
                final double newWidth = multiplier * flingMax;
                if (curl.curlMode != 3 && newWidth < flingMin) {
                    curlWidth = flingMin;
                } else {
                    curlWidth = newWidth;
                }
            }

            if (dx > -0.000001f) {
                dx = -0.000001f;
            }

            // newY is the height where the fold line through (x, y) crosses the left edge. In the
            // two tested cases the direction is replaced by one perpendicular to the line from (x,
            // y) to the top-left or bottom-left corner, so the fold then runs through that corner.
            if (dy != 0) {
                final float edgeX = rect.left;
                final float width = x - edgeX;
                final float newY = width * dx / dy + y;

                if (dy < 0 && newY < rect.top) {
                    dx = y - rect.top;
                    dy = edgeX - x;
                } else if (dy > 0 && newY > rect.bottom) {
                    dy = width;
                    dx = rect.bottom - y;
                }
            }
        } else {
            final float maxX = rect.right;
            final float centerX = rect.centerX();

            // Mirror of the other fit mode: the radius shrinks towards the right edge, the
            // direction is kept positive, and the fold may be pinned to a right-hand corner.
            if (x > centerX) {
                final double multiplier = (maxX - x) / (maxX - centerX);
                final double newWidth = multiplier * flingMax;
                if (curl.curlMode != 3 && newWidth < flingMin) {
                    curlWidth = flingMin;
                } else {
                    curlWidth = newWidth;
                }
            }

            if (dx < 0.000001f) {
                dx = 0.000001f;
            }

            if (dy != 0f) {
                final float edgeX = rect.right;
                final float width = x - edgeX;
                final float newY = width * dx / dy + y;

                if (dy < 0 && newY < rect.top) {
                    dy = width;
                    dx = rect.top - y;
                } else if (dy > 0 && newY > rect.bottom) {
                    dx = y - rect.bottom;
                    dy = edgeX - x;
                }
            }
        }

        // A zero-length direction resets the curl instead of building geometry. Without a curl
        // buffer nothing is built, but the viewer is still notified.
        final double length = Math.hypot(dx, dy);
        if (length != 0) {
            if (curl.curlBuffer != null) {
                PageCurl.ShadowMesh shadowMesh = curl.shadowMesh;

                shadowMesh.frontList.clear();
                shadowMesh.backList.clear();

                //theta - rotation angle of curl
                double theta = Math.acos(dx / Math.hypot(dx, dy));

                // acos only covers 0..pi, so the sign of dy selects the other half-plane.
                if (dy > 0) {
                    theta = -theta;
                }

                //fix rotation angle to [0.000001, pi - 0.000001]
                {
                    if (Math.abs(theta) < 1e-6f) {
                        theta = 1e-6f;
                    } else if (Math.abs(theta) > Math.PI - 1e-6f) {
                        theta = Math.PI - 1e-6f;
                    }
                }

                curl.vertexIndex = 0;
                curl.polygonB.clear();

                //polygonB is rotated and translated copy of vertices[4] (shift by -Xoff,-Yoff and rotate by -theta), sorted by descending posX
                for (int i = 0; i < 4; i++) {
                    PageCurl.Vertex v = new PageCurl.Vertex(curl.vertices[i]);
                    v.posX -= x;
                    v.posY -= y;
                    v.rotate(-theta);

                    int j;
                    for (j = 0; j < curl.polygonB.size(); j++) {
                        PageCurl.Vertex v2 = (PageCurl.Vertex) curl.polygonB.get(j);
                        // Ties on posX put the higher posY first, so the order is fixed even when
                        // vertices share an x.
                        if (v.posX > v2.posX || v.posX == v2.posX && v.posY > v2.posY) {
                            break;
                        }
                    }
                    curl.polygonB.add(j, v);
                }

                //find polygonB edges intersecting the cutting line
                int[][] cuttingEdges = {{0, 1}, {0, 2}, {1, 3}, {2, 3}};

                //determine primary direction for top and bottom edges
                {
                    PageCurl.Vertex p0 = (PageCurl.Vertex) curl.polygonB.get(0);
                    PageCurl.Vertex p2 = (PageCurl.Vertex) curl.polygonB.get(2);
                    PageCurl.Vertex p3 = (PageCurl.Vertex) curl.polygonB.get(3);
                    double d2 = Math.hypot(p0.posX - p2.posX, p0.posY - p2.posY);
                    double d3 = Math.hypot(p0.posX - p3.posX, p0.posY - p3.posY);
                    // When vertex 2 is farther from vertex 0 than vertex 3 is, the second and
                    // third cutting edges are paired with vertices 3 and 2 instead.
                    if (d2 > d3) {
                        cuttingEdges[1][1] = 3;
                        cuttingEdges[2][1] = 2;
                    }
                }

                curl.drawCount = 0;

                // flatWidth is half the circumference of a cylinder of radius curlWidth: the
                // length of page that wraps from the flat part until it lies on the back.
                final double flatWidth = curlWidth * Math.PI;

                // Cut positions along the rotated x axis are 0 where the fold starts, then
                // maxSplits - 1 equal steps down to -flatWidth, then a value past the last vertex
                // so the final strip holds the rest of the page. With maxSplits 3 and curlWidth
                // 0.1 this gives 0, -0.157, -0.314, then polygonB[3].posX - 1.
                curl.polygonD.clear();
                if (curl.maxSplits > 0) {
                    curl.polygonD.add(0.0);
                }

                for (int i = 1; i < curl.maxSplits; i++) {
                    curl.polygonD.add(-flatWidth * i / (curl.maxSplits - 1));
                }

                curl.polygonD.add(((PageCurl.Vertex) curl.polygonB.get(3)).posX - 1);

                // Starting one unit past the rightmost vertex makes the first strip cover
                // everything right of the fold.
                double prevPolyOff = ((PageCurl.Vertex) curl.polygonB.get(0)).posX + 1;

                // Each pass collects the outline of the strip between prevPolyOff and newPolyOff
                // in polygonA, transforms it, appends it to the curl and clears polygonA for the
                // next strip.
                for (int ii = 0; ii < curl.polygonD.size(); ii++) {
                    final double newPolyOff = (Double) curl.polygonD.get(ii);

                    //cutting
                    for (PageCurl.Vertex v : (ArrayList<PageCurl.Vertex>) curl.polygonB) {
                        // Page corners inside the strip are added together with the points
                        // clipPolygon leaves in polygonC at their x, in an order that depends on
                        // posY.
                        if (!(v.posX < newPolyOff) && !(v.posX > prevPolyOff)) {
                            curl.clipPolygon(cuttingEdges, v.posX);
                            if (curl.polygonC.size() == 1 && ((PageCurl.Vertex) curl.polygonC.get(0)).posY > v.posY) {
                                curl.polygonA.addAll(curl.polygonC);
                                curl.polygonA.add(new PageCurl.Vertex(v));
                                continue;
                            }
                            if (curl.polygonC.size() <= 1) {
                                curl.polygonA.add(new PageCurl.Vertex(v));
                                curl.polygonA.addAll(curl.polygonC);
                            }
                        }
                    }

                    curl.clipPolygon(cuttingEdges, newPolyOff);
                    // The two points at the strip's lower cut are added with the higher posY
                    // first.
                    if (curl.polygonC.size() == 2) {
                        final PageCurl.Vertex a1 = (PageCurl.Vertex) curl.polygonC.get(0);
                        final PageCurl.Vertex a2 = (PageCurl.Vertex) curl.polygonC.get(1);
                        if (a1.posY < a2.posY) {
                            curl.polygonA.add(a2);
                            curl.polygonA.add(a1);
                        } else {
                            curl.polygonA.add(a1);
                            curl.polygonA.add(a2);
                        }
                    }

                    //rotate and translate polygonA
                    for (PageCurl.Vertex v : (ArrayList<PageCurl.Vertex>) curl.polygonA) {
                        int prevDrawCount = curl.drawCount;
                        // The first strip stays flat. drawCount counts the vertices that lie on
                        // the front of the curl.
                        if (ii == 0) {
                            curl.drawCount = prevDrawCount + 1;
                        } else if (ii != curl.polygonD.size() - 1 && flatWidth != 0) {
                            double angle = v.posX * Math.PI / flatWidth;
                            v.posX = Math.sin(angle) * curlWidth;
                            v.posZ = curlWidth - Math.cos(angle) * curlWidth;
                            v.penumbraX *= Math.cos(angle);

                            //changes colour saturation
                            v.colorFactor = Math.sqrt(Math.sin(angle) + 1) * 0.9 + 0.1;

                            curl.drawCount += v.posZ < curlWidth ? 1 : 0;
                        } else {
                            //use trivial transformation for curl of zero width or backside curl
                            v.posX = -(v.posX + flatWidth);
                            v.posZ = curlWidth * 2;
                            v.penumbraX = -v.penumbraX;
                        }
                        //fix texture coordinates when switched to back mesh
                        if (prevDrawCount == curl.drawCount && curl.curlMode != 3) {
                            v.texX = 1 - v.texX;
                        }
                        // Reverses the earlier translation and rotation to return to page
                        // coordinates.
                        v.rotate(theta);
                        v.posX += x;
                        v.posY += y;
                        curl.addVertex(v);
                        // Vertices on the near half of the cylinder cast onto the back shadow,
                        // with a penumbra of length posZ / 2 pointing against the fold direction;
                        // those above the radius cast onto the front shadow. Inserting at (size +
                        // 1) / 2 places successive entries at indices 0, 1, 1, 2, 2 and so on,
                        // keeping the newest in the middle.
                        if (v.posZ > 0 && v.posZ <= curlWidth) {
                            PageCurl.Vertex shadowVertex = new PageCurl.Vertex();
                            shadowVertex.posX = v.posX;
                            shadowVertex.posY = v.posY;
                            shadowVertex.posZ = v.posZ;
                            final double half = v.posZ / 2.0;
                            shadowVertex.penumbraX = -dx * half / length;
                            shadowVertex.penumbraY = half * -dy / length;
                            shadowVertex.color = shadowMesh.computeColor(v.posZ / curlWidth);
                            shadowMesh.backList.add((shadowMesh.backList.size() + 1) / 2, shadowVertex);
                        }
                        if (v.posZ > curlWidth) {
                            PageCurl.Vertex shadowVertex = new PageCurl.Vertex();
                            shadowVertex.posX = v.posX;
                            shadowVertex.posY = v.posY;
                            shadowVertex.posZ = v.posZ;
                            final double overflow = v.posZ - curlWidth;
                            final double third = overflow / 3.0;
                            shadowVertex.penumbraX = v.penumbraX * third;
                            shadowVertex.penumbraY = v.penumbraY * third;
                            // The front shadow colour uses the height above the radius relative to
                            // twice the radius, so a vertex at 2·curlWidth gives 0.5.
                            shadowVertex.color = shadowMesh.computeColor(overflow / (curlWidth * 2.0));
                            shadowMesh.frontList.add((shadowMesh.frontList.size() + 1) / 2, shadowVertex);
                        }
                    }

                    curl.polygonA.clear();
                    prevPolyOff = newPolyOff;
                }

                curl.curlBuffer.upload();
                shadowMesh = curl.shadowMesh;
                // Shadow geometry is rebuilt and uploaded only when both shadow buffers exist.
                if (shadowMesh.frontBuffer != null && shadowMesh.backBuffer != null) {
                    shadowMesh.frontCount = 0;
                    shadowMesh.backCount = 0;
                    for (PageCurl.Vertex shadowVertex : (ArrayList<PageCurl.Vertex>) shadowMesh.frontList) {
                        shadowMesh.addShadowVertices(shadowMesh.frontBuffer, shadowVertex);
                    }
                    for (PageCurl.Vertex shadowVertex : (ArrayList<PageCurl.Vertex>) shadowMesh.backList) {
                        shadowMesh.addShadowVertices(shadowMesh.backBuffer, shadowVertex);
                    }
                    shadowMesh.frontBuffer.upload();
                    shadowMesh.backBuffer.upload();
                }
            }
        } else {
            curl.reset();
        }

        // The viewer is notified and asked to render in every case, including after the curl was
        // reset.
        final MarsView.PageScrollListener callback = (MarsView.PageScrollListener) listener;
        callback.outer.viewerCore.onCurlChanged();
        callback.outer.viewerCore.requestRender();
    }

    /**
     * Advances the animation and resets the scroller once it has finished.
     * @return true while the animation is running, otherwise false.
     */
    public final boolean updateAnimation()
    {
        // A finished animation that still has a direction set is ended here, so the frame after
        // the last one resets the scroller.
        if (!isAnimating()) {
            if (direction != 0) {
                reset();
            }
            return false;
        }

        // Progress is elapsed time over duration, capped at 1; for example, halfway through an
        // animation from x = -1 to 1 gives x = 0.
        float progress = (float) (System.currentTimeMillis() - startTime) / (float) duration;
        progress = progress > 1f ? 1f : progress;
        animPoint.set(animStart.x + (animEnd.x - animStart.x) * progress,
            animStart.y + (animEnd.y - animStart.y) * progress);

        computeTrajectory(animPoint, animStep);
        return true;
    }

    public final boolean isAnimating()
    {
        // Direction, startTime and duration must all be set, and the duration must not yet have
        // elapsed.
        return direction != 0 && startTime != 0 && duration != 0
            && System.currentTimeMillis() - startTime < duration;
    }

    /**
     * Receives events from its own GestureDetector: the first horizontal drag starts a curl, later
     * drags update the fold, and fast flings start animated turns. The outer scroller reads and
     * clears its scrollDirection, horizontalLock and touchActive fields.
     */
    public final class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        public final GestureDetector detector;
        public final PointF downPoint = new PointF();
        public final PointF scrollPoint = new PointF();
        public final PointF scrollDelta = new PointF();
        public final int maxFlingVelocity;
        /**
         * Stays 0 until a drag has started a curl.
         */
        public int scrollDirection;
        /**
         * Null until the first consumed scroll; then records whether the finger moved down, which
         * fixes the sign of scrollDelta.y.
         */
        public Boolean horizontalLock;
        public boolean touchActive;
        public final ViewerScroller outer = ViewerScroller.this;

        public ScrollGestureListener(@NonNull Context context)
        {
            detector = new GestureDetector(context, this);
            maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        }

        @Override
        public final boolean onDown(MotionEvent e)
        {
            // Records the touch in normalized coordinates and arms onScroll and onFling through
            // touchActive.
            downPoint.set(toX(e.getX()), toY(e.getY()));
            scrollDelta.set(0, 0);
            scrollDirection = 0;
            horizontalLock = null;
            touchActive = true;
            return false;
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            if (!touchActive) {
                // onDown should be called before onScroll
                return true;
            }

            // The first scroll event picks the direction. distanceX is the previous x minus the
            // current x, so a negative value (finger moving right) means direction 3. If the curl
            // cannot start, the lock stays null and the next event tries again.
            if (horizontalLock == null) {
                final int direction;

                // determined anti-scroll direction
                if (distanceX < 0) {
                    direction = 3;
                } else {
                    direction = 4;
                }

                if (!tryConsumeEdge(direction, 2)) {
                    return true;
                }

                ((MarsView.PageScrollListener) listener).outer.gutterController.setMode(direction == 3 ? 3 : 4);
                scrollDirection = direction;
                horizontalLock = distanceY < 0;
                // The fold starts at the left edge (x = -1) for direction 3 and at the right edge
                // otherwise, at the touch height.
                scrollPoint.set(toX(direction == 3 ? 0 : viewWidth), downPoint.y);
            }

            // toX(viewWidth / 2 - 2·distanceX) equals -4·distanceX / viewWidth, twice the finger's
            // movement in normalized units: a 10 px move right on a 1000 px view (distanceX = -10)
            // adds 0.04. The y term likewise adds 4·distanceY / viewHeight.
            scrollPoint.offset(toX(viewWidth / 2f - distanceX * 2f), toY(viewHeight / 2f - distanceY * 2f));
            // scrollDelta is the total movement since the finger went down.
            scrollDelta.set(toX(e2.getX()) - downPoint.x, toY(e2.getY()) - downPoint.y);

            final float topLimit, bottomLimit;

            // These limits bound scrollPoint.x: the whole width in mode 1, the right half for fit
            // mode 2 and the left half otherwise.
            if (mode == 1) {
                topLimit = -1f;
                bottomLimit = 1f;
            } else if (getFitMode() == 2) {
                topLimit = 0f;
                bottomLimit = 1f;
            } else {
                topLimit = -1f;
                bottomLimit = 0f;
            }

            if (scrollPoint.x < topLimit) {
                scrollPoint.x = topLimit;
            } else if (scrollPoint.x > bottomLimit) {
                scrollPoint.x = bottomLimit;
            }

            if (scrollPoint.y < -1f) {
                scrollPoint.y = -1f;
            } else if (scrollPoint.y > 1f) {
                scrollPoint.y = 1f;
            }

            if (scrollDelta.x < -1f) {
                scrollDelta.x = -1f;
            } else if (scrollDelta.x > 1f) {
                scrollDelta.x = 1f;
            }

            if (scrollDelta.y < -1f) {
                scrollDelta.y = -1f;
            } else if (scrollDelta.y > 1f) {
                scrollDelta.y = 1f;
            }

            // delta.y is pushed to the side recorded in horizontalLock and kept nonzero.
            if (horizontalLock && scrollDelta.y > -0.000001f) {
                scrollDelta.y = -0.000001f;
            } else if (!horizontalLock && scrollDelta.y < 0.000001f) {
                scrollDelta.y = 0.000001f;
            }

            computeTrajectory(scrollPoint, scrollDelta);
            return true;
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Flings slower than a tenth of the maximum fling velocity, or without a preceding
            // onDown, are ignored. Rightward velocity means direction 3. The page is turned first
            // unless the fling runs against the current drag, in which case the fold animates from
            // where it is.
            if (!touchActive || Math.abs(velocityX) / maxFlingVelocity < 0.1) {
                return true;
            }

            final int direction;

            if (velocityX > 0) {
                direction = 3;
            } else {
                direction = 4;
            }

            startAnimation(direction, 250, scrollDirection == 0 || direction == scrollDirection, 3);
            return true;
        }
    }

    /**
     * Declares nothing, so code that needs the listener's methods casts it to
     * MarsView.PageScrollListener.
     */
    public interface ScrollCallback
    {
    }
}
