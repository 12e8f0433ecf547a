package app.bookshelf.ui;

/**
 * Controller with search-mode hooks (the search bar shows and hides), a query setter and reset.
 */
public interface ActionController {

    void onEditorShown();

    void onEditorHidden();

    void setQuery(String newQuery);

    void reset();
}
