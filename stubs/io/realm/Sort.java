// In-memory stand-in for Realm, written for this project: runs on a plain JVM / Robolectric, no native code.
package io.realm;

public enum Sort {
    ASCENDING(true), DESCENDING(false);

    private final boolean value;

    Sort(boolean value) { this.value = value; }

    public boolean getValue() { return value; }
}
