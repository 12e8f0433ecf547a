/*
 * A resolved book resource: identifier, relative path, and an optional source-specific extra.
 */
package epub.nav;

public interface NavLink {

    String getPath();

    String getId();

    Object getExtra();
}
