/*
 * Ordinals run 0 to 3 in declaration order, so the constants must keep this order.
 */
package spread;

/**
 * Where a spread's page sits (EPUB rendition:page-spread); the engine sends the ordinal
 * (PageLayoutController.getVisibleRect: 1 left half, 2 whole page, 3 right half).
 */
public enum PageSpread {
    PAGE_SPREAD_ANY,
    PAGE_SPREAD_LEFT,
    PAGE_SPREAD_CENTER,
    PAGE_SPREAD_RIGHT
}
