/*
 * Declares a settable and readable boolean enabled state for implementers.
 */
package app.core;

public interface Toggle {

    void setEnabled(boolean enabled);

    boolean isEnabled();
}
