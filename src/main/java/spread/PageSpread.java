package spread;

/**
 * Where a spread's page sits (EPUB rendition:page-spread); the engine sends the ordinal.
 */
public enum PageSpread {
    PAGE_SPREAD_ANY,
    PAGE_SPREAD_LEFT,
    PAGE_SPREAD_RIGHT,
    PAGE_SPREAD_CENTER
}
