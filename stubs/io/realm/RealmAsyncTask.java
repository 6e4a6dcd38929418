// In-memory stand-in for Realm, written for this project: runs on a plain JVM / Robolectric, no native code.
package io.realm;

/** Returned by executeTransactionAsync; the stand-in runs the transaction at once, so cancel() does nothing. */
public interface RealmAsyncTask {
    void cancel();

    boolean isCancelled();
}
