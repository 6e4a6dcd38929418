// In-memory stand-in for Realm, written for this project: runs on a plain JVM / Robolectric, no native code.
package io.realm;

public enum Case {
    SENSITIVE(true), INSENSITIVE(false);

    private final boolean value;

    Case(boolean value) { this.value = value; }

    public boolean getValue() { return value; }
}
