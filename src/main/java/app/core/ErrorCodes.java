/*
 * Maps error codes to numeric values and names, and status codes to names. Also offers small
 * helpers for closing a source, boxing a byte, and building strings.
 */
package app.core;

import app.source.Source;
import app.source.SourceResult;

import kotlin.jvm.functions.Function1;

import app.epub.toc.ArrayUtils;

public final class ErrorCodes {
  public static SourceResult closeAndCreate(Source source) {
    // The source is closed first, and a freshly constructed SourceResult is returned.
    source.close();
    return new SourceResult();
  }

  public static Object applyToUByte(byte[] bytes, int index, Function1 transform) {
    // The byte at index is boxed as an unsigned value before the transform receives it.
    return transform.invoke(UByteBoxing.boxedUByteAt(bytes, index));
  }

  public static String concatWithCapacity(int capacity, String text, int number) {
    // For example, capacity 16, "id=" and 7 yield "id=7"; the capacity only presizes the builder.
    return new StringBuilder(capacity).append(text).append(number).toString();
  }

  public static int[] defaultSequence() {
    return ArrayUtils.copyPrefix(16);
  }

  /**
   * Codes 1 to 16 share their meaning with errorName, so code 5 gives 3000 here and
   * EPUB_BROKEN_FILE there. Any other code throws a NullPointerException through throw null.
   */
  public static int codeToNumber(int code) {
    return switch (code) {
      case 1 -> 1;
      case 2 -> 999;
      case 3 -> 1000;
      case 4 -> 2100;
      case 5 -> 3000;
      case 6 -> 3001;
      case 7 -> 3002;
      case 8 -> 3003;
      case 9 -> 5000;
      case 10 -> 9000;
      case 11 -> 9001;
      case 12 -> 9250;
      case 13 -> 9251;
      case 14 -> 9252;
      case 15 -> 9999;
      case 16 -> -1;
      default -> throw null;
    };
  }

  public static void requireNonZero(int value, String message) {
    if (value == 0) {
      throw new IllegalArgumentException(message);
    }
  }

  public static String errorName(int code) {
    return switch (code) {
      case 1 -> "OUT_OF_MEMORY";
      case 2 -> "INTERNAL_ERROR";
      case 3 -> "OPEN_FAILED";
      case 4 -> "FRAME_TERMINATED";
      case 5 -> "EPUB_BROKEN_FILE";
      case 6 -> "EPUB_BROKEN_CONTAINER";
      case 7 -> "EPUB_BROKEN_OPF";
      case 8 -> "EPUB_BROKEN_NAV";
      case 9 -> "JNI_IO_EXCEPTION";
      case 10 -> "INVALID_CFI";
      case 11 -> "NO_PAGE_EXISTS";
      case 12 -> "GUARDIAN_BROKEN_FILE";
      case 13 -> "GUARDIAN_LICENSE_NOT_PROVIDED";
      case 14 -> "GUARDIAN_INVALID_KEY";
      case 15 -> "UNKNOWN_FILE_FORMAT";
      case 16 -> "OTHER_ERROR";
      default -> throw null;
    };
  }

  /**
   * Unlike the error lookups, an unknown status returns the literal string "null" instead of
   * throwing.
   */
  public static String statusName(int status) {
    return switch (status) {
      case 1 -> "OK";
      case 2 -> "TRANSIENT_ERROR";
      case 3 -> "FATAL_ERROR";
      default -> "null";
    };
  }
}
