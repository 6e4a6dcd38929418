// In-memory stand-in for Realm, written for this project: runs on a plain JVM / Robolectric, no native code.
package io.realm;

/** The change set of a first, complete load: state INITIAL, nothing deleted, inserted or changed. */
public final class InitialChangeSet implements OrderedCollectionChangeSet {
    private final OrderedCollectionChangeSet initial = ChangeSet.initial();

    @Override
    public int[] getDeletions() { return initial.getDeletions(); }

    @Override
    public int[] getInsertions() { return initial.getInsertions(); }

    @Override
    public int[] getChanges() { return initial.getChanges(); }

    @Override
    public Range[] getDeletionRanges() { return initial.getDeletionRanges(); }

    @Override
    public Range[] getInsertionRanges() { return initial.getInsertionRanges(); }

    @Override
    public Range[] getChangeRanges() { return initial.getChangeRanges(); }

    @Override
    public Throwable getError() { return initial.getError(); }

    @Override
    public State getState() { return initial.getState(); }
}
