/*
 * Callback of the page view, which receives one immutable event per page change.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;

/**
 * Page changes of BookPageView (set with setPageChangeListener), reported once per new page.
 */
public interface PageChangeListener {

    void onPageChanged(@NonNull PageChangeEvent event);

    /**
     * Page numbers are 1-based: fromPage is the previous page (-1 on the first change), pageIndex
     * the new one; elapsedMillis the time since the previous change (-1 on the first); start and
     * finished tell whether the first or the last page of the book is reached.
     */
    final class PageChangeEvent {
        /**
         * Pages start at 1, so the -1 of the first change can't be mistaken for a real page.
         */
        public final int fromPage;
        public final int pageIndex;
        /**
         * Stored as an int of milliseconds, so it tops out at about 24.8 days.
         */
        public final int elapsedMillis;
        public final boolean start;
        /**
         * In a 200-page book, arriving at page 200 sets finished and arriving at page 1 sets
         * start.
         */
        public final boolean finished;

        public PageChangeEvent(int fromPage, int pageIndex, int elapsedMillis, boolean start, boolean finished) {
            this.fromPage = fromPage;
            this.pageIndex = pageIndex;
            this.elapsedMillis = elapsedMillis;
            this.start = start;
            this.finished = finished;
        }
    }
}
