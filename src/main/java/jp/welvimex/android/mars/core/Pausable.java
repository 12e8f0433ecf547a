package jp.welvimex.android.mars.core;

/**
 * Pause and resume hooks; this type enforces no pairing.
 */
public interface Pausable {
    void pause();
    void resume();
}
