// Stand-in for io.realm.RealmModel under the name data.RealmEntity (the content mediator's insert takes it).
package data;

public interface RealmEntity extends io.realm.RealmModel {
}
