package reader;

/**
 * Receives messages from the content's scripts (BookPageView.setMessageListener). BookPageView keeps none and calls nothing on it.
 */
public interface MessageListener {
}
