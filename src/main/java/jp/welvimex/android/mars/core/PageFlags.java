/*
 * Six mutable flags for pausing audio and video on a page change, a file change or hiding.
 */
package jp.welvimex.android.mars.core;

public final class PageFlags {
    public boolean audioPauseOnPageChange;
    public boolean audioPauseOnFileChange;
    public boolean audioPauseOnHidden;
    public boolean videoPauseOnPageChange;
    public boolean videoPauseOnFileChange;
    public boolean videoPauseOnHidden;
}
