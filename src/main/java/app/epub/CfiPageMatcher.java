/*
 * Matches manifest names against one page number that is encoded in an epubcfi prefix, where page
 * p corresponds to step (p + 1) * 2. Parsed results are cached and shared by all instances.
 */
package app.epub;

import androidx.annotation.NonNull;

import pagerender.PageFilter;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CfiPageMatcher implements PageFilter {

    public static final Pattern CFI_PATTERN = Pattern.compile("^epubcfi\\(/6/([1-9]\\d*)");

    public final String cfi;

    public final int page;

    public CfiPageMatcher(int page) {
        this.page = page;
        // Page 0 gives epubcfi(/6/2) and page 3 gives epubcfi(/6/8).
        this.cfi = "epubcfi(/6/" + ((page + 1) * 2) + ")";
    }

    public static final HashMap<String, Integer> cache = new HashMap<>();

    @Override
    public final boolean accept(@NonNull String manifestName) {
        Integer value = cache.get(manifestName);
        if (value == null) {
            int matched = -1;
            Matcher matcher = CFI_PATTERN.matcher(manifestName);
            if (matcher.find()) {
                try {
                    int page = Integer.parseInt(matcher.group(1));
                    // Odd steps, and digit runs too long for int, leave -1: a name starting
                    // epubcfi(/6/4 maps to page 1, while /6/5 maps to -1.
                    if (page >= 2 && page % 2 != 1) {
                        matched = page / 2 - 1;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            // Names that do not match are cached too, as -1, so each name is parsed only once.
            cache.put(manifestName, value = matched);
        }
        return page == value;
    }
}
