/*
 * Parses only the code: split with limit 2 keeps the text before the first comma, and a
 * non-numeric code throws NumberFormatException.
 */
package app.epub;

import androidx.annotation.NonNull;

/**
 * The value of a page key's "//ERROR:" part, as ImageMapResource.getKey writes it:
 * "code,cfi,location". For example "1010,epubcfi(/6/4),a.xhtml" has code 1010.
 */
public final class ErrorInfo {

    public final int code;

    public ErrorInfo(@NonNull String value) {
        code = Integer.parseInt(value.split(",", 2)[0]);
    }
}
