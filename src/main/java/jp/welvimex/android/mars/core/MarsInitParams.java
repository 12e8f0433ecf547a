/*
 * Plain holder for book metadata, font settings and a quirk flag. All its fields are public and
 * set directly.
 */
package jp.welvimex.android.mars.core;

public class MarsInitParams {
    public String language;
    public String title;
    public String direction;
    public String author;
    public String publisher;
    public String identifier;
    /** Chromium font settings: the generic families and whether embedded fonts are used. */
    public String standardFontFamily;
    public String serifFontFamily;
    public String sansSerifFontFamily;
    public String cursiveFontFamily;
    public String fantasyFontFamily;
    public String monospaceFontFamily;
    public boolean isFontEmbeddingEnabled;

    /**
     * Returns quirkEnabled as it was assigned; there is no setter.
     */
    @ContentBodyCallback
    public boolean isReplacedElementHeightQuirkEnabled() {
        return quirkEnabled;
    }

    public boolean quirkEnabled;
}
