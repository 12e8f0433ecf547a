/*
 * Read-only view of a navigation link: its target URI and title text.
 */
package epub.nav;

import android.net.Uri;

public interface NavLink2 {
    Uri href();
    String title();
}
