// Stand-in for the generated accessor interface of RealmFile under its renamed name u1.
package io.realm;

/**
 * Five abstract accessors without defaults: two return `String`, two return int and one returns
 * boolean.
 */
public interface u1 {
    String g();
    String w();
    int k();
    boolean p();
    int x();
}
