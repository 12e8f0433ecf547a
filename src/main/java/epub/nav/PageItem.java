package epub.nav;

/**
 * One manifest entry, with its link, style and locale.
 */
public interface PageItem {

  boolean isSpread();

  NavLink getResource();

  PageStyle getStyle();

  Language getLocale();

}
