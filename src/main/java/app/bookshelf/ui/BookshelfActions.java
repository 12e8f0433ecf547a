/*
 * Declares bookshelf actions: entering and leaving select mode, refreshing, deleting, selecting
 * all.
 */
package app.bookshelf.ui;

public interface BookshelfActions {

    void enterSelectMode();

    void exitSelectMode();

    void refresh();

    void delete();

    void selectAll();
}
