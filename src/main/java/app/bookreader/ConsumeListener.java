/*
 * Event listener whose consume method returns a boolean result to its caller.
 */
package app.bookreader;

import java.util.EventListener;

public interface ConsumeListener extends EventListener {

    boolean consume();
}
