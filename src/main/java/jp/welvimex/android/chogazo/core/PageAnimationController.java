/*
 * Changes the zoom of a SheetLayout shown in a BookView, either in one jump or as a ten-frame
 * animation that reposts itself on each animation frame. Each animation holds SheetLayout.lock
 * while it changes zoom and scroll offset. After releasing the lock it asks the view to render and
 * fires the drawing-area notifier. When an animation completes it also fires the settled and
 * changed notifiers and clears currentAnimation, the one slot the controller shares with its
 * animations. isAnimating reads that slot, so the one-shot zoom never reports itself as running.
 */
package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;

import pagerender.PageState;

public final class PageAnimationController {

    /**
     * A zoom that can be stopped: run applies it, and isRunning tells isAnimating whether it is
     * still in progress.
     */
    public interface PageAnimation extends Runnable {
        void cancel();

        boolean isRunning();
    }

    /**
     * Applies the whole zoom in one run call, so isRunning is always false and cancel has nothing
     * to stop.
     */
    public final class PointZoomAnimation implements PageAnimation {
        public final SheetLayout book;
        public final float pivotX;
        public final float pivotY;
        public final float scale;
        public final float startX;
        public final float startY;

        public PointZoomAnimation(@NonNull SheetLayout book,
                float pivotX, float pivotY, float scale) {
            this.book = book;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.scale = scale;
            // The start point is stored relative to the pivot at construction time, so scrolling
            // that happens before run does not move it.
            startX = book.offsetX - pivotX;
            startY = book.offsetY - pivotY;
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public void cancel() {
        }

        @Override
        public void run() {
            synchronized (SheetLayout.lock) {
                // The page offset found at the start point turns that point into a center along
                // the scroll axis, and the formula differs between vertical and horizontal
                // scrolling.
                final float pageOffset = book.findPageAt(startX, startY);
                float centerX;
                float centerY;
                if (bookView.verticalScroll) {
                    centerX = startX;
                    centerY = startY + pageOffset;
                } else {
                    centerX = startX - pageOffset + bookView.getWidth();
                    centerY = startY;
                }
                // This is the ratio of the new zoom to the current one, read before setZoom below;
                // going from zoom 2 to 4 gives 2.
                final float scale = this.scale / book.getZoom();
                // This scroll moves the center, scaled by that ratio, to the pivot relative to the
                // view middle; with ratio 2, centerX 100, pivotX 300 and width 800 it gives 100 -
                // 200 + 300 - 400 = -200.
                final float rx = centerX - centerX * scale + pivotX - bookView.getWidth() / 2.0F;
                final float ry = centerY - scale * centerY + pivotY - bookView.getHeight() / 2.0F;
                // setZoom takes the absolute target this.scale, while rx and ry were derived from
                // the ratio.
                book.setZoom(this.scale);
                book.scrollBy(rx, ry);
                book.setSheetVisible(false);
                book.refreshSheets();
            }
            bookView.requestRender();
            bookView.getOnDrawingAreaChangedNotifier().notifyDrawingAreaChanged();
            final BookView.PageManipulationNotifier pageManipulationCompleteNotifier = bookView.getPageManipulationCompleteNotifier();
            pageManipulationCompleteNotifier.notifyIfSettled();
            pageManipulationCompleteNotifier.notifyIfChanged();
            // Clearing the shared slot is what ends this animation for isAnimating.
            currentAnimation = null;
        }
    }

    /**
     * Moves from the current zoom and center offset to the target in ten equal zoom steps, one per
     * run. The constructor precomputes the clamped end offset and a ratio for each axis.
     */
    public final class SmoothZoomAnimation implements PageAnimation {
        public final SheetLayout book;
        public final float originX;
        public final float originY;
        public final float targetX;
        public final float targetY;
        public final float ratioX;
        public final float ratioY;
        public final float targetScale;
        /**
         * scaleStep is one tenth of the zoom change. durationMs is the fixed amount taken from
         * remainingMs on each run (300 / 10 = 30), so the animation ends on the tenth run whatever
         * real time has passed.
         */
        public final float scaleStep;
        public final float durationMs;

        public float currentX;
        public float currentY;
        public float currentScale;
        public float remainingMs;
        public boolean finished;

        public SmoothZoomAnimation(@NonNull SheetLayout book,
                float pivotX, float pivotY, float scale) {
            this.book = book;
            final float startZoom = book.getZoom();
            final float startOffsetX = book.getCenterOffsetX();
            final float startOffsetY = book.getCenterOffsetY();
            PageLayout closestPageLayout = book.sheetSlots[1];
            // This is the extent of the middle sheet slot at the starting zoom: the larger of the
            // page size times its display scale and the content's own extent.
            final float maxSheetWidthZoomed = Math.max(
                    book.pageSize.width * closestPageLayout.getOsdScale(false),
                    closestPageLayout.getTotalWidth(false));
            closestPageLayout = book.sheetSlots[1];
            final float maxSheetHeightZoomed = Math.max(
                    book.pageSize.height * closestPageLayout.getOsdScale(false),
                    closestPageLayout.getMaxContentHeight(false));
            final float visibleSheetWidth = bookView.getWidth();
            final float visibleSheetHeight = bookView.getHeight();

            originX = book.getCenterOffsetX();
            originY = book.getCenterOffsetY();

            // 疑似的にズーム倍率にして中心位置を計算した後、終点のOffsetXを求める
            book.setZoom(scale);
            // The target offset puts the content under the pivot at the view middle. For example,
            // width 800, startOffsetX -100, pivotX 300 and a doubling of zoom give 400 + (-400) *
            // 2 = -400.
            float offsetX = visibleSheetWidth / 2
                    + (startOffsetX - pivotX) * (scale / startZoom);
            closestPageLayout = book.sheetSlots[1];
            // The offset is clamped to the range from getMinSheetOffset to 0, using the sheet as
            // measured at the target zoom.
            if (offsetX > 0) {
                offsetX = 0;
            } else {
                final float minOffsetX = book.getMinSheetOffset(closestPageLayout);
                if (offsetX < minOffsetX) {
                    offsetX = minOffsetX;
                }
            }
            targetX = offsetX;

            float offsetY = visibleSheetHeight / 2
                    + (startOffsetY - pivotY) * (scale / startZoom);
            closestPageLayout = book.sheetSlots[1];
            if (offsetY > 0) {
                offsetY = 0;
            } else {
                // The lower vertical bound is the page height minus the zoomed sheet height,
                // measured at the target zoom.
                final float minOffsetY = book.pageSize.height
                        - Math.max(book.pageSize.height * closestPageLayout.getOsdScale(false),
                                closestPageLayout.getMaxContentHeight(false));
                if (offsetY < minOffsetY) {
                    offsetY = minOffsetY;
                }
            }
            targetY = offsetY;

            final float distanceX = startOffsetX - targetX;
            // remainX + distanceX reduces to the extent at the target zoom minus the extent at the
            // start zoom, so ratioX is the share of that change the offset must follow. run adds
            // each frame's extent change times this ratio, and the sum is targetX - startOffsetX.
            // Example: widths going from 1000 to 2000 and an offset going from 0 to -500 give a
            // ratio of 0.5, and the 1000 of growth moves the offset by -500.
            final float remainX = visibleSheetWidth - maxSheetWidthZoomed - startOffsetX
                    - (visibleSheetWidth - Math.max(book.pageSize.width * book.sheetSlots[1].getOsdScale(false),
                            book.sheetSlots[1].getTotalWidth(false)) - targetX);
            final float distanceY = startOffsetY - targetY;
            final float remainY = visibleSheetHeight - maxSheetHeightZoomed - startOffsetY
                    - (visibleSheetHeight - Math.max(book.pageSize.height * book.sheetSlots[1].getOsdScale(false),
                            book.sheetSlots[1].getMaxContentHeight(false)) - targetY);
            // A zero change in extent would divide by zero, so the ratio falls back to 1.
            final float totalX = remainX + distanceX;
            ratioX = totalX == 0 ? 1 : distanceX / totalX;
            final float totalY = remainY + distanceY;
            ratioY = totalY == 0 ? 1 : distanceY / totalY;

            final boolean Zoomin = startZoom < scale;
            closestPageLayout = book.sheetSlots[1];
            // Pages in the middle slot that are still loading get tiles drawn ahead of time, at
            // their target position and zoom, while the book is still set to the target zoom.
            for (final PageState page : closestPageLayout.pages) {

                // Page左上のanker座標を求める
                final float x = closestPageLayout.getOsdScale(false) * closestPageLayout.scrollX
                        + closestPageLayout.baseX
                        + closestPageLayout.marginX
                        + targetX;
                final float y = closestPageLayout.getOsdScale(false) * closestPageLayout.scrollY
                        + closestPageLayout.baseY
                        + closestPageLayout.marginY
                        + targetY;

                if (page.isLoading() && !page.isSpreadMode()) {
                    page.document.drawTiles(x + page.offsetX, y + page.offsetY, page.zoom * scale, Zoomin);
                }
            }

            // Restores the starting zoom. run measures each frame's change in extent from the
            // book's current zoom, so it must begin at startZoom.
            book.setZoom(startZoom);

            targetScale = scale;
            scaleStep = (scale - startZoom) / 10;
            durationMs = 300 / 10;

            currentX = startOffsetX;
            currentY = startOffsetY;
            currentScale = startZoom;
            remainingMs = 300;
            finished = false;
        }

        @Override
        public boolean isRunning() {
            // Depends only on remainingMs and not on finished, so a cancelled animation counts as
            // running until a run clears currentAnimation.
            return remainingMs > 0;
        }

        @Override
        public void cancel() {
            // Takes effect on the next run, which clears currentAnimation without applying a step.
            finished = true;
        }

        @Override
        public void run() {
            // Stops without a final layout if the view has switched to another pager, the sheet is
            // not aligned, or the animation was cancelled or has ended; this path fires no
            // completion notifiers.
            if (book != bookView.getPager() || !book.isSheetAligned() || finished) {
                currentAnimation = null;
                return;
            }
            remainingMs -= durationMs;
            currentScale += scaleStep;
            // The last frame snaps to the exact target, which discards float drift from the
            // repeated additions.
            if (remainingMs <= 0) {
                currentScale = targetScale;
                finished = true;
            }
            synchronized (SheetLayout.lock) {
                // When the zoom does not change, the extents do not move either, so the ratio
                // method would not pan. The offset instead moves linearly by one tenth of the
                // distance per frame (300 / 30 = 10).
                if (scaleStep == 0) {
                    currentX += (targetX - originX) / (300 / durationMs);
                    currentY += (targetY - originY) / (300 / durationMs);
                } else {
                    // The extent before this frame's zoom minus the extent after it, times the
                    // ratio, gives this frame's offset change; it is negative when zooming in.
                    float prevMaxWidth = Math.max(book.pageSize.width * book.sheetSlots[1].getOsdScale(false),
                                    book.sheetSlots[1].getTotalWidth(false));
                    float prevMaxHeight = Math
                            .max(book.pageSize.height * book.sheetSlots[1].getOsdScale(false),
                                    book.sheetSlots[1].getMaxContentHeight(false));
                    book.setZoom(currentScale);
                    float x1 = prevMaxWidth
                            - Math.max(book.pageSize.width * book.sheetSlots[1].getOsdScale(false),
                                    book.sheetSlots[1].getTotalWidth(false));
                    float y1 = prevMaxHeight
                            - Math.max(book.pageSize.height * book.sheetSlots[1].getOsdScale(false),
                                    book.sheetSlots[1].getMaxContentHeight(false));
                    currentX += x1 * ratioX;
                    currentY += y1 * ratioY;
                }
                if (remainingMs <= 0) {
                    currentX = targetX;
                    currentY = targetY;
                }
                // The offset is applied while the lock is still held, and then the sheets are
                // rebuilt.
                book.setScrollOffset(currentX, currentY, false);
                book.refreshSheets();
            }
            bookView.requestRender();
            bookView.getOnDrawingAreaChangedNotifier().notifyDrawingAreaChanged();
            // Only the final frame fires the settled and changed notifiers and frees the slot;
            // every other frame reposts itself.
            if (finished) {
                final BookView.PageManipulationNotifier pageManipulationCompleteNotifier = bookView.getPageManipulationCompleteNotifier();
                pageManipulationCompleteNotifier.notifyIfSettled();
                pageManipulationCompleteNotifier.notifyIfChanged();
                currentAnimation = null;
            } else {
                // Invalidate the view to request another onDraw() call
                bookView.postInvalidate();
                // Run this again on the next animation frame.
                bookView.postOnAnimation(this);
            }
        }
    }

    @NonNull
    public final BookView bookView;
    /**
     * Holds the animation in progress; animations set it to null when they finish or abort.
     */
    public PageAnimation currentAnimation;

    public PageAnimationController(@NonNull BookView bookView) {
        this.bookView = bookView;
    }

    public boolean isAnimating() {
        // The slot is read once into a local, so the null check and isRunning use the same object
        // even if an animation clears the slot in the meantime.
        final PageAnimation animation = currentAnimation;
        return animation != null && animation.isRunning();
    }
}
