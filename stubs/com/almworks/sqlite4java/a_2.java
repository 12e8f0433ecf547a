// Stand-in for sqlite4java's renamed internal logging helper (com.almworks.sqlite4java.Internal):
// the library's logger and its fine-level log call.
package com.almworks.sqlite4java;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class a_2 {
  public static final Logger a = Logger.getLogger("com.almworks.sqlite4java");

  private a_2() {}

  public static void e(Class source, String message) {
    a.logp(Level.FINE, source == null ? null : source.getName(), null, message);
  }
}
