package reader;

/**
 * One advertisement deployment of BookPageView: each takes one blank page in an image book.
 */
public final class Advertisement {
}
