package app.source;

/**
 * The result that ErrorCodes.closeAndCreate builds once its source is closed.
 */
public final class SourceResult {
}
