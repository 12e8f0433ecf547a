package app.bookreader;

import android.graphics.drawable.Drawable;

import app.bookshelf.ui.FillStrokeStyle;

/**
 * Mutable display settings with defaults. Fields are read and written directly, with no accessors.
 */
public final class ViewConfig {

    public int alpha = 100;

    public String standardFontFamily = "";

    public String serifFontFamily = "";

    public String sansSerifFontFamily = "";

    public int zoomMode = 2;

    public int fitMode = 1;

    public FillStrokeStyle style = new FillStrokeStyle();

    public Drawable startIcon;

    public Drawable endIcon;

    public int padding = 10;

    public int gravity = 1;

    public int offset = -1;

    /** Colour scheme of the page; the viewer sets 2 (dark) for OMF content. */
    public int colorScheme;

    public int count = 1;

    /** Font face: 1 default, 2 serif, 3 sans-serif (as the viewer settings set it). */
    public int fontFamily = 1;
}
