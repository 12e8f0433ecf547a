package jp.welvimex.android.mars.core;

/**
 * Six separate boolean flags, all false by default.
 */
public final class PageFlags {
    public boolean flagA;
    public boolean flagB;
    public boolean flagC;
    public boolean flagD;
    public boolean flagE;
    public boolean flagF;
}
