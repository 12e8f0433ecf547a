/*
 * Supplies a ViewState and a Scale; Snapshot returns its stored ones.
 */
package app.layout;

public interface StateSource {

    ViewState getViewState();

    Scale getScale();
}
