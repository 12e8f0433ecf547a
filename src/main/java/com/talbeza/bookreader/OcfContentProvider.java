/*
 * Holds two plain HashMaps shared across the viewer: open books keyed by entry id, and extracted
 * files keyed by full content path. The maps have no locking of their own, so every caller
 * synchronizes on the map it uses. The private constructor keeps the class a static holder.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import epub.nav.EpubBook;

/**
 * The shared caches behind the book-file content paths of the reflowable viewer: the open books by
 * entry id, and the files extracted from them by path. A file path is the entry id followed by the
 * path inside the book, so every id ends with '/'. Both maps are locked on themselves.
 */
public final class OcfContentProvider {

    /**
     * Keyed by Entry.id, which ContentDecrypter fills when a book opens.
     */
    public static final Map<String, EpubBook> bookCache = new HashMap<>();

    /**
     * Keyed by full path, an entry id followed by the path inside the book.
     */
    public static final Map<String, File> fileCache = new HashMap<>();

    private OcfContentProvider() {
    }

    /**
     * Prefix of every content path served for the app with this package name.
     */
    @NonNull
    public static String basePath(@NonNull String packageName) {
        return "content://" + packageName + ".ocf/";
    }

    /**
     * One open book: its id (the content-path prefix of its files) and the book.
     */
    public static final class Entry {
        @NonNull
        public final String id;
        @NonNull
        public final EpubBook book;

        public Entry(@NonNull String id, @NonNull EpubBook book) {
            this.id = id;
            this.book = book;
        }
    }
}
