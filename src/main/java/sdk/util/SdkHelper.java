package sdk.util;

/**
 * The result handed to a BookPageView search callback once a search has finished.
 */
public final class SdkHelper {
}
