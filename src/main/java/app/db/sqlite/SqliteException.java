/*
 * Wraps a SQLite failure as a checked exception whose message starts with "[-91] ", and logs it
 * when fine logging is on.
 */
package app.db.sqlite;

import java.util.logging.Level;

public final class SqliteException extends Exception {
  public SqliteException(String description, Throwable e) {
    // A null description is replaced, so null gives the message "[-91] sqlite error".
    super(new StringBuilder("[").append(-91).append("] ").append(description == null ? "sqlite error" : description).toString(), e);
    if (com.almworks.sqlite4java.a_2.a.isLoggable(Level.FINE)) {
      com.almworks.sqlite4java.a_2.e(SqliteException.class, getMessage());
    }
  }
}
