package reader;

/**
 * Told of text selection changes (BookPageView.setSelectionListener). BookPageView keeps none and calls nothing on it.
 */
public interface SelectionListener {
}
