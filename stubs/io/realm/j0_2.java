// Stand-in for io.realm's raw-predicate query helper under its renamed name j0_2: applies a predicate of
// the form "field OP $n" (OP one of == != < <= > >=) to a TableQuery.
package io.realm;

import io.realm.internal.OsKeyPathMapping;
import io.realm.internal.TableQuery;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class j0_2 {
    private static final Pattern PREDICATE = Pattern.compile("\\s*`?([\\w.]+)`?\\s*(==|!=|<=|>=|<|>)\\s*\\$(\\d+)\\s*");

    public static void a(TableQuery query, OsKeyPathMapping mapping, String predicate, i0_2[] arguments) {
        Matcher m = PREDICATE.matcher(predicate);
        // Anything but one "field OP $n" comparison is rejected, unlike Realm's full query
        // language.
        if (!m.matches()) {
            throw new IllegalArgumentException("Illegal Argument: Invalid predicate: '" + predicate + "'");
        }
        query.compare(m.group(1), m.group(2), arguments[Integer.parseInt(m.group(3))].value);
    }
}
