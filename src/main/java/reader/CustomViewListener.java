package reader;

/**
 * Told of custom views the content shows (BookPageView.setCustomViewListener). BookPageView keeps none and calls nothing on it.
 */
public interface CustomViewListener {
}
