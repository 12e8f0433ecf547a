/*
 * Names an error type code by its decimal text, e.g. 1010 gives "1010"; the private constructor
 * prevents instances.
 */
package app.errors;

/**
 * Names of the viewer's error type codes, as they appear in exception messages.
 */
public final class ErrorTypes {

    private ErrorTypes() {
    }

    /**
     * The code as its decimal text; the viewer's error types carry no other name in this app.
     */
    public static String nameOf(int errorType) {
        return Integer.toString(errorType);
    }
}
