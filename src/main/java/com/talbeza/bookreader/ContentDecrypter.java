/*
 * Creating one registers the book in OcfContentProvider.bookCache under a new id: the base path, a
 * random UUID and a trailing '/'. Two opens of the same book therefore get separate ids and
 * separate cached files.
 */
package com.talbeza.bookreader;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.UUID;

import epub.nav.EpubBook;

/**
 * The content source of a reflowable book in BookPageView (its contentSource): registers the book,
 * whose files decrypt as they are read, in OcfContentProvider under an id of its own.
 * BookPageView.reset drops the book and its extracted files again.
 */
public final class ContentDecrypter {

    @NonNull
    public final Context context;
    @NonNull
    public final OcfContentProvider.Entry source;

    public ContentDecrypter(@NonNull Context context, @NonNull EpubBook book) {
        this.context = context;
        this.source = new OcfContentProvider.Entry(
                OcfContentProvider.basePath(context.getPackageName()) + UUID.randomUUID() + "/", book);
        // bookCache is a plain HashMap shared across threads, so every access is locked on the map
        // itself.
        synchronized (OcfContentProvider.bookCache) {
            OcfContentProvider.bookCache.put(source.id, book);
        }
    }
}
