// Stand-in for io.realm.RealmModel (Realm Java 10): marker of model classes for the in-memory Realm.
package io.realm;

public interface RealmModel {
}
