package epub.nav;

/**
 * What a nav parser needs to know about the document it parses (its base URI, see
 * XmlBookSource.UriLoadable).
 */
public interface ParseContext {
}
