/*
 * Accepts file names ending in .ttf, .ttc or .otf, optionally followed by .enc, ignoring case; the
 * directory argument is not consulted.
 */
package jp.welvimex.android.mars.core;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public final class FontFileFilter implements FilenameFilter {

    public Pattern pattern = Pattern.compile("^.*\\.(tt[fc]|otf)(\\.enc)?$", Pattern.CASE_INSENSITIVE);

    @Override
    public final boolean accept(File dir, String name) {
        return pattern.matcher(name).matches();
    }

}
