/*
 * Options for EpubBook: rootfileIndex chooses the rootfile, and spineMode 1 filters spine items by
 * allowExternal.
 */
package app.epub;

public final class ParserOptions {
    public int rootfileIndex;

    public int spineMode;
}
