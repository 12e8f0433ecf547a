package jp.welvimex.android.mars.core;

/**
 * Listener of the page layout (PageLayoutController.layoutListener): told when the first page is
 * laid out, when the page state was flushed to the core, and when a scroll turned to the previous
 * or next page.
 */
public interface Observer {
    void onFirstPageLaidOut();

    void onPageStateUpdated();

    void onPreviousPageShown();

    void onNextPageShown();
}
