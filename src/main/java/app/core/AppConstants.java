/*
 * Defines one shared Integer constant, DEFAULT_VALUE, boxed as six.
 */
package app.core;

public final class AppConstants {

    public static final Integer DEFAULT_VALUE = 6;

}
