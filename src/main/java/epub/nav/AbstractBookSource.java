package epub.nav;

import androidx.annotation.NonNull;

import error.BookException;
import pagerender.PageLayout;

public abstract class AbstractBookSource implements BookSource {

    // Opened on first use by subclasses.
    public PageLayout book;

    /**
     * Must return a layout or throw, never null.
     */
    @NonNull
    public abstract PageLayout openBook() throws BookException;

}
