// Stand-in for the generated accessor interface of RealmContentBody under its renamed name q1_2.
package io.realm;

import app.content3.RealmFile;

import java.util.Date;

/**
 * Ten abstract accessors, including `I()`, which returns a `RealmList` of `RealmFile`; none has a
 * default body.
 */
public interface q1_2 {
    Long f();
    String v();
    int e();
    String W();
    int Q();
    int B();
    RealmList<RealmFile> I();
    String s();
    String G();
    Date c();
}
