package jp.welvimex.android.mars.core;

/**
 * Decides, for each recoverable problem in items, metadata, itemrefs, the unique identifier or the
 * global direction, whether parsing goes on. Returning true continues and false makes parsing
 * fail.
 */
@ContentBodyCallback
public interface OpfErrorHandler {
    /**
     * Invoked when a "media-type" attribute is not specified for the "item" element.
     *
     * @return true to continue parsing, false to fail
     */
    boolean onItemMediaTypeNotSpecified();

    /**
     * Invoked when no resource is found for the "item" element.
     *
     * @return true to continue parsing, false to fail
     */
    boolean onItemResourceNotFound();

    /**
     * Invoked when the "viewport" value in the metadata is invalid.
     *
     * @return true to continue parsing, false to fail
     */
    boolean onInvalidMetadataViewportValue();

    /** Invoked when the "idref" of an "itemref" element is not found among those of "item" elements.
     * @return true to continue parsing, false to fail
     */
    boolean onItemrefToNonExistentItem();

    /** Invoked when the unique identifier is not specified.
     * @return true to continue parsing, false to fail
     */
    boolean onUniqueIdentifierNotSpecified();

    /** Invoked when the unique identifier is not found.
     * @return true to continue parsing, false to fail
     */
    boolean onUniqueIdentifierNotFound();

    /** Invoked when the global direction is unknown.
     * @return true to continue parsing, false to fail
     */
    boolean onUnknownGlobalDirection();
}
