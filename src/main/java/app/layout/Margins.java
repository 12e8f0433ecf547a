/*
 * Holds no fields; neither constructor keeps any state.
 */
package app.layout;

public final class Margins {

    public Margins(int spacing) { }

    public Margins() { }
}
