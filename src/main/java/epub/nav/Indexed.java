package epub.nav;

/**
 * Saved location that also carries an index.
 */
public interface Indexed extends SaveLocationStorage {

  int getIndex();

}
