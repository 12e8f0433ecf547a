package app.bookshelf.ui;

/**
 * Controller with start and stop hooks, a query setter and reset.
 */
public interface ActionController {

    void onStart();

    void onStop();

    void setQuery(String newQuery);

    void reset();
}
