/*
 * Callback interface with one no-argument method, onError.
 */
package app.bookreader;

public interface ErrorListener {

    void onError();
}
