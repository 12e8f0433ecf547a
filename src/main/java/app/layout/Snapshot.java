/*
 * Immutable record of a timestamp, margins, scale and view state. As a StateSource it returns the
 * stored view state and scale; timestamp and margins are reachable only as public fields.
 */
package app.layout;

public final class Snapshot implements StateSource {

    public final long timestamp;
    public final Margins margins;
    public final Scale scale;
    public final ViewState view;

    public Snapshot(long timestamp, Margins margins, Scale scale, ViewState view) {
        this.timestamp = timestamp;
        this.margins = margins;
        this.scale = scale;
        this.view = view;
    }

    @Override
    public final ViewState getViewState() {
        return view;
    }

    @Override
    public final Scale getScale() {
        return scale;
    }
}
