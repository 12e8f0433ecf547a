/*
 * Contract for objects that hand out their NavLink2 items as a non-null array.
 */
package epub.nav;

import androidx.annotation.NonNull;

public interface ItemProvider {
    @NonNull
    NavLink2[] getItems();
}
