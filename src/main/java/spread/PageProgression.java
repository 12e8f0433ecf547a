/*
 * Ordinals follow declaration order: LEFT_TO_RIGHT 0, RIGHT_TO_LEFT 1.
 */
package spread;

/**
 * Reading direction of a reflowable book, as the engine reports it.
 */
public enum PageProgression {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT
}
