/*
 * Gives long collections their bulk operations and array and string conversion on top of a few
 * abstract primitives. Both retainAll forms reduce to the subclass's predicate-based removeAll by
 * wrapping the condition in an inverting predicate, and removeAll with a container reduces the
 * same way through a membership test. ToArray sizes its array from Size() and fills it by
 * iterating, so the two must agree, and toString is built on ToArray.
 */
package com.fenvetra.ee.agent.util.collection.hppc;

import com.fenvetra.ee.util.collections.ArrayUtilsHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;

import java.util.Iterator;

public abstract class AbstractLongCollection implements LongCollection {

    @Override
    public int removeAll(LongLookupContainer c) {
        // Each element that the container reports as a member is removed; the count returned is
        // whatever removeAll(LongPredicate) returns.
        return removeAll(new RemoveAllLongPredicate(c));
    }

    private class RemoveAllLongPredicate implements LongPredicate {

        private final LongContainer c;

        public RemoveAllLongPredicate(LongContainer c) {
            this.c = c;
        }

        public boolean apply(long k) {
            return c.Contains(k);
        }
    }

    @Override
    public int retainAll(LongLookupContainer c) {
        return removeAll(new RetainAllLongLookupContainerLongPredicate(c));
    }

    private class RetainAllLongLookupContainerLongPredicate implements LongPredicate {

        private final LongContainer c;

        public RetainAllLongLookupContainerLongPredicate(LongContainer c) {
            this.c = c;
        }

        public boolean apply(long k) {
            // The membership test is negated, so an element is removed when c lacks it and only
            // elements also in c remain; if c is empty, every element is removed.
            return !c.Contains(k);
        }
    }

    @Override
    public int retainAll(LongPredicate predicate) {
        return removeAll(new RetainAllLongPredicate(predicate));
    }

    private class RetainAllLongPredicate implements LongPredicate {

        private LongPredicate predicate;

        public RetainAllLongPredicate(LongPredicate predicate) {
            this.predicate = predicate;
        }

        @Override
        public boolean apply(long value) {
            // Inverting turns "keep when true" into "remove when false": with predicate v > 5 on
            // {3, 7}, 3 is removed and 7 kept.
            return !predicate.apply(value);
        }
    }

    public long[] ToArray() {
        int s = Size();
        // If iteration yields more elements than Size() reported, the write past the end throws
        // ArrayIndexOutOfBoundsException; if it yields fewer, trailing zeros remain.
        long[] content = new long[s];

        int ct = 0;

        for (ADIterator<LongCursor> iter = new ADIterator<LongCursor>(this); iter.hasNext();) {
            content[ct++] = iter.next().value;
        }

        return content;
    }

    public String toString() {
        return ArrayUtilsHelper.arrayOfCustomObjectsToString(ToArray());
    }

    @Override
    public abstract void clear();

    @Override
    public abstract boolean Contains(long value);

    @Override
    public abstract boolean isEmpty();

    @Override
    public abstract Iterator<LongCursor> iterator();

    @Override
    public abstract LongProcedure forEach(LongProcedure p);

    @Override
    public abstract LongPredicate forEach(LongPredicate p);

    @Override
    public abstract int removeAll(LongPredicate predicate);

    @Override
    public abstract int removeAllOccurrences(long v);

    @Override
    public abstract int Size();
}
