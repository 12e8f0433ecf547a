package jp.welvimex.android.mars.core;

/**
 * Gives the last page that may be displayed and the page to fall back to.
 */
@ContentBodyCallback
public interface DisplayablePageProvider {
    /**
     * Get the number of the last displayable page.
     *
     * @return The number of the last displayable page.
     */
    int getDisplayableLimitPage();

    /**
     * Get the page number to fall back to.
     *
     * @return The page number to fallback.
     */
    int getFallbackPage();
}
