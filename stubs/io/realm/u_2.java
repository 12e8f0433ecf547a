// Stand-in for io.realm.ImportFlag under its renamed name u_2.
package io.realm;

public enum u_2 {
    CHECK_SAME_VALUES_BEFORE_SET
}
