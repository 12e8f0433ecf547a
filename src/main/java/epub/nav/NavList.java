package epub.nav;

/**
 * One navigation list of a book's nav document (a toc, page-list or landmarks nav).
 */
public interface NavList {
}
