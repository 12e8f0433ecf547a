package app.layout;

/**
 * The view part of a layout Snapshot. Nothing reads any value from it, so it carries none.
 */
public final class ViewState {
}
