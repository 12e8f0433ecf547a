/*
 * Declares an item with a checked flag, an editable switch, cancel handling and a title.
 */
package app.bookshelf.ui;

public interface SelectableItem {

    boolean isChecked();

    void setEditable(boolean state);

    void onCancel();

    String getTitle();
}
