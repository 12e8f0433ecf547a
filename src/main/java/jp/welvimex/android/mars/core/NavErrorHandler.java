package jp.welvimex.android.mars.core;

/**
 * Decides, for each recoverable problem found in a nav document, whether parsing goes on. Every
 * method returns true to continue past the problem and false to make parsing fail. No method
 * receives details of where the problem occurred.
 */
@ContentBodyCallback
public interface NavErrorHandler {
    /**
     * Invoked when an "nav" element has a "ol" element that contains an "li" element which,
     * in turn, contains an "a" element without an "href" attribute.
     *
     * @return true to continue parsing, false to fail
     */
    boolean onAElementWithoutHrefExists();

    /**
     * Invoked when a child element in the "nav" document is not recognized.
     *
     * @return true to continue parsing, false to fail
     */
    boolean onUnrecognizedChildElement();

    /**
     * Invoked when an "li" element in the "nav" document has no child elements.
     *
     * @return true to continue parsing, false to fail
     */
    boolean onEmptyItemExists();

    /**
     * Invoked when an item in the "nav" document has no name.
     *
     * @return true to continue parsing, false to fail
     */
    boolean onNamelessItemExists();

    /**
     * Invoked when a heading element is not followed by any "ol" elements.
     *
     * @return true to continue parsing, false to fail
     */
    boolean onNoListAfterHeading();

    /**
     * Invoked when a "span" element without a sublist exists.
     *
     * @return true to continue parsing, false to fail
     */
    boolean onSpanElementWithoutSublistExists();

    /**
     * Invoked when a "nav" document containing a toc is missing
     *
     * @return true to continue parsing, false to fail
     */
    boolean onTocNotFound();

    /**
     * Invoked when an unexpected xhtml namespace is found
     *
     * @return true to continue parsing, false to fail
     */
    boolean onUnexpectedXhtmlNamespace();
}
