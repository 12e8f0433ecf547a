/*
 * Declares what SelectionState needs from a holder: its position and two visual flags.
 */
package app.select;

public interface Selectable {

    int getAdapterPosition();

    void setActivated(boolean enabled);

    void setSelected(boolean state);
}
