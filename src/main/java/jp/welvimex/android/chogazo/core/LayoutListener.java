/*
 * An empty PageLoader.Callback2 implementation, installed as the page loader's callback by
 * SheetLayout.
 */
package jp.welvimex.android.chogazo.core;

public final class LayoutListener implements PageLoader.Callback2 {}
