/*
 * A single flag on the shelf editor that can be switched and read.
 */
package app.bookshelf.editor;

/**
 * A shelf whose editor (select and delete) can be switched on and off.
 */
public interface EditorController {

    void setEnabled(boolean enabled);

    boolean isEnabled();
}
