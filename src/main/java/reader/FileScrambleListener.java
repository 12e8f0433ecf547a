package reader;

/**
 * Told of scrambled book files (BookPageView.setFileScrambleListener). BookPageView keeps none and calls nothing on it.
 */
public interface FileScrambleListener {
}
