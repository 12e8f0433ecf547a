package nav;

/**
 * One link of the navigation document that app.epub.EpubBook took (a link to a laid-out spine
 * item); EpubBook keeps one per link, in document order.
 */
public final class NavEntry {
}
