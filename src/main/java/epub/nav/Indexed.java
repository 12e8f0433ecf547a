/*
 * A NavLink2 that also exposes an integer index.
 */
package epub.nav;

public interface Indexed extends NavLink2 {

  int getIndex();

}
