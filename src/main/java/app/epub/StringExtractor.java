/*
 * Returns the text after the first occurrence of startPart, up to the next "//" or the end, or
 * null when startPart is absent.
 */
package app.epub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class StringExtractor {

    @Nullable
    public static String extractBetween(@NonNull String source, @NonNull String startPart) {
        int startIndex = source.indexOf(startPart);
        if (startIndex < 0) {
            return null;
        }
        int textStart = startIndex + startPart.length();
        // Example: source a=1//b with startPart a= gives 1, and a=1 alone also gives 1.
        int endIndex = source.indexOf("//", textStart);
        return source.substring(textStart, endIndex < 0 ? source.length() : endIndex);
    }
}
