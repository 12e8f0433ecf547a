package reader;

/**
 * Told of zoom scale changes (BookPageView.setScaleListener). BookPageView keeps none and calls nothing on it.
 */
public interface ScaleListener {
}
