package app.bookshelf.ui;

/**
 * Drawing style slot of the viewer configuration (ViewConfig.style). No reader of it sets or reads
 * any value, so it carries none.
 */
public final class FillStrokeStyle {
}
