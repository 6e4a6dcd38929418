// In-memory stand-in for Realm, written for this project: runs on a plain JVM / Robolectric, no native code.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
