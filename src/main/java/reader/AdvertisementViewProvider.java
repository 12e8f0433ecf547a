package reader;

/**
 * Supplies advertisement views to BookPageView (setAdvertisementViewProvider). BookPageView keeps none and calls nothing on it.
 */
public interface AdvertisementViewProvider {
}
