/*
 * Accumulates a navigation entry's label, depth, link and types and turns them into a NavEntry.
 */
package epub.nav;

import java.net.URI;
import java.util.List;

public final class ItemBuilder {
    public final StringBuilder text = new StringBuilder();

    public int nest = 0;
    public URI href = null;
    
    public List<String> types = null;

    public ItemBuilder() {
        super();
    }




    public final XmlBookSource.NavEntry build() {

        String str = text.toString();
        // Collapses each whitespace run to one space and trims, so "  Part\n  One " becomes "Part
        // One".
        String transformedString = str.replaceAll("((\\n|\\s)+)", " ").trim();


        String text=transformedString;

        return new XmlBookSource.NavEntry(text, href, nest, types);
    }
}
