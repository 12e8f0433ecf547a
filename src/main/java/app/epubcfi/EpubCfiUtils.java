/*
 * String helpers for EPUB CFIs written as epubcfi(...). splitCfi cuts the inside at commas that
 * lie outside ^-escapes and [...] groups, and mergeCfi uses it to rebuild a three-part range
 * around the longest shared parent path. simplifyCfi replaces the first bracketed run ending in
 * ']!' with '!'. Both patterns are compiled once in the static block.
 */
package app.epubcfi;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EpubCfiUtils {

  public static final Pattern SPLIT_PATTERN;

  public static final Pattern SEGMENT_PATTERN;

  @NonNull
  public static String mergeCfi(@NonNull String str) {
    ArrayList arrayList = splitCfi(str);
    // Only a parent, start and end range qualifies; a plain CFI, or any other count of parts,
    // comes back unchanged.
    if (arrayList.size() != 3) {
      return str;
    }
    String startPath = (String) arrayList.get(0) + (String) arrayList.get(1);
    String endPath = (String) arrayList.get(0) + (String) arrayList.get(2);
    int min = Math.min(startPath.length(), endPath.length());
    int lastSlash = 0;
    int i = 0;
    // Find the last '/' inside the common prefix of both paths.
    while (i < min && startPath.charAt(i) == endPath.charAt(i)) {
      if (startPath.charAt(i) == '/') {
        lastSlash = i;
      }
      i++;
    }
    // For example, epubcfi(/6/4,/2/1:0,/2/3:5) gives the paths /6/4/2/1:0 and /6/4/2/3:5, whose
    // last shared slash is at 6, so the result is epubcfi(/6/4/2,/1:0,/3:5).
    return new StringBuilder("epubcfi(").append(startPath.substring(0, lastSlash)).append(",").append(startPath.substring(lastSlash)).append(",")
        .append(endPath.substring(lastSlash)).append(")").toString();
  }

  @NonNull
  public static String simplifyCfi(@NonNull String cfi) {
    if (cfi.startsWith("epubcfi(") && cfi.endsWith(")")) {
      // For example, epubcfi(/6/4[ch1]!/4) becomes epubcfi(/6/4!/4).
      return SPLIT_PATTERN.matcher(cfi).replaceFirst("!");
    }
    return cfi;
  }

  @NonNull
  public static ArrayList<String> splitCfi(@NonNull String cfi) {
    ArrayList arrayList = new ArrayList();
    if (cfi.startsWith("epubcfi(") && cfi.endsWith(")")) {
      // 8 skips "epubcfi(", and the length minus 1 drops the closing parenthesis.
      String substring = cfi.substring(8, cfi.length() - 1);
      Matcher matcher = SEGMENT_PATTERN.matcher(substring);
      StringBuilder sb = new StringBuilder();
      int i = 0;
      while (matcher.find()) {
        // An escape or bracket match is copied through unchanged rather than treated as a
        // separator.
        if (matcher.group(1) != null) {
          sb.append(substring.substring(i, matcher.end()));
        } else {
          sb.append(substring.substring(i, matcher.start()));
          arrayList.add(sb.toString());
          sb.setLength(0);
        }
        i = matcher.end();
      }
      if (i < substring.length()) {
        sb.append(substring.substring(i));
      }
      if (sb.length() > 0) {
        arrayList.add(sb.toString());
      }
      return arrayList;
    }
    return arrayList;
  }

  static {
    SPLIT_PATTERN = Pattern.compile("\\[(\\^.|[^^])*?]!");
    SEGMENT_PATTERN = Pattern.compile("(\\^.|\\[(?:\\^.|[^\\^])*?\\])|,");
  }
}
