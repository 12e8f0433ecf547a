/*
 * Lays out a book's pages as a strip of sheets and keeps three reusable slots (previous, current
 * and next) loaded around the current sheet. rebuildSheetList merges the data source's pages with
 * configured blank pages into the sheet list and hands it to PageLoader, whose page sizes feed the
 * size-based metrics, which throw until the loader is ready. Scroll input goes through scrollBy or
 * setCurrentPageAt into applyScroll. applyScroll stores the global offsets, rotates the slots when
 * the sheet changes, and calls layoutSheets, which fills each slot through placeSheet and
 * loadPageInto. Offsets, slots and the current page change under the static lock. startWorkers and
 * stopWorkers start and stop the tile worker threads.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import error.BitmapLoadException;
import jp.welvimex.android.chogazo.core.BookView.PageStatus;
import jp.welvimex.android.chogazo.core.BookView.ScaleType;
import pagerender.ApplyPagesTask;
import pagerender.ApplyViewportTask;
import pagerender.InvalidateTask;
import pagerender.LoadPageTask;
import pagerender.PageKey;
import pagerender.PagePlacement;
import pagerender.PageSource;
import pagerender.PageState;
import pagerender.SinglePageTexture;
import pagerender.StaticPage;
import app.texture.DecodeWorker;
import app.texture.FloatSize;
import app.texture.GlExecutor;
import app.texture.LoadWorker;
import app.texture.QueueWorker;
import app.texture.SetupCallback;
import app.texture.Size;
import texture.TileConfig;
import app.texture.TileManager;
import app.texture.TileManager2;
import util.KeyUtils;
import util.PathUtils;

public final class SheetLayout {

	/**
	 * Static, so every SheetLayout instance shares this one monitor; it guards the offsets, the
	 * slot array and the current page.
	 */
	public static final Object lock = new Object();

	public final PageLoader pageCache;
	public final pagerender.PageLayout dataSource;
	public final TileManager workerPool;
	public final BookView bookView;

	public final PageKey[] blankPages;

	/**
	 * Ordered by sheet index, which never decreases. getSheetCount, getSheetIndex and the item
	 * scans in scrollBy and placeSheet depend on that order.
	 */
	public List<PagePlacement> sheets;

	/** Previous, current and next sheet; the current sheet is at index 1 */
	public final PageLayout[] sheetSlots;

	public final CopyOnWriteArrayList observers;

	public Size pageSize;
	/**
	 * Global scroll position in strip coordinates; subtracting getSheetX/getSheetY of the current
	 * sheet gives the position inside that sheet.
	 */
	public float offsetX, offsetY;

	/** Current page index */
	public int currentPage;

	/** Sheet index of the page that was current before the last page change */
	public int currentSheet;

	/** Current page before updating currentPage */
	public int previousPage = -1;

	/** True when pages run right to left */
	public boolean rtl;

	/** Sheet index of the first sheet item */
	public int firstPageIndex;

	/**
	 * Holds a STATE_* value; isReady treats 0 and STATE_UNINITIALIZED as not ready, so both
	 * INITIALIZED and READY count as ready.
	 */
	public int loadState;
	private static final int STATE_UNINITIALIZED = 1;
	private static final int STATE_INITIALIZED = 2;
	private static final int STATE_READY = 3;

	/**
	 * True between startWorkers and stopWorkers, so that repeated calls of either do nothing.
	 */
	public boolean rendering;

	public SheetLayout(@NonNull BookView bookView, @NonNull pagerender.PageLayout dataSource) {
		this.bookView = bookView;
		this.dataSource = dataSource;

		// Page sizes come from this loader; most metric methods throw IllegalStateException until
		// its ready flag is set again after each ApplyPagesTask or ApplyViewportTask.
		pageCache = new PageLoader(dataSource.getDecoder(), bookView.getLoadExecutor());
		pageCache.listener = new LoadListener();
		pageCache.callback = new LayoutListener();
		observers = new CopyOnWriteArrayList();
		setState(STATE_UNINITIALIZED);

		// Check blank pages
		PageKey[] pages = bookView.getBlankPageData();
		if (pages == null || pages.length == 0) {
			blankPages = null;
		} else {
			// Copied so later changes to the view's array do not alter the layout; a null entry is
			// rejected because rebuildSheetList and addBlankPages read pageIndex of each entry.
			blankPages = Arrays.copyOf(pages, pages.length);
			for (PageKey blankPage : blankPages) {
				if (blankPage == null) {
					throw new IllegalArgumentException();
				}
			}
		}

		// Must run before any metric call, since sheets, rtl and firstPageIndex are set only here.
		rebuildSheetList();
		currentSheet = 0; // Reset

		GlExecutor handler = bookView.getGlHandler();
		TileCallback listener = new TileCallback() {
			@Override
			public void onError(@NonNull String id, @NonNull Throwable e) {
				// These exceptions are not recoverable
				if (e instanceof UnsupportedOperationException || e instanceof ClassNotFoundException || e instanceof NoClassDefFoundError) {
					// Rethrown so these errors are not reported as a per-page load failure.
					throw new RuntimeException(e);
				}
				String name = KeyUtils.keyOf(id);
				// The id has the form "pageNum_key" built in loadPageInto, so the text before the
				// first underscore is the item index; for example "12_cover" gives 12.
				int index = Integer.parseInt(id.substring(0, id.indexOf("_")));
				BookView view = SheetLayout.this.bookView;
				// A BitmapLoadException passes through unchanged; an OutOfMemoryError and any
				// other throwable are each wrapped with their own error code.
				BitmapLoadException error = e instanceof BitmapLoadException ? (BitmapLoadException) e
						: e instanceof OutOfMemoryError ? new BitmapLoadException(1, name, e) : new BitmapLoadException(999999, name, e);
				for (BookView.PageStateListener errorListener : view.pageStateListeners) {
					errorListener.onStatus(error, index);
				}
				// Requests a redraw once every listener has been told about the error.
				SheetLayout.this.bookView.requestRenderIfIdle();
			}
		};
		TileConfig config = new TileConfig();
		// startWorkers fills the worker array in this order: 2 load, 2 decode and 3 draw threads,
		// at indices 0–1, 2–3 and 4–6.
		config.loadThreads = 2;
		config.decodeThreads = 2;
		config.drawThreads = 3;
		workerPool = new TileManager(dataSource.getDecoder().listener, config);
		// Exactly three slots: index 0 and 2 are the neighbours and index 1 is the current sheet;
		// applyScroll rotates them in place rather than allocating new ones.
		sheetSlots = new PageLayout[3];
		for (int i = 0; i < 3; i++) {
			sheetSlots[i] = new PageLayout(handler, workerPool, listener);
		}
	}

	/**
	 * Distance along the reading axis between the global offset and the current sheet's origin; 0
	 * means the strip is aligned on a sheet boundary, which several methods test before acting.
	 */
	public final float getScrollExtent() {
		return bookView.verticalScroll ? offsetY - getSheetY(getCurrentSheetIndex()) : offsetX - getSheetX(getCurrentSheetIndex());
	}

	/*-- Single and double-page metrics calculations --*/

	/** @return Sheet count (for both single and double-page mode) */
	public final int getSheetCount() {
		// The items are sorted by sheet index, so the last item holds the largest one. For
		// example, items on sheets 0,0,1,2,2 give 2 - 0 + 1 = 3.
		if (bookView.isSpreadEnabled()) {
			PagePlacement lastSheet = sheets.get(sheets.size() - 1);
			return lastSheet.index - firstPageIndex + 1;
		} else {
			// One page per sheet
			return sheets.size();
		}
	}

	/**
	 * Maps an item index to its sheet index; with spreads off each item is its own sheet, so the
	 * value passes through unchanged.
	 */
	public final int getSheetIndex(int pageIndex) {
		if (bookView.isSpreadEnabled()) {
			PagePlacement item = getSheetItem(pageIndex);
			if (item == null) {
				// Thrown instead of returning a value, so callers must pass an index inside the
				// item list.
				throw new IllegalStateException("SheetItem not found, pageIndex=" + pageIndex);
			}
			return item.index - firstPageIndex;
		} else {
			return pageIndex;
		}
	}

	/**
	 * Returns X position of a sheet<br>
	 * Note that the X position is ZERO when in vertical scroll
	 */
	public final float getSheetX(int sheetIndex) {
		if (bookView.verticalScroll) {
			// Is vertical
			return 0;
		}

		final int sheetCount = getSheetCount();
		if (sheetIndex < 0 || sheetIndex >= sheetCount) {
			throw new IllegalArgumentException("sheetIndex=" + sheetIndex + ", sheetCount=" + sheetCount);
		}

		float sheetX = 0; // [out]
		// Horizontal sheets are laid from the far end, so with left-to-right reading sheet 0 has
		// the largest X. For example, with 3 single pages 100 wide and a gap of 10, left-to-right
		// gives sheet 0 at 220 and sheet 2 at 0; right-to-left gives the reverse.
		if (isSpreadMode()) {
			// Spread mode
			float totalWidth = getPagesExtent(getSheetCount() - 1, false);
			// The last sheet's start in the strip is the total width less one frame width; the
			// extents of the sheets between it and this one are then subtracted.
			sheetX += totalWidth - pageSize.width;
			if (rtl && sheetIndex + 1 < sheetCount || !rtl && sheetIndex > 0) {
				// With right-to-left reading this subtracts the widths of the sheets after this
				// one (sum from sheetIndex + 1 to the end); otherwise it subtracts the widths of
				// the sheets before it.
				sheetX -= getPagesExtent(rtl ? sheetIndex + 1 : sheetIndex - 1, rtl);
			}
		} else {
			// Single page mode
			sheetX += pageSize.width * (rtl ? sheetIndex : sheetCount - sheetIndex - 1);
		}
		sheetX += bookView.getPageGap() * (rtl ? sheetIndex : sheetCount - sheetIndex - 1);
		return sheetX;
	}

	/**
	 * Returns Y position of a sheet<br>
	 * Note that the Y position is zero when in horizontal scroll
	 */
	public final float getSheetY(int sheetIndex) {
		if (!bookView.verticalScroll) {
			return 0;
		}

		// Negated on return so that later sheets lie at more negative Y. For example, height 1000
		// and gap 20 put sheet 2 at -2040.
		float sheetY = 0; // [out];
		if (isSpreadMode()) {
			sheetY += sheetIndex > 0 ? getPageOffset(sheetIndex - 1) : 0;
		} else {
			sheetY += pageSize.height * sheetIndex;
		}
		sheetY += bookView.getPageGap() * sheetIndex;
		return -sheetY;
	}

	@NonNull
	public final FloatSize getPageSize(int pageIndex) {
		PageLoader loader = pageCache;
		boolean spreadLayout = bookView.isSpreadEnabled();
		ScaleType scaleType = bookView.getScaleType();
		if (!loader.ready) {
			throw new IllegalStateException();
		}
		// The pageIndex is used directly as a position in the loader's size list, so callers pass
		// sheet indices here.
		return loader.getPageSizes(spreadLayout, scaleType).get(pageIndex);
	}

	@Nullable
	public final ImageMap.Link getLinkAt(float x, float y) {
		// Only the current sheet is hit-tested, so links on the partly visible neighbours are
		// never returned.
		PageLayout center = sheetSlots[1];
		int pageId = center.indexAt(x, y);
		if (pageId == -1) {
			return null;
		} else if (center.getPageImage(pageId) != null) {
			return null;
		}

		PagePlacement item = getSheetItem(pageId);
		if (item == null) {
			return null;
		}
		ImageMap image = item.source.getImage();
		if (image == null) {
			return null;
		}

		// Convert to page image coordinates
		PointF pt = null;
		// Coordinates are converted only once the center has been scaled; before that pt stays
		// null and the method returns null.
		if (center.scaled) {
			for (PageState page : center.pages) {
				if (page.matchesRequest(pageId)) {
					// Combines the fit scale with the page's own zoom. The page origin
					// (getDocHeight for X, scratchA.y for Y) is subtracted first, then the result
					// is divided to reach unscaled image pixels.
					float zoom = page.getScale(false) * page.zoom;
					pt = new PointF(
							(x - page.getDocHeight()) / zoom,
							(y - page.document.scratchA.y) / zoom);
					break;
				}
			}
		}
		if (pt == null) { return null; }

		// Topmost area wins
		ImageMap.Link hit = null;
		for (int i = image.links.size() - 1; i >= 0; i--) {
			ImageMap.Link click = image.links.get(i);
			boolean hit2 = false;
			for (ImageMap.Area region : click.areas) {
				if (region.contains(pt)) {
					hit2 = true;
					break;
				}
			}
			if (hit2) {
				hit = click;
				break;
			}
		}
		return hit;
	}

	public final void updateSheet(@NonNull PageLayout slot, boolean skipResetZoom) {
		// Nothing happens before the first layout is ready, so callers can invoke this freely
		// during startup.
		if (!isReady()) {
			return;
		}
		ScaleType scaleType;
		synchronized (lock) { // All dependent fields are covered with this lock
			if (!skipResetZoom) {
				// Resets the slot to its unzoomed scale unless the caller asked to keep the
				// current zoom, for example while refreshing neighbours in keepScale mode.
				slot.setZoom(1.0f);
			}
			scaleType = getFitScaleType(slot);
			// fitScaleType is null in spread mode
			slot.setFitMode(scaleType != null ? scaleType : bookView.getScaleType());
			if (!slot.laidOut) {
				// A slot still loading keeps only the new fit mode. It is positioned later, when
				// updateSheet runs again, and this early return also skips the notifications
				// below.
				return;
			}

			updateSheetPosition(slot, skipResetZoom);
		}

		// Checked outside the lock: applyScroll may rotate the slots afterwards, so this captures
		// which slot was the center at this moment.
		boolean isCenter = slot == sheetSlots[1];
		bookView.drawingAreaNotifier.notifyDrawingAreaChanged();
		if (isCenter) {
			BookView.PageManipulationNotifier callback = bookView.pageManipulationNotifier;
			// Settled and changed notifications are held back while the user is touching or an
			// animation runs, so listeners see only resting states.
			if (!callback.touching && !bookView.isAnimating()) {
				callback.notifyIfSettled();
				callback.notifyIfChanged();
			}
		}

		// Remember the fit scale type of this page
		if (scaleType != null) {
			PageSource source = slot.pages[0].source;
			if (source != null) {
				String location = source.getLocation();
				BookView.PendingPageMap pendingPages = bookView.pendingPageMap;
				SheetLayout pager = bookView.pager;
				if (pager != null) {
					BookView.PendingPage pendingPage = new BookView.PendingPage(location, scaleType);
					PagePlacement current = pager.getSheetItem(bookView.getCurrentPageIndex());
					// If the page whose fit was found is the current one, listeners are told now;
					// otherwise the entry waits in the pending map under the page's location.
					if (location.equals(current != null ? current.source.getLocation() : null)) {
						pendingPages.notifyPageLoaded(pendingPage);
					} else {
						pendingPages.pages.put(location, pendingPage);
					}
				}
			}
		}
	}

	/**
	 * Updates all sheets; the center sheet is updated last
	 */
	public final void updateAllSheets(boolean skipResetZoom) {
		// The neighbours are updated first, so the center's settled and changed notifications fire
		// after both neighbours already have their new positions.
		for (PageLayout sheet : sheetSlots) {
			if (sheet != sheetSlots[1]) {
				updateSheet(sheet, skipResetZoom);
				sheet.resetPageBounds();
			}
		}

		final PageLayout center = sheetSlots[1];
		updateSheet(center, skipResetZoom);
		center.resetPageBounds();
	}

	/**
	 * A helper method for updateSheet(PageLayout, boolean), sets the scroll
	 * position of the sheet and clamps its offsets to the bounded area
	 */
	public final void updateSheetPosition(@NonNull PageLayout sheet, boolean skipResetZoom) {
		// Position of the global offset inside the current sheet; every slot receives the same
		// scroll value, and the slot's own offsets are derived below.
		float sheet1X = offsetX - getSheetX(getCurrentSheetIndex());
		float sheet1Y = offsetY - getSheetY(getCurrentSheetIndex());
		sheet.scrollX = sheet1X;
		sheet.scrollY = sheet1Y;
		sheet.updatePageOffsets();

		if (isSpreadMode()) {
			// Spread mode; completely based on X-Y offset
			return;
		}

		final boolean isVertical = bookView.verticalScroll;
		boolean isPreviousSheet = false;
		// This runs once and tests only slot 0, the previous neighbour.
		for (int k = 0; k >= 0; k--) {
			if (sheet == sheetSlots[k]) {
				isPreviousSheet = true;
				break;
			}
		}

		boolean isNextSheet = false;
		if (!isPreviousSheet) {
			// Likewise tests only slot 2, the next neighbour.
			for (int k = 2; k < 3; k++) {
				if (sheet == sheetSlots[k]) {
					isNextSheet = true;
					break;
				}
			}
		}

		float offsetX2;
		float offsetY2;
		if (isPreviousSheet) {
			// The previous sheet in vertical mode is shown scrolled to its bottom. For example,
			// frame height 1000, zoom 1.5 and content 1400 give 1000 - max(1500, 1400) = -500.
			offsetY2 = isVertical ? pageSize.height - Math.max(pageSize.height * sheet.getOsdScale(false), sheet.getMaxContentHeight(false)) : 0;
			offsetX2 = isVertical && !rtl ? getMinSheetOffset(sheet) : 0;
			// With the zoom kept, the neighbour copies the center's cross-axis offset, so moving
			// to it does not jump sideways.
			if (isVertical && skipResetZoom) {
				offsetX2 = sheetSlots[1].offsetX;
			}
			if (!isVertical && skipResetZoom) {
				offsetY2 = sheetSlots[1].offsetY;
			}
		} else if (isNextSheet) {
			// The next sheet starts at its top, and horizontally at its far end unless reading is
			// vertical and left-to-right.
			float nextX = isVertical && !rtl ? 0 : getMinSheetOffset(sheet);
			offsetX2 = isVertical && skipResetZoom ? sheetSlots[1].offsetX : nextX;
			offsetY2 = isVertical || !skipResetZoom ? 0 : sheetSlots[1].offsetY;
		} else {
			// Center sheet
			if (sheet1Y < 0 || (sheet1Y == 0 && sheet.flipped)) {
				offsetY2 = pageSize.height - Math.max(pageSize.height * sheet.getOsdScale(false), sheet.getMaxContentHeight(false));
			} else {
				offsetY2 = 0;
			}
			// The center is pushed to its minimum X when scrolled past its origin, or when
			// layoutSheets marked it with needsLayout at an exact boundary.
			if (sheet1X < 0 || (sheet1X == 0 && sheet.needsLayout)) {
				offsetX2 = getMinSheetOffset(sheet);
			} else {
				offsetX2 = 0;
			}
		}

		// Restrict X, Y offsets
		if (offsetX2 > 0) {
			offsetX2 = 0;
		} else {
			float minOffsetX = getMinSheetOffset(sheet);
			if (offsetX2 < minOffsetX) {
				offsetX2 = minOffsetX;
			}
		}
		if (offsetY2 > 0) {
			offsetY2 = 0;
		} else {
			float bottomOffset = pageSize.height - Math.max(pageSize.height * sheet.getOsdScale(false), sheet.getMaxContentHeight(false));
			if (offsetY2 < bottomOffset) {
				offsetY2 = bottomOffset;
			}
		}
		sheet.offsetX = offsetX2;
		sheet.offsetY = offsetY2;
		sheet.updatePageOffsets();
	}

	public final boolean isCenterReady() {
		// The center must also be laid out, meaning its page has loaded and been positioned.
		return isReady() && sheetSlots[1].laidOut;
	}

	public final void setPageSize(int width, int height) {
		Size current = pageSize;
		// Only a real change of size invalidates the layout, since each change drops the loader's
		// ready flag and forces a new viewport pass.
		if (current == null || current.width != width || current.height != height) {
			pageSize = new Size(width, height);
			setState(STATE_UNINITIALIZED);
			for (final PageLayout slot : sheetSlots) {
				for (final PageState page : slot.pages) {
					TileManager2 document = page.document;
					// Rejects zero or negative sizes before any page surface receives the new
					// size.
					if (width < 1 || height < 1) {
						throw new IllegalArgumentException("width=" + width + ", height=" + height);
					}
					document.surface = new Size(width, height);
				}
			}
			PageLoader loader = pageCache;
			// Cleared before posting, so that metric calls made before ApplyViewportTask runs
			// throw instead of using sizes for the old viewport.
			loader.ready = false;
			loader.handler.post(new ApplyViewportTask(loader, width, height));
		}
	}

	public final void refreshSheets() {
		for (PageLayout sheet : sheetSlots) {
			// The center sheet is skipped
			if (!isSpreadMode() && bookView.keepScale && sheet != sheetSlots[1]) {
				updateSheet(sheet, true);
			}
		}
	}

	public final void rebuildSheetList() {
		List<PagePlacement> items = dataSource.getPages();
		if (blankPages != null) {
			// Sheet indices are renumbered here, because blank pages take sheets of their own. For
			// example, one header blank plus one blank after physical page 0 give: blank on sheet
			// 0, page 0 on sheet 1, blank on sheet 2, and page 1 on sheet 3.
			ArrayList<PagePlacement> items2 = new ArrayList<PagePlacement>(items.size() + blankPages.length);
			// Add header blank
			int count = 0;
			for (PageKey page : blankPages) {
				// A pageIndex of -1 marks a blank placed before the first page; -2 marks one after
				// the last page; any other value is the physical page that the blank follows.
				if (page.pageIndex == -1) {
					items2.add(new StaticPage(page.key, count));
					count++;
				}
			}
			int count2 = items.size();
			for (int p = 0; p < count2; p++) {
				PagePlacement phys = items.get(p);
				// Copies the placement with the renumbered sheet index, leaving the data source's
				// own list unchanged.
				items2.add(new PagePlacement(phys.source, phys.side, count, phys.span, phys.flags));

				// Blank pages placed after this page
				int count3 = addBlankPages(items2, p, count);
				// Without blanks, a following page on the same sheet shares the sheet index
				if (count3 == 0 && p + 1 < count2) {
					PagePlacement phys2 = items.get(p + 1);
					// The two halves of a spread share one sheet index, so both receive the same
					// count; blanks for the pair are taken from the second page.
					if (phys.index == phys2.index) {
						items2.add(new PagePlacement(phys2.source, phys2.side, count, phys2.span, phys2.flags));
						p++;
						count3 = addBlankPages(items2, p, count);
					}
				}
				// Advance the sheet index past this sheet and its blanks
				count += count3 + 1;
			}

			// Add trailer blank
			for (PageKey page : blankPages) {
				if (page.pageIndex == -2) {
					items2.add(new StaticPage(page.key, count));
					count++;
				}
			}
			items = items2;
		}

		sheets = items;
		rtl = dataSource.isReversed();
		// The first item's sheet index becomes the base that getSheetIndex subtracts, so sheet
		// indices start at 0 even when the source's indices do not.
		firstPageIndex = sheets.get(0).index;

		PageLoader loader = pageCache;
		List<PagePlacement> sheetList = sheets;
		boolean spreadMode = isSpreadMode();
		// Clears the ready flag before the list is handed over, so size queries block until
		// ApplyPagesTask has rebuilt the sizes for the new list.
		loader.ready = false;
		loader.handler.post(new ApplyPagesTask(loader, sheetList, spreadMode));
	}

	public final void refreshPage(boolean resetZoom) {
		// Any scroll or fling in progress is stopped first, so it cannot move the offsets while
		// the page is re-applied.
		bookView.abortScroll();

		// Cancel pending fling
		PageAnimationController.PageAnimation animation = bookView.animationController.currentAnimation;
		if (animation != null) {
			animation.cancel();
		}

		// Returns false when there is no page size yet or, in spread mode, while sizes are still
		// loading; the state then stays uninitialized.
		if (setCurrentPageAt(currentPage)) {
			setState(STATE_INITIALIZED);
		}
		// Passing true lays out the center as if it were freshly opened, rather than as the result
		// of moving back.
		layoutSheets(true);

		for (PageLayout sheet : sheetSlots) {
			if (resetZoom) {
				updateSheet(sheet, false);
			}
			sheet.resetPageBounds();
		}

		bookView.requestRender();

		// Tells listeners only when the page differs from the one last reported through
		// setCurrentPage.
		if (setCurrentPage(currentPage)) {
			bookView.notifyPageChanged();
		}

		// Init complete (could be STATE_READY already)
		if (loadState == STATE_INITIALIZED) {
			setState(STATE_READY);
		}

		BookView.SwipeState transition = bookView.swipeState;
		SheetLayout pager = bookView.pager;
		// Records the current sheet as the start point for the next swipe gesture.
		if (BookView.isPagerReady(pager)) {
			transition.startPageIndex = pager.getCurrentSheetIndex();
		}
	}

	public final boolean setCurrentPageAt(int index) {
		if (pageSize == null) {
			return false;
		}
		// In spread mode sizes are required, so the method posts a PageLoadTask to load them,
		// marks the layout uninitialized, and returns false.
		if (isSpreadMode() && !pageCache.ready) {
			setState(STATE_UNINITIALIZED);
			PageLoader loader = pageCache;
			loader.handler.post(new PageLoadTask(loader));
			return false;
		}
		synchronized (lock) {
			if (isSpreadMode()) {
				// Spread mode always jumps at zoom 1, since page positions are computed from the
				// zoomed page sizes.
				setZoom(1.0f);
			}

			// Ensure page is index is within range
			int pageIndex = index < 0 ? 0 : index >= getItemCount() ? getItemCount() - 1 : index;
			int x = getSheetIndex(pageIndex); // Sheet index to x
			// Aims at the start of the sheet, then clamps X to [getMinScrollX, getMaxScrollX] and
			// Y to [getMinScrollY, 0].
			float topOffset = getPageX(x, true);
			final float minOffsetX = getMinScrollX();
			if (topOffset < minOffsetX) {
				topOffset = minOffsetX;
			} else {
				float minOffsetX2 = getMaxScrollX();
				if (topOffset > minOffsetX2) {
					topOffset = minOffsetX2;
				}
			}
			float leftOffset = getPageY(x, true);
			final float minOffsetY = getMinScrollY();
			if (leftOffset < minOffsetY) {
				leftOffset = minOffsetY;
			} else {
				float minOffsetY2 = 0;
				if (leftOffset > minOffsetY2) {
					leftOffset = minOffsetY2;
				}
			}

			// When the layout is ready, the offsets already match and the page is unchanged,
			// nothing is re-applied; spread mode always re-applies.
			if (isSpreadMode() || !(offsetX == topOffset && offsetY == leftOffset && isReady()) || currentPage != pageIndex) {
				applyScroll(topOffset, leftOffset, pageIndex, true);
			}
			return true;
		}
	}

	public final void layoutSheets(boolean skipLayout) {
		if (!isReady()) {
			// Before the layout is ready every slot is cleared, so no stale page is drawn.
			for (PageLayout slot : sheetSlots) {
				slot.reset();
			}
			return;
		}

		if (!isSpreadMode()) {
			for (PageLayout slot : sheetSlots) {
				boolean isCurrentPage = slot == sheetSlots[1];
				boolean needLayout = false;
				if (isCurrentPage) {
					PagePlacement item = getSheetItem(currentPage);
					if (item == null) {
						throw new IllegalStateException("SheetItem not found, pageIndex=" + currentPage);
					}
					if (skipLayout) {
						// With spreads off, every item counts as side 1. On a fresh layout the
						// center starts at its far X edge for side 3, or for side 1 when reading
						// right-to-left; updateSheetPosition reads the flag.
						int side = bookView.isSpreadEnabled() ? item.side : 1;
						needLayout = side == 3 || side == 1 && rtl;
					} else {
						// True when the sheet moved back by one
						boolean movedBack = getCurrentSheetIndex() == currentSheet - 1;
						needLayout = rtl && !movedBack || !rtl && movedBack;
					}
				}
				slot.needsLayout = needLayout;

				boolean flipped = false;
				if (isCurrentPage) {
					if (getSheetItem(currentPage) == null) {
						throw new IllegalStateException("SheetItem not found, pageIndex=" + currentPage);
					}
					boolean isVertical = bookView.verticalScroll;
					boolean movedBack = getCurrentSheetIndex() == currentSheet - 1;
					// Only set when moving back in vertical mode, so the previous page is shown
					// from its bottom.
					flipped = !skipLayout && isVertical && movedBack;
				}
				slot.flipped = flipped;
			}
		}

		final int pageIndex = getCurrentSheetIndex();
		// Center slot
		placeSheet(sheetSlots[1], pageIndex, 0, 0, 0, 0);

		boolean isVertical = bookView.verticalScroll;
		if (isSpreadMode()) {
			// Calculate inner page offsets
			FloatSize size = getPageSize(pageIndex);
			int sheetCount = getSheetCount();
			float x1, y2;
			if (isVertical) {
				y2 = size.height;
				x1 = 0;
			} else {
				x1 = size.width;
				y2 = 0;
			}
			float y1 = 0;
			float dy = 0;
			float x2 = 0;
			float dx = 0;
			// Runs once (k = 1) with three slots. Slot 2 always gets the negative-X / positive-Y
			// side; it holds the next sheet in vertical or right-to-left layouts and the previous
			// sheet otherwise.
			for (int k = 1; k + 1 < 3; k++) {
				// Neighbour page numbers
				int gn = pageIndex + k, gp = pageIndex - k;
				FloatSize gnSize = (gn < sheetCount) ? getPageSize(gn) : null;
				FloatSize gpSize = (gp >= 0) ? getPageSize(gp) : null;

				if (isVertical) {
					y1 -= gpSize != null ? gpSize.height : 0;
					dy += bookView.getPageGap();
				} else {
					// The slot at negative X is moved left by the width of the sheet that it will
					// hold.
					x2 -= rtl ? (gnSize != null ? gnSize.width : 0) : (gpSize != null ? gpSize.width : 0);
					dx += bookView.getPageGap();
				}

				placeSheet(sheetSlots[k + 1], isVertical || rtl ? gn : gp, -dx, dy, x2, y2);
				placeSheet(sheetSlots[1 - k], isVertical || rtl ? gp : gn, dx, -dy, x1, y1);

				if (isVertical) {
					y2 += gnSize != null ? gnSize.height : 0;
				} else {
					x1 += rtl ? (gpSize != null ? gpSize.width : 0) : (gnSize != null ? gnSize.width : 0);
				}
			}

			// Positions every slot while keeping its zoom.
			updateAllSheets(true);
		} else {
			Size size = pageSize;
			// In single-page mode neighbours sit one frame plus one gap away. For example, width
			// 1080 and gap 20 put them at -1100 and +1100 on X.
			float nextX1 = isVertical ? 0 : size.width + bookView.getPageGap();
			float nextY1 = isVertical ? size.height + bookView.getPageGap() : 0;

			for (int k = 1; k + 1 < 3; k++) {
				int gn = isVertical || rtl ? pageIndex + k : pageIndex - k;
				int gp = isVertical || rtl ? pageIndex - k : pageIndex + k;
				float dx1 = -nextX1 * k;
				float dy1 = nextY1 * k;
				placeSheet(sheetSlots[k + 1], gn, dx1, dy1, 0, 0);

				float dx2 = nextX1 * k; float dy2 = -nextY1 * k;
				placeSheet(sheetSlots[1 - k], gp, dx2, dy2, 0, 0);
			}
		}
	}

	public final void scrollBy(float x, float y) {
		// Restrict offset to specific interval (max, min offset)
		float topOffset = offsetX - x;
		float leftOffset = offsetY - y;
		float minOffsetX = getMinScrollX();
		if (topOffset < minOffsetX) {
			topOffset = minOffsetX;
		} else {
			float minOffsetX2 = getMaxScrollX();
			if (topOffset > minOffsetX2) {
				topOffset = minOffsetX2;
			}
		}
		float minOffsetY = getMinScrollY();
		if (leftOffset < minOffsetY) {
			leftOffset = minOffsetY;
		} else {
			float maxOffsetY = 0;
			if (leftOffset > maxOffsetY) {
				leftOffset = maxOffsetY;
			}
		}

		// Just apply scroll if offset changed
		if (isSpreadMode() || !(offsetX == topOffset && offsetY == leftOffset && isReady())) {
			// Determine current page from offset
			int newPage;
			if (!isSpreadMode()) {
				float totalSize;
				float dragSize;
				float offset;
				if (bookView.verticalScroll) {
					// Vertical pages (single-page)
					totalSize = pageSize.height + bookView.getPageGap();
					offset = getSheetY(0);
					// The half-sheet shift makes the division below round to the nearest sheet.
					// For example, height 1000, gap 0 and offsetY -1400 give (0 + 1900) / 1000 =
					// 1.9, so sheet 1.
					dragSize = leftOffset - totalSize / 2.0f;
				} else {
					// Horizontal pages (single-page)
					totalSize = pageSize.width + bookView.getPageGap();
					offset = getSheetX(0);
					dragSize = (rtl ? -topOffset : topOffset) - totalSize / 2.0f;
				}
				// Horizontal example, right-to-left with width 1000 and gap 0: offsetX 1600 gives
				// dragSize -2100, so (0 + 2100) / 1000 = 2, the sheet starting at 2000.
				newPage = (int) ((offset - dragSize) / totalSize);
			} else {
				int sheetCount = getSheetCount();
				int gap = bookView.getPageGap();
				float gapSize = gap;
				float centerGap = gapSize / 2.0f;
				int index;
				if (bookView.verticalScroll) {
					// Spread mode; vertical scrolling
					float dragSize2 = leftOffset - pageSize.height / 2.0f;
					float offset2 = 0;
					for (index = 0; index < sheetCount; index++) {
						float height = getZoom() * getPageSize(index).height;
						// Walks down the zoomed sheets until the point half a frame below the top
						// falls inside one of them; half a gap on each side counts toward that
						// sheet.
						if (dragSize2 <= offset2 + centerGap && dragSize2 > offset2 - height - centerGap) {
							break;
						}
						offset2 -= height + gapSize;
					}
				} else {
					// Spread mode; horizontal scrolling
					int lastSheet = sheetCount - 1;
					// Total strip width including all gaps; when it is narrower than the frame,
					// the strip is centered.
					float totalWidth = getPagesExtent(lastSheet, false) + lastSheet * gap;
					float frameWidth = pageSize.width;
					float dragSize2 = frameWidth / 2.0f + topOffset;
					// Pages narrower than the frame are centered
					float offset2 = frameWidth <= totalWidth ? 0 : (frameWidth - totalWidth) / 2.0f;
					for (index = 0; index < sheetCount; index++) {
						// With left-to-right reading the walk starts at the last sheet, which is
						// leftmost, and the index is converted back below.
						float width = getZoom() * getPageSize(rtl ? index : sheetCount - index - 1).width;
						if (dragSize2 >= offset2 - centerGap && dragSize2 < offset2 + width + centerGap) {
							break;
						}
						offset2 += width + gapSize;
					}
					if (!rtl) {
						index = sheetCount - index - 1;
					}
				}
				// Clamps the result, since the walk ends at sheetCount when no sheet matched.
				newPage = index < 0 ? 0 : index >= sheetCount ? sheetCount - 1 : index;
			}

			// Convert the sheet index to the index of its first item
			if (bookView.isSpreadEnabled()) {
				int itemCount = getItemCount();
				int i = newPage;
				boolean found = false;
				// Starts at the item with the sheet's own number, since a sheet index is never
				// larger than the index of its first item. It then jumps ahead by the difference;
				// for example, sheet 3 read from item 3 on sheet 1 jumps to item 5.
				while (i < itemCount) {
					PagePlacement item = getSheetItem(i);
					if (item != null && newPage >= item.index - firstPageIndex) {
						if (newPage == item.index - firstPageIndex) {
							newPage = i;
							found = true;
							break;
						}
						i += newPage - (item.index - firstPageIndex);
						continue;
					}
					// Reached when an item's sheet is past the target, which only happens if the
					// list is not ordered by sheet.
					throw new IllegalStateException("Incorrect order of SheetItems");
				}
				if (!found) {
					throw new IllegalArgumentException("sheetIndex=" + newPage);
				}
			}

			// Moves to next page if sheet has changed
			boolean isAtBound = isReady() && getSheetIndex(currentPage) == getSheetIndex(newPage);
			if (bookView.isSpreadEnabled() && !isAtBound) {
				float dx = offsetX - topOffset;
				float dy = offsetY - leftOffset;
				// True when the move went back (X larger left-to-right, X smaller right-to-left,
				// or Y larger) or did not move. The current page then becomes the second item of a
				// two-item sheet.
				if (!(rtl && dx < 0) && !(!rtl && dx > 0) && !(dy > 0)) {
					PagePlacement item = getSheetItem(newPage);
					PagePlacement item2 = getSheetItem(newPage + 1);
					// Use the second page of the sheet
					if (item != null && item2 != null && item.index == item2.index) {
						newPage = newPage + 1;
					}
				}
			}
			// Passes false so layoutSheets can work out the direction of travel when it lays out
			// the center.
			applyScroll(topOffset, leftOffset, newPage, false);
		}
	}

	public final void setScrollOffset(float x, float y, boolean checkBounds) {
		// Clamps to the center's own range [minimum, 0] on each axis, which is the same rule as
		// updateSheetPosition.
		if (checkBounds) {
			PageLayout center = sheetSlots[1];
			if (x > 0) {
				x = 0;
			} else {
				float minOffsetX = getMinSheetOffset(center);
				if (x < minOffsetX) {
					x = minOffsetX;
				}
			}
			PageLayout center2 = sheetSlots[1];
			if (y > 0) {
				y = 0;
			} else {
				float bottomOffset = pageSize.height - Math.max(pageSize.height * center2.getOsdScale(false), center2.getMaxContentHeight(false));
				if (y < bottomOffset) {
					y = bottomOffset;
				}
			}
		}

		PageLayout center = sheetSlots[1];
		// Setting offsetX and offsetY should have a transaction
		int itemIndex = -1;
		// Both offsets and the page pick are done under the lock, so a layout pass never sees only
		// one of the new offsets.
		synchronized (lock) {
			center.offsetX = x;
			center.offsetY = y;
			center.updatePageOffsets();
			if (center.laidOut) {
				// Page crossing the horizontal center of the surface
				loop1: for (PageState page : center.pages) {
					Size surface = page.document.surface;
					float width = page.getScaledWidth(false);
					if (surface != null && width != 0) {
						float offsetX = page.getDocHeight();
						// The current page becomes the one whose scaled span covers the surface's
						// horizontal middle. For example, on a surface 1080 wide, the page
						// spanning 300 to 900 covers 540.
						if (offsetX <= surface.width / 2.0f && offsetX + width >= surface.width / 2.0f) {
							itemIndex = page.requestId;
							break loop1;
						}
					}
				}
			}
		}

		if (itemIndex != -1 && setCurrentPage(itemIndex)) {
			bookView.notifyPageChanged();
		}
	}

	public final void setHighlight(int itemIndex, @Nullable SinglePageTexture texture) {
		PageLayout slot = null;
		for (PageLayout sheet : sheetSlots) {
			boolean containsItem = false;
			for (PageState page : sheet.pages) {
				if (page.matchesRequest(itemIndex)) {
					containsItem = true;
					break;
				}
			}
			if (containsItem) {
				slot = sheet;
				break;
			}
		}
		if (slot != null) {
			for (PageState page : slot.pages) {
				if (page.matchesRequest(itemIndex)) {
					// Every page in the first slot that matches gets the texture; passing null
					// clears it.
					page.texture = texture;
				}
			}
		}
	}

	public final void placeSheet(@NonNull PageLayout slot, int pageNum, float x1, float y1, float x2, float y2) {
		float sheetWidth, sheetHeight;
		// A scroll-mode sheet with a valid index takes its own size; its height comes from the
		// frame unless the scale type is something other than FIT_CENTER.
		if (isSpreadMode() && (pageNum >= 0 && pageNum < getSheetCount())) {
			FloatSize size = getPageSize(pageNum);
			sheetWidth = size.width;
			sheetHeight = bookView.getScaleType() != ScaleType.FIT_CENTER ? size.height : pageSize.height;
		} else {
			sheetWidth = pageSize.width;
			sheetHeight = pageSize.height;
		}
		slot.viewWidth = sheetWidth;
		slot.viewHeight = sheetHeight;
		// These four values are the slot's placement from layoutSheets: a base offset from the
		// center, and margin values that depend on the neighbouring sheet's size.
		slot.baseX = x1;
		slot.baseY = y1;
		slot.marginX = x2;
		slot.marginY = y2;

		if (!bookView.isSpreadEnabled()) {
			PagePlacement item = getSheetItem(pageNum);
			if (item == null) {
				// An index outside the item list, such as -1 before the first sheet, leaves the
				// slot empty.
				slot.reset();
				return;
			}
			loadPageInto(slot, item, 0, pageNum);
			slot.pages[1].reset();
			if (item instanceof StaticPage) {
				// A static page is positioned at once, because loadPageInto posts an
				// InvalidateTask for it rather than a LoadPageTask.
				updateSheet(slot, isSpreadMode() || bookView.keepScale);
			}
		} else {
			int itemCount = getItemCount();
			int i = pageNum;
			while (i < itemCount) {
				PagePlacement item = getSheetItem(i);
				// An empty slot results when the scan runs past the list or overshoots, meaning no
				// item carries this sheet number.
				if (item == null || pageNum < item.index - firstPageIndex) {
					slot.reset();
					return;
				}
				if (pageNum == item.index - firstPageIndex) {
					loadPageInto(slot, item, 0, i);
					if (item instanceof StaticPage) {
						slot.pages[1].reset();
						updateSheet(slot, isSpreadMode() || bookView.keepScale);
						return;
					}

					// Second page of the same sheet
					PagePlacement item2 = getSheetItem(i + 1);
					// A following item with the same sheet number fills the second half of the
					// slot.
					if (item2 != null && pageNum == item2.index - firstPageIndex) {
						loadPageInto(slot, item2, 1, i + 1);
					} else {
						slot.pages[1].reset();
					}
					return;
				}
				// Skip items of earlier sheets
				i += pageNum - (item.index - firstPageIndex);
			}
			slot.reset();
		}
	}

	public final void loadPageInto(@NonNull PageLayout slot, @NonNull PagePlacement item, int spreadSide, int pageNum) {
		if (item instanceof StaticPage) {
			Size dim = pageSize;
			slot.offsetX = 0;
			slot.offsetY = 0;
			slot.laidOut = false;
			slot.scaled = false;
			PageState page = slot.pages[spreadSide];
			synchronized (page) {
				// A static page is marked loaded at once at frame size, with side 1; it has no
				// source or path, so no file is read.
				page.loadState = 2;
				page.requestId = pageNum;
				page.pageSize = dim;
				page.pageIndex = 1;
				page.loadedPath = null;
				page.source = null;
				page.visibleRect = null;
				page.zoom = 1.0f;
				page.offsetX = 0;
				page.offsetY = 0;
				page.texture = null; // Clears old texture
				page.handler.post(new InvalidateTask(page));
			}
		} else {
			Size dim;
			if (isSpreadMode()) {
				PageLoader loader = pageCache;
				if (!loader.ready) {
					throw new IllegalStateException();
				}
				// In spread mode the page dimensions come from the loader's array, indexed by item
				// number.
				dim = loader.bitmaps[pageNum];
			} else {
				dim = null;
			}
			PageSource source = item.source;
			int side = bookView.isSpreadEnabled() ? item.side : 1;
			PageState page = slot.pages[spreadSide];
			boolean foundPage;
			synchronized (page) {
				// Do nothing if the same page is already loaded with the same placement
				foundPage = page.requestId == pageNum && page.loadedPath != null
						&& source.getKey().equals(KeyUtils.keyOf(page.loadedPath))
						&& (dim == page.pageSize || dim != null && dim.equals(page.pageSize))
						&& side == page.pageIndex;
				if (!foundPage) {
					// Loads file image
					page.loadState = 3;
					page.requestId = pageNum;
					page.source = source;
					page.pageSize = dim;
					page.visibleRect = dim != null ? new Rect(0, 0, dim.width, dim.height) : null;
					page.pageIndex = side;
					page.zoom = 1.0f;
					page.offsetX = 0;
					page.offsetY = 0;
					page.texture = null; // Clears old texture
					// This id comes back through the tile error callback, which reads the item
					// index from the part before the underscore.
					String path = page.loadedPath = pageNum + "_" + source.getKey();
					page.handler.post(new LoadPageTask(page, path));
				}
			}
			if (!foundPage) {
				// Resets the slot's scroll only when a new page was requested; an unchanged page
				// keeps its position.
				slot.offsetX = 0;
				slot.offsetY = 0;
				slot.laidOut = false;
				slot.scaled = false;
			}
		}
	}

	/**
	 * Moves to the given offsets and page, and lays out the sheets again when the sheet changed
	 */
	public final void applyScroll(float offsetX, float offsetY, int currentPage, boolean skipLayout) {
		// Read before the offsets change, so the check below can see that the strip was aligned on
		// a sheet before this scroll.
		float oldScrollOffset = getScrollExtent();

		boolean notify;
		synchronized (lock) {
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			// Not being ready counts as a change, so the first call always lays out.
			boolean sheetChanged = !(isReady() && getSheetIndex(this.currentPage) == getSheetIndex(currentPage));
			// Within the same sheet nothing is laid out, unless the caller asked for a layout that
			// moves to a different page.
			if (!sheetChanged && (!skipLayout || this.currentPage == currentPage)) {
				notify = false;
			} else {
				if (sheetChanged) {
					// Rotate the slots so that loaded neighbours are reused
					final PageLayout[] slots = sheetSlots;
					// True when moving toward the sheet that slot 2 holds, as arranged by
					// layoutSheets.
					final boolean dir = bookView.verticalScroll || rtl ? this.currentPage < currentPage : this.currentPage > currentPage;
					if (slots.length >= 2) {
						// A forward move turns slots [A, B, C] into [B, C, A]. The old next slot
						// becomes the center and keeps its loaded page, while A is reused for the
						// far neighbour and refilled by layoutSheets.
						if (dir) {
							// Scrolling to next page
							final PageLayout slot = slots[0];
							for (int i = 0; i + 1 < slots.length; i++) {
								slots[i] = slots[i + 1];
							}
							slots[slots.length - 1] = slot;
						} else { // Scrolling to previous page
							final PageLayout slot = slots[slots.length - 1];
							for (int i = slots.length - 1; i - 1 >= 0; i--) {
								slots[i] = slots[i - 1];
							}
							slots[0] = slot;
						}
					}
				}

				notify = setCurrentPage(currentPage);
				layoutSheets(skipLayout);
			}

			// After leaving an aligned position in single-page mode, the sheets are updated again;
			// the center is included only when skipLayout is true.
			if (oldScrollOffset == 0.0f && !isSpreadMode()) {
				for (final PageLayout sheet : sheetSlots) {
					if (skipLayout || sheet != sheetSlots[1]) {
						updateSheet(sheet, bookView.keepScale);
					}
				}
			}
			final float x = this.offsetX - getSheetX(getCurrentSheetIndex());
			final float y = this.offsetY - getSheetY(getCurrentSheetIndex());
			// Adjust scroll offsets
			for (PageLayout sheet : sheetSlots) {
				sheet.scrollX = x;
				sheet.scrollY = y;
				sheet.updatePageOffsets();
			}
		}

		// Update transition state
		BookView.SwipeState transition = bookView.swipeState;
		SheetLayout pager = bookView.pager;
		// The swipe start page is recorded only while the strip is aligned on a sheet outside
		// scroll mode.
		if (BookView.isPagerReady(pager) && !bookView.isScrollMode() && pager.getScrollExtent() == 0) {
			transition.startPageIndex = pager.getCurrentSheetIndex();
		}
		// Notified after leaving the lock, so listeners that call back into this layout do not run
		// while it is held.
		if (notify) {
			bookView.notifyPageChanged();
		}
	}

	public final void setZoom(float zoom) {
		synchronized (lock) {
			// Spread mode and keepScale share one zoom across all slots; otherwise only the
			// current sheet zooms.
			if (isSpreadMode() || bookView.keepScale) {
				for (final PageLayout sheet : sheetSlots) {
					sheet.setZoom(zoom);
				}
			} else {
				sheetSlots[1].setZoom(zoom);
			}
		}
	}

	public final void setState(@NonNull int state) {
		int oldState = loadState;
		loadState = state;
		// Posts to the main handler only on a real change, so calling with the same state
		// repeatedly causes no redraws.
		if (oldState != state) {
			BookView view = bookView;
			view.mainHandler.post(new StateChangeTask(view, state));
		}
	}

	/** @return Offset, based on spread coordinates */
	public final float findPageAt(float dx, float dy) {
		if (!isSpreadMode()) {
			throw new UnsupportedOperationException();
		}
		int gap = bookView.getPageGap();
		float offset = 0;
		if (bookView.verticalScroll) {
			int sheetCount = getSheetCount();
			for (int i = 0; i < sheetCount; i++) {
				FloatSize size = getPageSize(i);
				offset -= getZoom() * size.height;
				if (offset <= dy) {
					return gap * i;
				}
				offset -= gap;
				if (offset <= dy) {
					return gap * i + offset - dy + gap;
				}
			}
		} else {
			int sheetCount = getSheetCount();
			// The horizontal walk starts one frame to the left and visits sheets from the left, so
			// left-to-right reading begins with the last sheet.
			offset = -pageSize.width;
			for (int i = 0; i < sheetCount; i++) {
				FloatSize size = getPageSize(rtl ? i : sheetCount - i - 1);
				offset += getZoom() * size.width;
				if (offset >= dx) {
					return gap * i;
				}
				offset += gap;
				if (offset >= dx) {
					return gap * i + dx - offset + gap;
				}
			}
		}
		// A point beyond every sheet counts every gap.
		return getTotalGap();
	}

	/*-- Decoder and worker thread-related methods --*/

	public final void startWorkers() {
		// Any threads still alive are cancelled and interrupted before new ones start, and the
		// bitmap pools are emptied.
		if (!rendering) {
			TileManager manager = workerPool;
			for (QueueWorker worker : manager.workers) {
				if (worker != null) {
					worker.cancelled = true;
					worker.interrupt();
				}
			}
			manager.bitmapPools.clear();

			int base = 0;
			for (int i = 0; i < manager.config.loadThreads; i++) {
				manager.workers[base + i] = new LoadWorker(manager.owner, manager.loadQueue);
				manager.workers[base + i].start();
			}
			base += manager.config.loadThreads;
			for (int i = 0; i < manager.config.decodeThreads; i++) {
				// Decode and draw workers share the pools but read different queues and receive a
				// different last argument (8 versus 10).
				manager.workers[base + i] = new DecodeWorker(manager.owner, manager.decodeQueue, manager.bitmapPools, 8);
				manager.workers[base + i].start();
			}
			base += manager.config.decodeThreads;
			for (int i = 0; i < manager.config.drawThreads; i++) {
				manager.workers[base + i] = new DecodeWorker(manager.owner, manager.drawQueue, manager.bitmapPools, 10);
				manager.workers[base + i].start();
			}
		}
		rendering = true;
	}

	/**
	 * Stops the worker threads and releases the documents of all sheets
	 */
	public final void stopWorkers() {
		// Stops the workers, then posts a SetupCallback for each page document on its GL executor.
		if (rendering) {
			TileManager manager = workerPool;
			for (QueueWorker worker : manager.workers) {
				if (worker != null) {
					worker.cancelled = true;
					worker.interrupt();
				}
			}
			manager.bitmapPools.clear();
			for (PageLayout sheet : sheetSlots) {
				for (final PageState page : sheet.pages) {
					final TileManager2 document = page.document;
					GlExecutor handler = document.glRunner;
					handler.execute(new SetupCallback(document));
				}
			}
		}
		rendering = false;
	}

	/*-- Single and double-page metrics calculations --*/

	/**
	 * Returns the scaled width of several sheets
	 *
	 * @param sheetIndex Boundary sheet index
	 * @param up_to_page True to sum from sheetIndex to the last sheet, false to sum from the first sheet to sheetIndex
	 */
	public final float getPagesExtent(int sheetIndex, boolean up_to_page) {
		PageLoader loader = pageCache;
		boolean spreadLayout = bookView.isSpreadEnabled();
		ScaleType scaleType = bookView.getScaleType();
		if (!loader.ready) {
			throw new IllegalStateException();
		}
		ArrayList<FloatSize> sizes = loader.getPageSizes(spreadLayout, scaleType);
		int totalWidth = 0;
		if (up_to_page) {
			// Counts down from the last sheet to sheetIndex inclusive. For example, widths [100,
			// 200, 300] with sheetIndex 1 sum to 500 when true, and to 300 when false.
			for (int k = sizes.size(); --k >= sheetIndex; ) {
				totalWidth = (int) (totalWidth + sizes.get(k).width);
			}
		} else {
			for (int k = 0; k <= sheetIndex; k++) {
				totalWidth = (int) (totalWidth + sizes.get(k).width);
			}
		}
		float width = totalWidth;
		// Scaled by the center's zoom, so the result is in screen units.
		return getZoom() * width;
	}

	public final float getPageOffset(int sheetIndex) {
		PageLoader loader = pageCache;
		boolean spreadLayout = bookView.isSpreadEnabled();
		ScaleType scaleType = bookView.getScaleType();
		if (!loader.ready) {
			throw new IllegalStateException();
		}
		ArrayList<FloatSize> sizes = loader.getPageSizes(spreadLayout, scaleType);
		int pageOffset = 0;
		// Sums heights from sheet 0 through sheetIndex inclusive; getSheetY passes sheetIndex - 1
		// to get the height above a sheet.
		for (int k = 0; k <= sheetIndex; k++) {
			pageOffset = (int) (pageOffset + sizes.get(k).height);
		}
		return getZoom() * pageOffset;
	}

	/** @return True if the center sheet can still scroll in the given direction */
	public final boolean isAtEdge(float rawX, float rawY) {
		// Only an aligned single-page layout can report true; in scroll mode, or in the middle of
		// a sheet change, this always returns false.
		if (!isSpreadMode() && isReady() && getScrollExtent() == 0) {
			// A gesture off the reading axis counts as true at once.
			if (!bookView.isAlongReadingAxis(rawX, rawY)) {
				return true;
			}
			PageLayout sheet = sheetSlots[1];
			if (bookView.verticalScroll) {
				if (rawY > 0) {
					return sheet.offsetY < 0;
				}
				// For a downward-reading move, true while the center is above its bottom limit
				// (frame height less the zoomed content height).
				return sheet.offsetY > pageSize.height - Math.max(pageSize.height * sheet.getOsdScale(false), sheet.getMaxContentHeight(false));
			}
			// Horizontally, a positive rawX checks room toward offset 0, and a negative one checks
			// room toward the minimum offset.
			return rawX > 0 ? sheet.offsetX < 0 : sheet.offsetX > getMinSheetOffset(sheet);
		}
		return false;
	}

	@Nullable
	public final ScaleType getFitScaleType(@NonNull PageLayout slot) {
		// Spread mode never overrides the fit, so updateSheet falls back to the view's scale type.
		if (isSpreadMode()) {
			return null;
		}
		int pageNum = slot.getPageIndex(0);
		Size pageSize = null;
		for (final PageState page : slot.pages) {
			if (page.matchesRequest(pageNum)) {
				pageSize = page.getPageSize();
				break;
			}
		}
		PagePlacement item = getSheetItem(pageNum);
		if (item != null && pageSize != null) {
			// Flag 2 disables the override in portrait and flag 3 disables it in landscape.
			if (item.flags == 2 && !bookView.isLandscape()
					|| item.flags == 3 && bookView.isLandscape()) {
				return null;
			}
			float imageAspectRatio = (float) pageSize.width / pageSize.height;
			float screenAspectRatio = (float) this.pageSize.width / this.pageSize.height;
			int span = item.span;
			if (span == 2) {
				// Span 2 fits a page to the height only when it is wider than the screen. For
				// example, image 2000x1000 (ratio 2.0) on a 1080x1920 screen (ratio 0.5625) gives
				// FIT_HEIGHT.
				if (imageAspectRatio > screenAspectRatio) {
					return ScaleType.FIT_HEIGHT;
				}
			} else if (span == 3) {
				if (imageAspectRatio < screenAspectRatio) {
					return ScaleType.FIT_WIDTH;
				}
			} else if (span == 4) {
				// Can be wider or taller both
				if (imageAspectRatio > screenAspectRatio) {
					return ScaleType.FIT_HEIGHT;
				}
				if (imageAspectRatio < screenAspectRatio) {
					return ScaleType.FIT_WIDTH;
				}
			}
		}
		// Also returned while the page size is unknown, which happens before its load finishes,
		// and when the two aspect ratios are equal.
		return null;
	}

	public final float getCenterOffsetX() {
		return sheetSlots[1].offsetX;
	}

	public final float getCenterOffsetY() {
		return sheetSlots[1].offsetY;
	}

	/** @return Indices of the visible pages, or the current page if none */
	@NonNull
	public final ArrayList<Integer> getVisiblePageIndices() {
		ArrayList<Integer> indices = new ArrayList<Integer>(2);
		if (isSpreadMode()) {
			// Scroll mode shows all three slots, so each slot's two halves are collected; a
			// negative index marks an empty half.
			for (PageLayout slot : sheetSlots) {
				int first = slot.getPageIndex(0);
				if (first >= 0) {
					indices.add(Integer.valueOf(first));
				}
				int second = slot.getPageIndex(1);
				if (second >= 0) {
					indices.add(Integer.valueOf(second));
				}
			}
		} else {
			PageLayout center = sheetSlots[1];
			int first = center.getPageIndex(0);
			if (first >= 0) {
				indices.add(Integer.valueOf(first));
			}
			int second = center.getPageIndex(1);
			if (second >= 0) {
				indices.add(Integer.valueOf(second));
			}
		}
		if (indices.isEmpty()) {
			indices.add(Integer.valueOf(currentPage));
		}
		return indices;
	}

	public final float getPageX(int sheetIndex, boolean start) {
		float sheetX = getSheetX(sheetIndex);
		if (isSpreadMode() && !bookView.verticalScroll) {
			FloatSize size = getPageSize(sheetIndex);
			float width = getZoom() * size.width;
			// Centered when narrower than the frame
			if (pageSize.width > width) {
				sheetX += (pageSize.width - width) / 2.0f;
			} else if (rtl && start || !rtl && !start) {
				if (pageSize.width < width) {
					sheetX += pageSize.width - width;
				}
			}
		}
		return sheetX;
	}

	public final float getPageY(int sheetIndex, boolean start) {
		float sheetY = getSheetY(sheetIndex);
		if (isSpreadMode() && bookView.verticalScroll) {
			FloatSize size = getPageSize(sheetIndex);
			float height = getZoom() * size.height;
			// Centered when lower than the frame
			if (pageSize.height > height) {
				sheetY += (pageSize.height - height) / 2.0f;
			} else if (start) {
				// Sheet starts at the top of the screen
			} else {
				// Sheet ends at the bottom of the screen
				if (pageSize.height < height) {
					sheetY += pageSize.height - height;
				}
			}
		}
		return sheetY;
	}

	public final float getMaxScrollX() {
		if (isSpreadMode()) {
			if (bookView.verticalScroll) {
				return 0;
			}
			float width = getPagesExtent(getSheetCount() - 1, false) + getTotalGap();
			if (width < pageSize.width) {
				// A strip narrower than the frame scrolls no further than 0 when reading
				// right-to-left; left-to-right, the limit is negative, so the strip stays at the
				// right side.
				return !rtl ? width - pageSize.width : 0;
			}
		} else if (bookView.verticalScroll) {
			// No horizontal scroll in vertical mode
			return 0;
		}
		// Otherwise the limit is the X of the sheet with the largest position: the last sheet
		// right-to-left, sheet 0 left-to-right.
		return getSheetX(rtl ? getSheetCount() - 1 : 0);
	}

	/**
	 * @param sheet Sheet to measure
	 * @return Smallest X offset of the sheet
	 */
	public final float getMinSheetOffset(@NonNull PageLayout sheet) {
		int width = pageSize.width;
		// The frame width less the larger of the zoomed frame and the content width. For example,
		// frame 1000, zoom 1.2 and content 1100 give 1000 - 1200 = -200.
		return width - Math.max(sheet.getOsdScale(false) * width, sheet.getTotalWidth(false));
	}

	public final float getMinScrollX() {
		if (isSpreadMode()) {
			if (bookView.verticalScroll) {
				float width = pageSize.width;
				// Vertical scroll mode allows horizontal panning only by the zoomed overflow of
				// the frame. For example, width 1000 at zoom 2 gives -1000.
				return width - getZoom() * width;
			}
			// Content smaller than screen
			float extent = getPagesExtent(getSheetCount() - 1, false) + getTotalGap();
			if (extent < pageSize.width && !rtl) {
				return extent - pageSize.width;
			}
		}
		return 0;
	}

	public final float getMinScrollY() {
		if (isSpreadMode()) {
			if (bookView.verticalScroll) {
				float sizes = getPageOffset(getSheetCount() - 1) + getTotalGap();
				float height = pageSize.height;
				// The bottom limit is the frame height less the total content height, or 0 when
				// the content fits.
				return !(sizes < height) ? height - sizes : 0;
			}
			float height = pageSize.height;
			return height - getZoom() * height;
		}
		if (bookView.verticalScroll) {
			// Single-page vertical mode stops at the last sheet's Y.
			return getSheetY(getSheetCount() - 1);
		}
		return 0;
	}

	/*-- Common various helper methods --*/

	public final int getItemCount() {
		return sheets.size();
	}

	/** @return Total size of the gaps between all sheets */
	public final int getTotalGap() {
		int gap = bookView.getPageGap();
		// Count minus one gaps; with one sheet this is 0.
		return (getSheetCount() - 1) * gap;
	}

	@Nullable
	public final PageStatus getPageViewItem(@NonNull PageLayout slot, int pageNum) {
		PagePlacement item = getSheetItem(pageNum);
		if (item == null) {
			return null;
		}

		Size viewSize = pageSize;
		Size realSize = null;
		for (final PageState page : slot.pages) {
			if (page.matchesRequest(pageNum)) {
				// The real size is the decoding document's current size while loading, the stored
				// size for a loaded static page, and unknown otherwise.
				realSize = page.isLoading() ? page.document.currentSize
						: page.loadState == 2 ? page.pageSize : null;
				break;
			}
		}

		// First visible page area of this page
		RectF contentBounds = null;
		if (slot.laidOut) {
			for (final PageState page : slot.pages) {
				if (page.matchesRequest(pageNum)) {
					float width = page.getScaledWidth(false);
					float height = page.getScaledHeight(false);
					if (width == 0 || height == 0) {
						break;
					}
					float offsetX = page.getDocHeight();
					float offsetY = page.document.scratchA.y;
					// Only a page at least partly visible inside the slot gets bounds, so
					// off-screen pages report no status.
					if (slot.isRectVisible(offsetX, offsetY, offsetX + width, offsetY + height)) {
						contentBounds = new RectF(offsetX, offsetY, offsetX + width, offsetY + height);
						break;
					}
				}
			}
		}

		if (viewSize != null && realSize != null && contentBounds != null) {
			SinglePageTexture pageImage = slot.getPageImage(pageNum);
			SinglePageTexture[] errorImages = bookView.errorImages;
			int errorIndex = -1;
			if (pageImage != null && errorImages != null) {
				for (int i = 0; i < errorImages.length; i++) {
					// Compares by identity, so errorIndex is the index of the error image shown,
					// or -1.
					if (pageImage == errorImages[i]) {
						errorIndex = i;
						break;
					}
				}
			}
			ImageMap image = item.source.getImage();
			ArrayList<RectF> linkBounds = new ArrayList<RectF>();

			if (image != null) {
				for (ImageMap.Link link : image.links) {
					RectF bounds = link.getBounds();
					if (bounds != null) {
						linkBounds.add(bounds);
					}
				}
			}
			PageStatus status = new PageStatus(item.source.getKey(), pageNum, errorIndex, viewSize, realSize, contentBounds, linkBounds,
					item instanceof StaticPage);
			return status;
		}
		return null;
	}

	public final float getZoom() {
		// The whole layout uses the center's scale, so metric results follow its zoom.
		return sheetSlots[1].getOsdScale(false);
	}

	@Nullable
	public final PagePlacement getSheetItem(int index) {
		return index >= 0 && index < sheets.size() ? sheets.get(index) : null;
	}

	public final boolean isSpreadMode() {
		return bookView.isScrollMode();
	}

	public final boolean isReady() {
		// A pageSize is required as well, because most metrics divide the frame by it.
		return pageSize != null && loadState != 0
				&& loadState != STATE_UNINITIALIZED;
	}

	/**
	 * Adds the blank pages that follow the given page
	 *
	 * @param pageNum Page number the blanks follow
	 * @param addIndex Sheet index of the page before the blanks
	 * @return Number of blanks added
	 */
	public final int addBlankPages(@NonNull ArrayList<PagePlacement> sheets, int pageNum, int addIndex) {
		int num = 0;
		for (PageKey blankPage : blankPages) {
			// Matches the physical page position in the source list, not the renumbered sheet
			// index.
			if (pageNum != blankPage.pageIndex) {
				continue;
			}
			num++;
			// Consecutive blanks get successive sheet indices after addIndex. For example,
			// addIndex 4 with two blanks gives 5 and 6.
			sheets.add(new StaticPage(blankPage.key, addIndex + num));
		}
		return num;
	}

	public final boolean setCurrentPage(int pageNum) {
		// Stored even when not ready, so the page survives until the layout becomes ready.
		currentPage = pageNum;
		if (!isReady()) {
			return false;
		}
		if (previousPage != pageNum) {
			// currentSheet takes the sheet of the page before this change, and on the first change
			// the new page's own sheet; layoutSheets compares it with the new sheet to detect a
			// backward move.
			currentSheet = previousPage != -1 ? getSheetIndex(previousPage) : getSheetIndex(pageNum);
			previousPage = pageNum;
			return true;
		}
		return false;
	}

	public final void setSheetVisible(boolean isVisible) {
		for (final PageLayout slot : sheetSlots) {
			slot.updatePageBounds(isVisible);
		}
	}

	public final boolean isSheetAligned() {
		// Ready, center laid out, and in single-page mode resting exactly on a sheet.
		return isReady() && isCenterReady()
				&& (isSpreadMode() || getScrollExtent() == 0);
	}

	/** @return Index of the item in the sheetList with given key; -1 if not found */
	public final int indexOfKey(@NonNull String key) {
		int itemCount = getItemCount();
		for (int i = 0; i < itemCount; i++) {
			PagePlacement item = getSheetItem(i);
			// Returns the first item whose source filter accepts the key, so duplicate matches
			// resolve to the earliest one.
			if (item != null && item.source.getFilter().accept(key)) {
				return i;
			}
		}
		return -1;
	}

	/** @return Index of the item in the list with given location, -1 if not found */
	public final int indexOfLocation(@NonNull String location) {
		// Only the search text is normalized; item locations are compared as they are.
		String searchFor = PathUtils.normalize(location);
		int itemCount = getItemCount();
		for (int i = 0; i < itemCount; i++) {
			PagePlacement item = getSheetItem(i);
			if (item != null) {
				String filePath = item.source.getLocation();
				if (searchFor.equals(filePath)) {
					return i;
				}
			}
		}
		return -1;
	}

	/** @return List of visible page items along with surrounding pages */
	@NonNull
	public final ArrayList<PageStatus> getPageItems() {
		final ArrayList<PageStatus> items = new ArrayList<PageStatus>();
		for (PageLayout slot : sheetSlots) {
			// Collects both halves of every slot, so at most six statuses are returned.
			PageStatus item = getPageViewItem(slot, slot.getPageIndex(0));
			if (item != null) {
				items.add(item);
			}
			item = getPageViewItem(slot, slot.getPageIndex(1));
			if (item != null) {
				items.add(item);
			}
		}
		return items;
	}

	public final int getCurrentSheetIndex() {
		// With spreads off an item is a sheet, so the page index is used directly.
		return bookView.isSpreadEnabled() ? getSheetIndex(currentPage) : currentPage;
	}

	/** Page sizes loaded: PageLoader and ApplyViewportTask refresh the owner. */
	public final class LoadListener implements PageLoader.Listener {
		public final SheetLayout owner = SheetLayout.this;
	}

	/** Tile load results of this layout's pages; TileManager2 hands them back cast to this. */
	public abstract class TileCallback implements TileManager2.TileListener {
		public final SheetLayout layout = SheetLayout.this;
	}

	/** Posted by setState when the load state changes: the renderer draws the new state. */
	public static final class StateChangeTask implements Runnable {
		public final BookView view;
		public final int state;

		public StateChangeTask(@NonNull BookView view, int state) {
			this.view = view;
			this.state = state;
		}

		@Override
		public void run() {
			// The state value is carried in the task, but running it only asks for a redraw when
			// the view is idle.
			view.requestRenderIfIdle();
		}
	}
}
