package jp.welvimex.android.mars.core;

public class MarsInitParams {
    public String language;
    public String title;
    public String direction;
    public String author;
    public String publisher;
    public String identifier;

    /**
     * Reports quirkEnabled, which stays false unless it is set.
     */
    @ContentBodyCallback
    public boolean isReplacedElementHeightQuirkEnabled() {
        return quirkEnabled;
    }

    public boolean quirkEnabled;
}
