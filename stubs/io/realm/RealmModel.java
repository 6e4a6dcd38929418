// In-memory stand-in for Realm, written for this project: runs on a plain JVM / Robolectric, no native code.
package io.realm;

/** Marker interface of storable classes (the app's models extend RealmObject). */
public interface RealmModel {
}
