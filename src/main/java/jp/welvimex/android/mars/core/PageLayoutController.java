/*
 * Positions the core's three page spreads along one paging axis, horizontal or vertical: spread 1
 * is sized from its page flags and the viewport, and spreads 0 and 2 are placed before and after
 * it with view.margin between them. scrollBy moves spread 1 and turns the page through the core's
 * spread shifts once an edge crosses the viewport middle. It either drags the neighbours along or
 * lays them out again when spread 1 first leaves its in-range position. Neighbour layout reads
 * spread 1's rect, so spread 1 must be placed first. After layout changes, updatePageState queues
 * a command to the core and notifies layoutListener.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.BufferOverflowException;

import app.texture.Size;
import spread.PageSpread;
import scroll.ScrollTracker;

/**
 * Lays out the three page slots of the viewerCore.
 *
 * <ul>
 * <li>the first page (index 1)</li>
 * <li>the pages on either side of it (index 0 and index 2)</li>
 * </ul>
 */
public final class PageLayoutController {

    /**
     * Supplies margin, the gap between neighbouring spreads, half of which also serves as slack in
     * the page-turn tests.
     */
    public final MarsView.ContentViewStyle view;

    /**
     * Layout data provider.
     */
    public final ViewerCore viewerCore;

    /**
     * Listener for page layout.
     */
    @Nullable
    public Observer layoutListener;

    /**
     * The viewport size used for layout.
     */
    public int pageWidth;

    /**
     * Viewport height; together with pageWidth it bounds scrolling and feeds the fit calculations.
     */
    public int pageHeight;

    /**
     * Whether pages are laid out vertically.
     */
    public boolean vertical = false;

    /**
     * Whether the neighbouring pages follow the zoom of the first page.
     */
    public boolean fitToScreen = false;

    /**
     * The type of animation to perform when transitioning between pages
     */
    public MarsView.PageTransitionAnimation transitionType = MarsView.PageTransitionAnimation.SLIDE;

    /**
     * Returned by getPageAlignment as an alignment value in several branches; getScaledWidth and
     * getScaledHeight treat anything but 2 and 3 as a plain viewport fit.
     */
    public int pageCount = 1;

    public boolean fitToSideEdge = false;

    public Orientation orientation;

    /**
     * Set by startCurl; while it is set, relayoutPages redoes the full layout, and layoutFirstPage
     * clears it.
     */
    public boolean animating;

    public final ScrollTracker scroller;

    public PageLayoutController(
            @NonNull Context context,
            @NonNull ViewerCore viewerCore,
            @NonNull MarsView.ContentViewStyle view) {
        this.viewerCore = viewerCore;
        this.view = view;
        scroller = new ScrollTracker(context, new AccelerateDecelerateInterpolator());
        // All three spreads start with zero extent, which relayoutPages reads as neighbours not
        // yet laid out.
        viewerCore.setSpreadRect(0, 0, 0, 0, 0);
        viewerCore.setSpreadRect(1, 0, 0, 0, 0);
        viewerCore.setSpreadRect(2, 0, 0, 0, 0);
        updatePageState();
    }

    /**
     * Lays out the first page at its fitted size, then the pages around it.
     */
    public void layoutFirstPage() {
        // Nothing is laid out in load state 1 or 2; the rects keep their previous values.
        if (isUnset()) {
            return;
        }

        // Setting the scale factors used to lay out the page
        int pageAlignment = getDisplayAlignment();
        Size pageSize = getPageSize(1.0F);
        int width = getScaledWidth(pageAlignment, pageSize);
        int height = getScaledHeight(pageAlignment, pageSize);
        int l, t, r, b;
        // Right-to-left aligns the page's right edge with the viewport. Example: viewport
        // 1080x1920, alignment 3, page 1500x1000 gives width max(1500*1.92, 1080) = 2880, so l =
        // -1800 and r = 1080.
        if (viewerCore.isRightToLeft()) {
            l = pageWidth - width;
        } else {
            l = 0;
        }
        t = 0;
        r = l + width;
        b = t + height;
        viewerCore.setSpreadRect(1, l, t, r, b);

        if (layoutListener != null) {
            layoutListener.onFirstPageLaidOut();
        }

        // The neighbours are positioned from spread 1's rect, so they must follow it; the state
        // update runs once all three rects are set.
        layoutLeftPage();
        layoutSecondPage();
        updatePageState();
        animating = false;
    }


    /**
     * Page turns are tested before spread 1 moves, using the current position and the pending
     * delta. Vertically, a negative dy heads to the previous page in left-to-right and to the next
     * page in right-to-left; horizontally, a positive dx heads to the next page. A turn shifts the
     * core's spreads and then notifies the listener.
     */
    public void scrollBy(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return;
        }

        if (vertical) {
            if (!viewerCore.isRightToLeft() && dy < 0
                    || viewerCore.isRightToLeft() && dy > 0) {
                if (canScrollToPrevious(dx, dy)) {
                    viewerCore.shiftSpreadsBackward();
                    onPreviousPage();
                }
            } else if (!viewerCore.isRightToLeft() && dy > 0
                    || viewerCore.isRightToLeft() && dy < 0) {
                if (canScrollToNext(dx, dy)) {
                    viewerCore.shiftSpreadsForward();
                    onNextPage();
                }
            }
        } else if (dx > 0) {
            if (canScrollToNext(dx, dy)) {
                viewerCore.shiftSpreadsForward();
                onNextPage();
            }
        } else if (dx < 0) {
            if (canScrollToPrevious(dx, dy)) {
                viewerCore.shiftSpreadsBackward();
                onPreviousPage();
            }
        }
        // Sampled before the move, so the check below fires only on the step where spread 1 first
        // leaves its in-range position.
        int oldScrollOffset = getScrollOffset();
        viewerCore.offsetSpreadRect(1, -dx, -dy);

        if (oldScrollOffset == 0 && getScrollOffset() != 0) {
            // The first page left its resting position: lay out the neighbouring pages again
            layoutLeftPage();
            layoutSecondPage();
        } else if (!isCurlSinglePage()) {
            // The cross-axis delta is dropped, so the neighbours move only along the paging axis:
            // horizontally, dx 30 and dy 12 shift them by -30, 0. In single-page curl they are not
            // moved at all.
            if (vertical) {
                dx = 0;
            } else {
                dy = 0;
            }
            // Move the neighbouring pages along the paging axis
            if (viewerCore.getSpreadWidth(0) != 0) {
                // A zero-width neighbour was never placed, or was cleared, and stays empty for
                // relayoutPages to lay out.
                viewerCore.offsetSpreadRect(0, -dx, -dy);
            }
            if (viewerCore.getSpreadWidth(2) != 0) {
                viewerCore.offsetSpreadRect(2, -dx, -dy);
            }
        }
    }

    /**
     * We determine whether the current layout of the page is single page mode or not.
     */
    public boolean isCurlSinglePage() {
        // getMaxScrollX and getMaxScrollY are never positive, so these tests hold only when page 1
        // fits the viewport on both axes.
        return transitionType == MarsView.PageTransitionAnimation.CURL
                && !vertical && !isUnset() && getScaleFactor() == 1.0F
                && (getMaxScrollX() >= 0 && (getMaxScrollY() >= 0))
                && getScrollOffset() == 0;
    }

    /**
     * True only with fitToSideEdge on, LANDSCAPE orientation and flag 4 set on the page; the
     * index is checked only in that case.
     */
    public boolean isLandscapeSpread(int index) {
        if (fitToSideEdge && orientation == Orientation.LANDSCAPE) {
            viewerCore.ensureAlive();
            if (index < 0 || 3 <= index) {
                throw new IllegalArgumentException();
            }
            if ((viewerCore.pageStates[index].flags & 4) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A page curl begins (ViewerScroller.tryConsumeEdge): the layout holds still, so panning,
     * flinging and pinching wait until the curl ends.
     */
    public void startCurl() {
        animating = true;
    }

    /**
     * The curl has ended: the layout moves again.
     */
    public void finishCurl() {
        animating = false;
    }

    /**
     * Drops the neighbour rects the curl drew under page 1 (a turn shifted them), so that
     * relayoutPages lays both out again around the current page 1.
     */
    public void clearCurl() {
        viewerCore.setSpreadRect(0, 0, 0, 0, 0);
        viewerCore.setSpreadRect(2, 0, 0, 0, 0);
    }

    /**
     * Lays out the pages that still have no extent.
     */
    public void relayoutPages() {
        // While a curl holds the layout, everything is laid out again through layoutFirstPage,
        // which also clears animating, so the next call takes the other branch. Otherwise only
        // neighbours with zero width are placed, and the core is told only if one was.
        if (animating) {
            layoutFirstPage();
        } else {
            boolean updatePageState = false;
            if (viewerCore.getSpreadWidth(0) == 0) {
                layoutLeftPage();
                updatePageState = true;
            }
            if (viewerCore.getSpreadWidth(2) == 0) {
                layoutSecondPage();
                updatePageState = true;
            }
            if (updatePageState) {
                updatePageState();
            }
        }
    }

    // Alignment 2 fits the page to the view width, alignment 3 to the view height
    public int getScaledHeight(
            @NonNull int alignment, @NonNull Size results) {
        // Never shorter than the viewport. Example: alignment 2, viewport 1080x1920, page 500x1000
        // gives ratio 2.16 and height max(2160, 1920) = 2160; any alignment other than 2 returns
        // pageHeight.
        if (alignment == 3) {
            return pageHeight;
        } else if (alignment == 2) {
            float ratio = (float) pageWidth / results.width;
            return (int) Math.max(results.height * ratio, pageHeight);
        } else {
            return pageHeight;
        }
    }

    /**
     * Mirror of getScaledHeight: only alignment 3 scales the width, by pageHeight over the page
     * height and never below pageWidth; e.g. viewport 1080x1920 and page 1000x2000 give max(960,
     * 1080) = 1080.
     */
    public int getScaledWidth(
            @NonNull int alignment, @NonNull Size results) {
        if (alignment == 3) {
            float ratio = (float) pageHeight / results.height;
            return (int) Math.max(results.width * ratio, pageWidth);
        } else if (alignment == 2) {
            return pageWidth;
        } else {
            return pageWidth;
        }
    }

    public void updatePageState() {
        viewerCore.ensureAlive();
        // If the one-byte opcode does not fit, growBuffer receives the position from before the
        // write and the put is retried until it succeeds.
        int saved = viewerCore.commandBuffer.position();
        for (;;) {
            try {
                viewerCore.commandBuffer.put((byte) 19);
                break;
            } catch (BufferOverflowException e) {
                viewerCore.growBuffer(saved);
            }
        }
        viewerCore.flushCommands();

        if (layoutListener != null) {
            layoutListener.onPageStateUpdated();
        }
    }

    /**
     * Vertical mode only. Right-to-left swaps which core flag answers, matching scrollBy, where a
     * positive dy turns to the previous page in right-to-left.
     */
    public boolean canScrollBackward() {
        if (!vertical) {
            return false;
        }
        if (viewerCore.isRightToLeft()) {
            viewerCore.ensureAlive();
            return viewerCore.canGoNext;
        } else {
            viewerCore.ensureAlive();
            return viewerCore.canGoPrevious;
        }
    }

    /**
     * Horizontal counterparts of the vertical checks; in vertical mode they answer false.
     */
    public boolean hasNextPage() {
        if (vertical) {
            return false;
        } else {
            viewerCore.ensureAlive();
            return viewerCore.canGoNext;
        }
    }

    public boolean hasPreviousPage() {
        if (vertical) {
            return false;
        } else {
            viewerCore.ensureAlive();
            return viewerCore.canGoPrevious;
        }
    }

    public boolean canScrollForward() {
        if (!vertical) {
            return false;
        }
        if (viewerCore.isRightToLeft()) {
            viewerCore.ensureAlive();
            return viewerCore.canGoPrevious;
        } else {
            viewerCore.ensureAlive();
            return viewerCore.canGoNext;
        }
    }

    /**
     * Decides whether a fling may scroll spread 1. Single-page curl refuses flings, and so does
     * any position outside the in-range band on the paging axis.
     */
    public boolean canScrollBy(float velocityX, float velocityY) {
        if (isCurlSinglePage()) {
            // We do not accept fling for page curl single page
            return false;
        }
        int pageLeft = getPageLeft();
        int maxScrollX = getMaxScrollX();
        int pageTop = getPageTop();
        int minScrollX = getMaxScrollY();
        if (vertical) {
            // An overscrolled spread 1, with a paging-axis position above 0 or below the max
            // scroll, takes no fling.
            if (pageTop > 0 || pageTop < minScrollX) {
                return false;
            }
        } else {
            if (pageLeft > 0 || pageLeft < maxScrollX) {
                return false;
            }
        }
        float vX = Math.abs(velocityX);
        float vY = Math.abs(velocityY);
        // Along the paging axis, the fling is accepted only if there is room to travel that way.
        // Example: horizontal, max scroll -1080, pageLeft -500 and velocity 800,200 gives true; at
        // pageLeft 0 the same fling gives false.
        if ((vertical ? vX < vY : vX > vY)) { // fling along the paging axis
            if (vertical) {
                return velocityY > 0 ? pageTop < 0 : pageTop > minScrollX;
            } else {
                return velocityX > 0 ? pageLeft < 0 : pageLeft > maxScrollX;
            }
        } else {
            // fling across the paging axis
            return true;
        }
    }

    /**
     * True only when spread 1's trailing edge, padded by half the margin, is at or past the
     * viewport middle now and falls before it after this step. Example: pageWidth 1080, margin 40,
     * width 1080, left -500: 600 >= 540, and with x 70 the edge is 530 < 540, so the page turns.
     */
    public boolean canScrollToNext(int x, int y) {
        int dw = view.margin / 2;
        if (vertical) {
            int max = pageHeight / 2;
            int top = getPageTop();
            int pos = top - y;
            int value = Math.max(getViewerHeight(), pageHeight);
            if (viewerCore.isRightToLeft()) {
                // In vertical right-to-left the next page lies above, so the top edge minus half
                // the margin must cross the middle moving down.
                return !(top - dw >= max || pos - dw < max);
            } else {
                return !(top + value + dw < max || pos + value + dw >= max);
            }
        } else {
            int max = pageWidth / 2;
            int left = getPageLeft();
            int value = Math.max(viewerCore.getSpreadWidth(1), pageWidth);
            return !(left + value + dw < max || left - x + value + dw >= max);
        }
    }

    /**
     * Mirror test on the leading edge: true only when left minus half the margin is before the
     * middle now and at or past it after the step. Example: max 540, margin 40, left 500, x -70:
     * 480 < 540 becomes 550 >= 540, so the page turns.
     */
    public boolean canScrollToPrevious(int x, int y) {
        int dw = view.margin / 2;
        if (vertical) {
            int max = pageHeight / 2;
            int top = getPageTop();
            int pos = top - y;
            int value = Math.max(getViewerHeight(), pageHeight);
            if (viewerCore.isRightToLeft()) {
                return !(top + value + dw < max || pos + value + dw >= max);
            } else {
                return !(top - dw >= max || pos - dw < max);
            }
        } else {
            int max = pageWidth / 2;
            int left = getPageLeft();
            return !(left - dw >= max || left - x - dw < max);
        }
    }

    public void onPreviousPage() {
        if (layoutListener != null) {
            layoutListener.onPreviousPageShown();
        }
    }


    public void onNextPage() {
        if (layoutListener != null) {
            layoutListener.onNextPageShown();
        }
    }

    public int getViewerHeight() {
        viewerCore.ensureAlive();
        return viewerCore.spreadRects[1].height();
    }

    public int getViewerLeft() {
        viewerCore.ensureAlive();
        return viewerCore.spreadRects[1].left;
    }

    public int getViewerTop() {
        viewerCore.ensureAlive();
        return viewerCore.spreadRects[1].top;
    }

    /**
     * @return the zoom of the first page relative to its fitted size
     */
    public float getScaleFactor() {
        // Compares spread 1's current width and height with its fitted size at its own spread
        // scale and keeps the larger ratio. Example: fitted 1080x1920 and current 2160x3840 give
        // 2.0; in load states 1 and 2 it returns 1.0.
        if (isUnset()) {
            return 1.0F;
        }
        int pageAlignment = getDisplayAlignment();
        Size pageSize
                = getPageSize(viewerCore.getSpreadScale(1) * 1.0F);
        float scaleXBase = (float) viewerCore.getSpreadWidth(1)
                / getScaledWidth(pageAlignment, pageSize);
        float scaleYBase = (float) getViewerHeight()
                / getScaledHeight(pageAlignment, pageSize);
        return Math.max(scaleXBase, scaleYBase);
    }

    /**
     * Whether the viewerCore is in load state 1 or 2, in which no layout is done.
     */
    public boolean isUnset() {
        viewerCore.ensureAlive();
        if (viewerCore.loadState == 1) {
            return true;
        }
        viewerCore.ensureAlive();
        return viewerCore.loadState == 2;
    }

    /**
     * Subtracts the centring inset, so a spread narrower than the viewport reads 0 at rest.
     * Example: width 800, pageWidth 1080, rect left 140 gives inset 140 and result 0; a 2160-wide
     * spread has no inset.
     */
    public int getPageLeft() {
        int pageVirtualWidth = viewerCore.getSpreadWidth(1);
        if (pageVirtualWidth == 0) {
            return 0;
        }
        // Find the point on the screen that we need to start drawing the view,
        // so that the view is centered.
        int screenWidthStart =
                (Math.max(pageVirtualWidth, pageWidth) - pageVirtualWidth) / 2;

        return getViewerLeft() - screenWidthStart;
    }

    public int getPageTop() {
        int pageVirtualHeight = getViewerHeight();
        if (pageVirtualHeight == 0) {
            return 0;
        }
        // Find the point on the screen that we need to start drawing the view,
        // so that the view is centered.
        int screenHeightStart =
                (Math.max(pageVirtualHeight, pageHeight) - pageVirtualHeight) / 2;
        return getViewerTop() - screenHeightStart;
    }

    /**
     * Zero or negative: the lowest pageLeft still in range. Example: spread width 2160 in a 1080
     * viewport gives -1080; any spread that fits gives 0.
     */
    public int getMaxScrollX() {
        return pageWidth - Math.max(viewerCore.getSpreadWidth(1), pageWidth);
    }

    public int getMaxScrollY() {
        return pageHeight - Math.max(getViewerHeight(), pageHeight);
    }

    /**
     * Overscroll on the paging axis: positive past the start, negative past the end, 0 within
     * range. Example: max -1080 and pageLeft 50 give 50, -600 gives 0, -1200 gives -120.
     */
    public int getScrollOffset() {
        if (vertical) {
            int pageTop = getPageTop();
            final int offset;
            if (pageTop > 0) {
                offset = pageTop;
            } else {
                int minScrollY = getMaxScrollY();
                if (pageTop >= minScrollY) {
                    offset = 0;
                } else {
                    offset = pageTop - minScrollY;
                }
            }
            return offset;
        } else {
            int pageLeft = getPageLeft();
            final int offset;
            if (pageLeft > 0) {
                offset = pageLeft;
            } else {
                int maxScrollX = getMaxScrollX();
                if (pageLeft >= maxScrollX) {
                    offset = 0;
                } else {
                    offset = pageLeft - maxScrollX;
                }
            }
            return offset;
        }
    }

    @NonNull
    public Size getPageSize(float scale) {
        return viewerCore.getScaledSize(1, scale, pageWidth, pageHeight);
    }

    public int getDisplayAlignment() {
        return getPageAlignment(1, getPageSize(1.0F));
    }

    /**
     * Returns 1, 2, 3 or pageCount, and the first matching rule wins: alignment 1, then PORTRAIT
     * with spread value 2, LANDSCAPE with spread value 3, then alignments 2, 3 and 4. An index
     * outside 0-2 throws.
     */
    public int getPageAlignment(int index, @NonNull Size results) {
        // Bits 7-8 of the page flags hold the spread setting, bits 4-6 the alignment
        viewerCore.ensureAlive();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }
        int pageSpread = viewerCore.pageStates[index].flags >> 7 & 3;
        viewerCore.ensureAlive();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }
        int pageAlignment = viewerCore.pageStates[index].flags >> 4 & 7;
        // widthFits holds when the page is narrower in aspect than the viewport. Example: page
        // 1000x2000 (0.5) in 1080x1920 (0.5625) gives widthFits true and heightFits false; equal
        // aspects make both false.
        boolean widthFits = (float) results.width / results.height < (float) pageWidth / pageHeight;
        boolean heightFits = (float) results.height / results.width < (float) pageHeight / pageWidth;
        // Decide how to align the scaled page, depending on whether the height
        // or width is limiting
        if (pageAlignment == 1) {
            return isLandscapeSpread(index) ? 2 : pageCount;
        } else if (orientation == Orientation.PORTRAIT && pageSpread == 2) {
            return pageCount;
        } else if (orientation == Orientation.LANDSCAPE && pageSpread == 3) {
            return isLandscapeSpread(index) ? 2 : pageCount;
        } else if (pageAlignment == 2) {
            if (widthFits) {
                return isLandscapeSpread(index) ? 2 : pageCount;
            } else {
                return 3;
            }
        } else if (pageAlignment == 3) {
            return 2;
        } else if (pageAlignment == 4) {
            if (widthFits) {
                return 2;
            } else if (heightFits) {
                return 3;
            }
        }
        // Alignment 4 with an aspect equal to the viewport's, and any other unmatched case, fall
        // back to 1.
        return 1;
    }

    @Nullable
    public RectF getVisibleRect(@NonNull PageSpread location) {

        // Returns null in load states 1 and 2, and for location ordinal 0.
        if (isUnset()) {
            return null;
        }

        Rect pageRect = viewerCore.getSpreadRect(1);
        float scale = getScaleFactor();
        Size pageSize = getPageSize(viewerCore.getSpreadScale(1) * scale);
        float pageExtent = viewerCore.getSpreadWidth(1);
        float viewHeight = getViewerHeight();
        float offsetX = 0;
        float offsetY = 0;
        // With alignment 1, the scaled page is centred inside spread 1, so the insets trim the
        // empty bands. Example: extent 1080 and page width 900 give offsetX 90.
        if (getDisplayAlignment() == 1) {
            offsetX = pageSize.width < pageExtent ? (pageExtent - pageSize.width) / 2 : 0;
            offsetY = pageSize.height < viewHeight ? (viewHeight - pageSize.height) / 2 : 0;
        }

        float left, top, right, bottom;
        // By ordinal: 1 keeps the left half up to the rect's centre, 2 the whole inset rect, 3 the
        // right half.
        switch (location.ordinal()) {
            case 0:
                return null;
            case 1:
                left = pageRect.left + offsetX;
                top = pageRect.top + offsetY;
                right = pageRect.centerX();
                bottom = pageRect.bottom - offsetY;
                break;
            case 2:
                left = pageRect.left + offsetX;
                top = pageRect.top + offsetY;
                right = pageRect.right - offsetX;
                bottom = pageRect.bottom - offsetY;
                break;
            case 3:
                left = pageRect.centerX();
                top = pageRect.top + offsetY;
                right = pageRect.right - offsetX;
                bottom = pageRect.bottom - offsetY;
                break;
            default:
                throw new IllegalArgumentException();
        }

        // A rect wholly outside the viewport yields null rather than an empty area.
        if (left >= pageWidth || top >= pageHeight || right <= 0 || bottom <= 0) {
            return null;
        }
        return new RectF(left, top, right, bottom);
    }

    /**
     * Places spread 2 after spread 1. It is sized at its own spread scale times spread 1's zoom,
     * using the alignment found at scale 1, so the neighbour matches the current zoom.
     */
    public void layoutSecondPage() {
        if (isUnset()) {
            return;
        }
        // Setting the scale factors used to lay out the page
        float scale = getScaleFactor();
        int alignment = getPageAlignment(2, viewerCore.getScaledSize(2, 1.0F, pageWidth, pageHeight));
        float scaledScale = viewerCore.getSpreadScale(2) * scale;
        Size pageSize = viewerCore.getScaledSize(2, scaledScale, pageWidth, pageHeight);
        int width = getScaledWidth(alignment, pageSize);
        int height = getScaledHeight(alignment, pageSize);
        int l, t;
        // With fitToScreen and spread 1 zoomed in, the size is multiplied by the zoom again and
        // the origin starts from spread 1's rect.
        if (fitToScreen && scale > 1.0F) {
            width = (int) (width * scale);
            height = (int) (height * scale);
            l = getViewerLeft();
            t = getViewerTop();
        } else {
            if (vertical) {
                l = 0;
                if (!viewerCore.isRightToLeft()) {
                    l = pageWidth - width;
                }
                t = getPageTop();
            } else {
                l = getPageLeft();
                t = 0;
            }
        }
        // Keeps the far edge on the cross axis at or beyond the viewport. Example: vertical, width
        // 1200 in 1080 raises l to at least -120, so the right edge reaches 1080.
        if (vertical) {
            l = Math.max(l, pageWidth - width);
        } else {
            t = Math.max(t, pageHeight - height);
        }
        // Vertical right-to-left stacks spread 2 above spread 1, left-to-right below it.
        // Horizontally it sits to the right, e.g. pageLeft 0, width 1080, margin 40 gives l 1120,
        // or at 0 under spread 1 in single-page curl.
        if (vertical) {
            if (viewerCore.isRightToLeft()) {
                t -= view.margin + height;
            } else {
                t += getViewerHeight() + view.margin;
            }
        } else {
            l = isCurlSinglePage() ? 0 : l + viewerCore.getSpreadWidth(1) + view.margin;
        }
        int r = l + width;
        int b = t + height;
        viewerCore.setSpreadRect(2, l, t, r, b);
    }

    /**
     * Mirror of layoutSecondPage for spread 0. Vertically it goes below spread 1 in right-to-left
     * and above it in left-to-right, and horizontally to its left.
     */
    public void layoutLeftPage() {
        if (isUnset()) {
            return;
        }
        // Setting the scale factors used to lay out the page

        float scale = getScaleFactor();
        int alignment = getPageAlignment(0, viewerCore.getScaledSize(0, 1.0F, pageWidth, pageHeight));
        float scaledScale = viewerCore.getSpreadScale(0) * scale;
        Size pageSize = viewerCore.getScaledSize(0, scaledScale, pageWidth, pageHeight);
        int width = getScaledWidth(alignment, pageSize);
        int height = getScaledHeight(alignment, pageSize);
        int l, t;
        if (fitToScreen && scale > 1.0F) {
            width = (int) (width * scale);
            height = (int) (height * scale);
            l = getViewerLeft();
            t = getViewerTop();
        } else {
            if (vertical) {
                l = 0;
                if (viewerCore.isRightToLeft()) {
                    l = pageWidth - width;
                }
                t = getPageTop();
            } else {
                l = getPageLeft();
                t = 0;
            }
        }
        if (vertical) {
            l = Math.max(l, pageWidth - width);
        } else {
            t = Math.max(t, pageHeight - height);
        }
        if (vertical) {
            if (viewerCore.isRightToLeft()) {
                t += getViewerHeight() + view.margin;
            } else {
                t -= height + view.margin;
            }
        } else {
            // Horizontally, l = pageLeft - width - margin, e.g. 0 - 1080 - 40 = -1120. In
            // single-page curl it is right-aligned under spread 1 instead.
            l = isCurlSinglePage() ? pageWidth - width : l - width - view.margin;
        }
        int r = l + width;
        int b = t + height;
        viewerCore.setSpreadRect(0, l, t, r, b);
    }
}
