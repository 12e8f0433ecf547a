package reader;

/**
 * Told when content media should play in an external player (BookPageView.setExternalMediaPlayerListener). BookPageView keeps none and calls nothing on it.
 */
public interface ExternalMediaPlayerListener {
}
