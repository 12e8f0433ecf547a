/*
 * Ordinals are UPDATE 0, CLEAR 1 and ADJUST 2, so reordering changes the meaning of every received
 * value.
 */
package selection;

/**
 * Why a selection changed; the engine sends the ordinal. MarsView acts on CLEAR and ADJUST, any
 * other reason (UPDATE) shows the reported range.
 */
public enum SelectionAction {
    UPDATE,
    CLEAR,
    ADJUST
}
