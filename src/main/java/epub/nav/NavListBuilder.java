/*
 * Gathers a navigation list's entries and types and packs them into a NavGroup, which takes its
 * own unmodifiable copies.
 */
package epub.nav;

import java.util.ArrayList;
import java.util.List;

public final class NavListBuilder {
    public final StringBuilder text = new StringBuilder();

    public final ArrayList<XmlBookSource.NavEntry> items;
    public List<String> types = null;

    public NavListBuilder() {
        super();
        items = new ArrayList();
    }


    public final XmlBookSource.NavGroup build() {
        if (text.length() != 0)
        {
            text.toString().getClass();


        }

        return new XmlBookSource.NavGroup(items, types);
    }
}
