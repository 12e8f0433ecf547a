/*
 * Pair of no-argument calls for starting and stopping.
 */
package jp.welvimex.android.mars.core;

public interface Startable {
    void start();
    void stop();
}
