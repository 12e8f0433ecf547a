package jp.welvimex.android.chogazo.core;

import app.texture.GlExecutor;
import app.texture.Size;
import app.texture.TileManager;
import app.texture.TileManager2;

import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.chogazo.core.BookView.ScaleType;
import pagerender.PageState;
import pagerender.SinglePageTexture;

/**
 * Holds up to 2 pages, lays them out side by side for the current fit mode
 * and draws them.
 *
 * Page index values: 1 = single page, 2 = left page, 3 = right page.
 */
public final class PageLayout {
    /**
     * Two slots, indices 0 and 1. The constructor fills both, and slot 0 stands for the whole
     * sheet wherever a single zoom or surface is needed.
     */
    public final PageState[] pages = new PageState[2];
    public float viewWidth, viewHeight;
    public float originX, originY;
    public ScaleType fitMode = ScaleType.FIT_CENTER;
    public boolean wasScaled;
    public float cachedOriginX, cachedOriginY;
    public float baseX, baseY;
    public float scrollX, scrollY;
    public float marginX, marginY;
    public float offsetX, offsetY;
    public boolean laidOut, scaled;
    public boolean needsLayout, flipped;

    public PageLayout(
            @NonNull GlExecutor glExecutor,
            @NonNull TileManager bookSource,
            @NonNull SheetLayout.TileCallback pageCallback) {
        for (int k = 0; k < 2; k++) {
            pages[k] = new PageState(
                    new TileManager2(glExecutor, bookSource, pageCallback));
        }
    }

    // ---- Layout computation ----

    /**
     * Computes each page's offset within the sheet from the page content
     * sizes, the view size and the fit mode.
     */
    public final void layoutPages() {
        // Without a view size there is nothing to fit against, so every page keeps its previous
        // offset.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        // Compute content dims and find max height
        float leftCW = 0, rightCW = 0;
        float maxContentHeight = 0;
        for (PageState p : pages) {
            float pageCW = p.getScaledWidth(false), pageCH = p.getScaledHeight(false);
            if (pageCW == 0 || pageCH == 0) {
                // A page still waiting for its size stops the whole pass, so no page is placed
                // against a partner width that is about to change.
                if (p.isLoading()) return; // Wait for all pages
                continue;
            }

            // Only left and right widths feed side-by-side placement; a single page's width is
            // never recorded here.
            if (p.pageIndex == 2) {
                leftCW = pageCW;
            } else if (p.pageIndex == 3) {
                rightCW = pageCW;
            }
            if (maxContentHeight < pageCH) maxContentHeight = pageCH;
        }

        for (PageState p : pages) {
            float pageCW = p.getScaledWidth(false), pageCH = p.getScaledHeight(false);
            if (pageCW == 0 || pageCH == 0) continue; // No content
            float contentW = viewWidth * p.getScale(false);
            // The sheet is at least the view height at the current zoom, and grows to the tallest
            // page. With view 1000 and pages 800 and 1200 tall, contentH is 1200 and the 800 page
            // gets ox 200.
            float contentH = Math.max(viewHeight * p.getScale(false), maxContentHeight);

            float ox = (contentH - pageCH) / 2; // Center vertically

            float nx;
            if (fitMode == ScaleType.FIT_HEIGHT) {
                // A right page follows the left page (or its own width when
                // shown alone); a single page is centered; otherwise the pair
                // is centered when it is narrower than the content.
                boolean isDouble = isFitHeightDouble();
                nx = 0;
                if (p.pageIndex == 3) {
                    // In double mode the sheet is twice this page's width, so the page starts
                    // after its own width. Otherwise it starts after the left page (0 when there
                    // is none).
                    nx = isDouble ? pageCW : leftCW;
                }
                if (p.pageIndex == 1) {
                    nx = (contentW - pageCW) / 2;
                }
                else if (!isDouble && contentW > leftCW + rightCW) {
                    nx += (contentW - (leftCW + rightCW)) / 2;
                }
            } else if (fitMode == ScaleType.FIT_CENTER) {
                if (p.pageIndex == 2) {
                    // The left page ends on the center line, or at the wider page's width when a
                    // page is wider than half. With contentW 1000 and 400-wide pages: left at 100,
                    // right at 500.
                    nx = Math.max(contentW / 2, Math.max(pageCW, rightCW)) - pageCW;
                } else if (p.pageIndex == 3) {
                    nx = Math.max(Math.max(leftCW, pageCW), contentW / 2);
                } else {
                    // Single page: center
                    nx = contentW - pageCW;
                    nx /= 2f;
                }
            } else {
                nx = 0;
            }

            // A page wider or taller than the sheet is pinned to its top-left edge instead of
            // being shifted off it.
            if (nx < 0) nx = 0;
            if (ox < 0) ox = 0;
            p.offsetX = nx;
            p.offsetY = ox;
        }
    }

    /**
     * Moves each page to the current sheet position plus its own offset
     * within the sheet.
     */
    public final void updatePageOffsets() {
        for (PageState p : pages) {
            // The sheet position is the scroll scaled by the first page's zoom, plus base, margin
            // and offset.
            float cX = getOsdScale(false) * scrollX + baseX + marginX + offsetX;
            float cY = getOsdScale(false) * scrollY + baseY + marginY + offsetY;
            // scratchA is the live position; saveState copies it to scratchB, which drawing uses.
            p.document.scratchA.set(cX + p.offsetX, cY + p.offsetY);
        }
    }

    /** Resets page state for a mode change (keeps view size and scroll position). */
    public final void reset() {
        // The view size, scroll, base, margin and fit mode are left as they are.
        offsetX = offsetY = 0;
        laidOut = scaled = false;
        for (PageState p : pages) {
            p.reset();
        }
    }

    /**
     * Updates the tiles of every loading, non-spread page at its current
     * position and scale.
     */
    public final void resetPageBounds() {
        for (PageState p : pages) {
            // Only pages that are loading and not in spread mode get their tiles updated.
            if (!p.isLoading() || p.isSpreadMode()) continue;
            p.document.drawTiles(p.document.scratchA.x, p.document.scratchA.y, p.document.scaleX, false);
        }
    }

    /**
     * Same as {@link #resetPageBounds()}, passing the given zooming state on
     * to the tiles.
     */
    public final void updatePageBounds(boolean zooming) {
        for (PageState p : pages) {
            if (!p.isLoading() || p.isSpreadMode()) continue;
            p.document.drawTiles(p.document.scratchA.x, p.document.scratchA.y, p.document.scaleX, zooming);
        }
    }

    public final void draw(@NonNull GL10 gl) {
        RectF bounds = getBounds();
        // Nothing is drawn while every page is idle, the view has no size, or the sheet lies
        // outside the first surface.
        if (bounds == null) return;

        gl.glColor4f(1f, 1f, 1f, 1f);

        for (PageState p : pages) {
            Size surface = p.document.surface;
            SinglePageTexture image = p.getTexture();
            if (surface == null || image == null)
                continue;

            Rect visibleContentRect = p.visibleRect;
            // With a visible rect the page draws at the position and scale captured by saveState.
            if (visibleContentRect != null) {
                image.draw(gl, surface, visibleContentRect, p.getDocHeight(), p.document.scratchB.y, p.document.scaleY);
                continue;
            }

            // Fit the page image into its half of the bounds (or the whole
            // bounds for a single page).
            Size oldImg = image.pageSize;
            float oldViewW;
            if (p.pageIndex == 2 || p.pageIndex == 3)
                oldViewW = bounds.width() / 2;
            else oldViewW = bounds.width();
            float oldViewH = bounds.height();
            float scaleX = oldImg.width / oldViewW;
            float scaleY = oldImg.height / oldViewH;
            float scale = 1f / Math.max(scaleX, scaleY);

            float drawW = oldImg.width * scale;
            float drawH = oldImg.height * scale;
            float ox;
            if (p.pageIndex == 2) {
                ox = oldViewW - drawW;
            } else if (p.pageIndex == 3) {
                ox = oldViewW;
            } else {
                ox = (oldViewW - drawW) / 2;
            }
            float oy = (oldViewH - drawH) / 2;

            float partLeft = bounds.left + ox;
            float partTop = bounds.top + oy;
            image.draw(gl, surface, image.sourceRect, partLeft, partTop, scale);
        }
    }

    // ---- Queries ----

    /**
     * Returns the texture of the page matching the given request, or null
     * if no page matches.
     */
    @Nullable
    public final SinglePageTexture getPageImage(int requestId) {
        for (PageState p : pages) {
            if (p.matchesRequest(requestId)) {
                return p.getTexture();
            }
        }
        return null;
    }

    @Nullable
    public final RectF getBounds() {
        boolean hasPages = false;
        for (PageState p : pages) {
            if (!p.isIdle()) {
                hasPages = true;
                break;
            }
        }
        if (!hasPages || viewWidth <= 0 || viewHeight <= 0) return null;

        float scale = getOsdScale(true);
        float localLeft = originX + cachedOriginX;
        float localTop = originY + cachedOriginY;
        float localRight = localLeft + Math.max(viewWidth * scale, getTotalWidth(true));
        float localBottom = localTop + Math.max(viewHeight * scale, getMaxContentHeight(true));

        if (isRectVisible(localLeft, localTop, localRight, localBottom)) {
            return new RectF(localLeft, localTop, localRight, localBottom);
        }
        return null;
    }

    public final int getPageId(int pageIndex) {
        // Only 0 and 1 are valid; any other value throws ArrayIndexOutOfBoundsException.
        return pages[pageIndex].requestId;
    }

    /** Returns the request id of the page in the given slot if it is visible, else -1. */
    public final int getPageIndex(int slot) {
        PageState p = pages[slot];
        float pageCW = p.getScaledWidth(false), pageCH = p.getScaledHeight(false);
        if (pageCW == 0 || pageCH == 0)
            return -1;
        float left = p.getDocHeight();
        float top = p.document.scratchA.y;
        return isRectVisible(left, top, left + pageCW, top + pageCH) ? p.requestId : -1;
    }


    // ---- Helpers ----

    public final boolean isRectVisible(float left, float top, float right, float bottom) {
        Size firstImage = getFirstPageImage();
        // The first page's surface size acts as the viewport. The comparisons are strict, so a
        // rect that only touches an edge counts as not visible.
        return firstImage != null &&
                left < firstImage.width &&
                right > 0 &&
                top < firstImage.height &&
                bottom > 0;
    }

    /**
     * Zoom factor of the first page, or 1 while the pages are not scaled.
     * With saved set, the state stored by {@link #saveState()} is used.
     */
    public final float getOsdScale(boolean saved) {
        // && binds tighter than ||. This reads as (saved && !wasScaled) || (!saved && !scaled).
        if (saved && !wasScaled || !saved && !scaled)
            return 1;
        PageState first = pages[0];
        return first.getScale(saved);
    }

    public final float getMaxContentHeight(boolean saved) {
        // Before setFitMode has laid out the pages, this reads 0, so getBounds falls back to the
        // view height.
        if (!laidOut)
            return 0;
        float result = 0;
        for (PageState p : pages) {
            float pageCH = p.getScaledHeight(saved);
            if (pageCH != 0 && result < pageCH) {
                result = pageCH;
            }
        }
        return result;
    }

    public final float getTotalWidth(boolean saved) {
        if (!laidOut)
            return 0;
        // In fit-width the first page's width alone is the sheet width.
        if (fitMode == ScaleType.FIT_WIDTH) {
            return pages[0].getScaledWidth(saved);
        } else if (fitMode == ScaleType.FIT_HEIGHT) {
            if (isFitHeightDouble()) {
                // Matches layoutPages, where a lone left or right page sits on a sheet twice its
                // width.
                return pages[0].getScaledWidth(false) * 2;
            }

            float result = 0;
            if (laidOut) {
                for (PageState p : pages) {
                    result += p.getScaledWidth(saved);
                }
            }
            return result;
        } else {
            // A single page takes its own width. A pair takes twice the wider page, so both halves
            // are equal: widths 400 and 600 give 1200.
            float result = 0;
            for (PageState p : pages) {
                float pageCW = p.getScaledWidth(saved);
                if (pageCW != 0) {
                    if (p.pageIndex == 1) {
                        return pageCW; // Single page takes its own width
                    } else if (result < pageCW) {
                        result = pageCW;
                    }
                }
            }
            result *= 2;

            return result;
        }
    }

    @Nullable
    public final Size getFirstPageImage() {
        // Null until the first page has a surface; callers treat null as nothing visible.
        return pages[0].document.surface;
    }

    public final int indexAt(float x, float y) {
        // Returns a request id, using live positions and half-open ranges; -1 before layout or
        // when no page is hit.
        if (!laidOut)
            return -1;

        for (PageState p : pages) {
            float pageCW = p.getScaledWidth(false), pageCH = p.getScaledHeight(false);
            if (pageCW == 0 || pageCH == 0)
                continue;
            if (x >= p.getDocHeight() && x < p.getDocHeight() + pageCW &&
                    y >= p.document.scratchA.y && y < p.document.scratchA.y + pageCH) {
                return p.requestId;
            }
        }
        return -1;
    }

    /** Change the fit mode and recompute the fit scale of all pages that have a size. */
    public final void setFitMode(@NonNull ScaleType fitMode) {
        this.fitMode = fitMode;
        // The mode is stored before this check, so it still takes effect on the next call once the
        // view has a size.
        if (this.viewWidth <= 0 || this.viewHeight <= 0) return;

        boolean anyApplied = false;
        boolean allLoaded = true;
        for (PageState page : pages) {
            Size pCW = page.getPageSize();
            if (pCW == null) {
                // One page still loading its size cancels the whole pass, leaving laidOut
                // unchanged; empty slots are skipped.
                if (page.isLoading()) return; // Not ready yet
                continue; // Empty
            }
            // loadedSize only decides whether scaled is set; the scale itself comes from
            // getPageSize.
            Size loadedSize = page.isLoading()
                    ? page.document.currentSize
                    : (page.loadState == 2 ? page.pageSize : null);
            if (loadedSize == null) {
                allLoaded = false;
            }
            float osdScale;
            switch (fitMode) {
                case FIT_WIDTH:
                    osdScale = this.viewWidth / pCW.width;
                    break;
                case FIT_HEIGHT:
                    osdScale = this.viewHeight / pCW.height;
                    break;
                case FIT_CENTER:
                default:
                    // Left and right pages each fit half the view. View 1000x800 with a 600x900
                    // page: min(500/600, 800/900) = 0.833.
                    float viewW = (page.pageIndex == 2 || page.pageIndex == 3)
                                  ? this.viewWidth / 2 : this.viewWidth;
                    float sx = viewW / pCW.width;
                    float sy = this.viewHeight / pCW.height;
                    osdScale = Math.min(sx, sy);
                    break;
            }
            page.zoom = osdScale;
            page.fitScale = page.fitScale;
            // The fit zoom is multiplied by the user zoom from setZoom; a non-positive product
            // throws.
            float contentScale = osdScale * page.fitScale;
            if (contentScale <= 0) {
                throw new IllegalArgumentException();
            }
            page.document.scaleX = contentScale;
            anyApplied = true;
        }

        if (anyApplied) {
            updatePageOffsets();
            layoutPages();
            // laidOut is set once any page got a scale. scaled waits until every sized page has a
            // loaded size, so getOsdScale returns 1 until then.
            laidOut = true;
            if (allLoaded) {
                this.scaled = true;
            }
        }
    }

    /** Saves the current page positions, scales and sheet origin for drawing. */
    public final void saveState() {
        for (PageState p : pages) {
            p.document.scratchB.set(p.document.scratchA);
            p.document.scaleY = p.document.scaleX;
        }
        // offsetX is kept apart in cachedOriginX, and getBounds adds the two back together.
        originX = getOsdScale(false) * scrollX + baseX + marginX;
        originY = getOsdScale(false) * scrollY + baseY + marginY;
        cachedOriginX = offsetX;
        cachedOriginY = offsetY;
        // Getting the saved zoom requires both this flag and the copied scaleY.
        wasScaled = scaled;
    }

    /**
     * True in fit-height mode when the first slot holds a left or right page
     * with a known size and the second slot is idle; such a page is laid out
     * on a sheet of twice its width.
     */
    public final boolean isFitHeightDouble() {
        if (this.fitMode != ScaleType.FIT_HEIGHT) {
            // Callable only in fit-height; the callers here check fitMode first.
            throw new IllegalStateException();
        }
        PageState l = pages[0];
        Size lp = l.pageSize;
        int pageIndex = l.pageIndex;
        return lp != null &&
                (pageIndex == 2 || pageIndex == 3) &&
                pages[1].isIdle();
    }

    /** Applies a user zoom factor to all pages and lays them out again. */
    public final void setZoom(float userZoom) {
        for (PageState p : pages) {
            // Keeps the fit zoom from setFitMode and replaces only the user factor; laidOut and
            // scaled are untouched.
            p.fitScale = userZoom;
            float contentScale = p.zoom * userZoom;
            if (contentScale <= 0) {
                throw new IllegalArgumentException();
            }
            p.document.scaleX = contentScale;
        }
        updatePageOffsets();
        layoutPages();
    }
}
