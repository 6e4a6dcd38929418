// In-memory stand-in for Realm, written for this project: runs on a plain JVM / Robolectric, no native code.
package io.realm;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * The change set the stand-in hands to listeners. Objects are matched by identity (stored instances keep
 * their identity across updates). Deletions are old indices; insertions and changes are new indices. When
 * the objects kept in both lists changed their relative order, everything is reported as removed and
 * inserted again, so that applying the ranges always gives the new list.
 */
final class ChangeSet implements OrderedCollectionChangeSet {
    private static final int[] NONE = new int[0];

    private final State state;
    private final int[] deletions;
    private final int[] insertions;
    private final int[] changes;

    private ChangeSet(State state, int[] deletions, int[] insertions, int[] changes) {
        this.state = state;
        this.deletions = deletions;
        this.insertions = insertions;
        this.changes = changes;
    }

    static ChangeSet initial() {
        return new ChangeSet(State.INITIAL, NONE, NONE, NONE);
    }

    /** The differences between two states of a list, or null when there are none. */
    static ChangeSet diff(List<?> before, List<Object[]> beforeValues, List<?> after, List<Object[]> afterValues) {
        IdentityHashMap<Object, Integer> oldIndex = new IdentityHashMap<>();
        for (int i = 0; i < before.size(); i++) oldIndex.put(before.get(i), i);
        IdentityHashMap<Object, Integer> newIndex = new IdentityHashMap<>();
        for (int i = 0; i < after.size(); i++) newIndex.put(after.get(i), i);

        List<Integer> deleted = new ArrayList<>();
        for (int i = 0; i < before.size(); i++) if (!newIndex.containsKey(before.get(i))) deleted.add(i);
        List<Integer> inserted = new ArrayList<>();
        List<Integer> changed = new ArrayList<>();
        int lastOld = -1;
        boolean reordered = false;
        for (int i = 0; i < after.size(); i++) {
            Integer old = oldIndex.get(after.get(i));
            if (old == null) {
                inserted.add(i);
                continue;
            }
            if (old < lastOld) reordered = true;
            lastOld = old;
            if (!ModelInfo.sameValues(beforeValues.get(old), afterValues.get(i))) changed.add(i);
        }
        if (reordered) {
            deleted.clear();
            for (int i = 0; i < before.size(); i++) deleted.add(i);
            inserted.clear();
            for (int i = 0; i < after.size(); i++) inserted.add(i);
            changed.clear();
        }
        if (deleted.isEmpty() && inserted.isEmpty() && changed.isEmpty()) return null;
        return new ChangeSet(State.UPDATE, toArray(deleted), toArray(inserted), toArray(changed));
    }

    private static int[] toArray(List<Integer> list) {
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }

    /** Runs of consecutive indices. */
    private static Range[] ranges(int[] indices) {
        List<Range> out = new ArrayList<>();
        int i = 0;
        while (i < indices.length) {
            int start = indices[i];
            int length = 1;
            while (i + length < indices.length && indices[i + length] == start + length) length++;
            out.add(new Range(start, length));
            i += length;
        }
        return out.toArray(new Range[0]);
    }

    @Override
    public int[] getDeletions() { return deletions.clone(); }

    @Override
    public int[] getInsertions() { return insertions.clone(); }

    @Override
    public int[] getChanges() { return changes.clone(); }

    @Override
    public Range[] getDeletionRanges() { return ranges(deletions); }

    @Override
    public Range[] getInsertionRanges() { return ranges(insertions); }

    @Override
    public Range[] getChangeRanges() { return ranges(changes); }

    @Override
    public Throwable getError() { return null; }

    @Override
    public State getState() { return state; }
}
