/*
 * Holds a font's name, path and a ColorValue in final fields; the constructor stores the three
 * references as passed, without runtime null checks.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

import app.color.ColorValue;

public final class FontInfo {

    public final String name;

    public final String path;

    public final ColorValue data;

    public FontInfo(@NonNull String name,
                    @NonNull String path,
                    @NonNull ColorValue data) {
        this.name = name;
        this.path = path;
        this.data = data;
    }

}
