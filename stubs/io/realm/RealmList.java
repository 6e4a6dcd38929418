// In-memory stand-in for Realm, written for this project: runs on a plain JVM / Robolectric, no native code.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/** A plain ArrayList; stored objects hold their own copy of it. */
public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }

    RealmList(Collection<? extends E> items) {
        super(items);
    }

    public boolean isManaged() { return false; }

    public boolean isValid() { return true; }

    public boolean isLoaded() { return true; }
}
